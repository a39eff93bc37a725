package com.qualador.smartcab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

// ############
// #   util   #
 //############
public class util {
    // Attributs
    public static final String Version="2022.0903";
    public static boolean is_DbConnected;  // Contient TRUE si la Db est connectée
    public static boolean is_Webservice_Connected=false;  // Contient TRUE si le webservice est connecté
    public static final String Setup_Ws_Correct_Version="2022.0505";
    public static int PvaCardViewBackgroundColor=-1;  // Couleur d'arrière plan des CardView d'articles
    public static int Depot;  // <>0 si le détail dépôt est actif
    public static int Depot2;  // <>0 si le détail dépôt2 est actif
    public static Boolean Setup_Stock;
    public static Boolean Setup_Activate_Log;  // Contient la valeur de Setup.ActivateLog
    public static String Setup_Currency;  // Contient Symbole pour la monnaie
    public static Integer Setup_Decimal;  // Contient le nombre de décimale
    public static Integer Setup_Terminal;  // Contient le numéro de terminal
    public static Boolean Setup_ImageDownload;  // Contient TRUE si le téléchargement des images est activé
    public static String Setup_ImageProtocol;  // Contient le protocole du stockage des image : http,https ..
    public static String Setup_ImageAddress;  // Contient l'adresse du stockage des image
    public static String Setup_Societe="";  // Contient la raison social de la société
    public static String Setup_ScannerType;  // Contient le type de scanner, pistolet ou application (camera appareil)
    // "pistolet" ou "application"
    public static String TypePiece;  // Contient le type de l'entete : AV ou BC
    public static String Setup_Login;
    public static String wsVersion;  // Contient la version du webservice
    public static String PvaTitle; // Contient le titre de l'activité PvaLireArticle

    public static String Setup_dbName;
    public static String Setup_CryptedDbName;
    public static Boolean Setup_Depot;  // Contient l'activation du détail depôt
    public static String Setup_wsAddress;

    // Fonction Replicate()
    // Retourne lcValue répétée lnRepeat fois
    public static String Replicate(String lcValue,Integer lnRepeat) {
        String lcResult = "";
        for (Integer i=1; i<=lnRepeat; i++) {
            lcResult += lcValue;
        }
        return lcResult;
    }

    // Fonction ASC()
    // Retourne le code du premier caractère
    public static int ASC(String lcValue) {
        return ((int)lcValue.charAt(0));
    }

    // Fonction C2C (Conversion Car en car)
    // add pour que avec UN apost trouve par util.c2c on obtient 2 apost
    // et pour enlever les carriages
    public static String C2C(String lcValue) {
        return "'" + lcValue.replace("'","''").trim() + "'";
    }

    // Fonction Date() : récuperation de la date système
    public static Date Date() {
        Calendar calendar = Calendar.getInstance();
        Date ldDate = calendar.getTime();
        return(ldDate);
    }

    // Fonction isNumeric()
    // Fonction qui determine si une chaine est bien formattée en numérique
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            Log.e("isNumeric()", ">>>>> strNum est null !");
            return false;
        }
        try {
            double d = Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            Log.e("isNumeric()", ">>>>> Exception " + nfe.getMessage());
            return false;
        }
        return true;
    }

    // Fonction CTOD()
    // Convertir une chaine (format JJ/MM/AAAA) en Date.
    public static Date CTOD(String lcDate) {
        // Si lcDate est vide, on sort
        if (lcDate.isEmpty()) {
            Log.e("CTOD() !",">>>>> lcDate est vide !");
            return null;
        }
        // On vérifie la taille de la ch
        if (lcDate.trim().length() != 10) {
            Log.e("CTOD()",">>>>> lcDate " + C2C(lcDate) + ", taille incorrecte !");
            return null;
        }
        // On vérifie si lcDate comporte 2 "/" aux positions 3 et 6.
        if (lcDate.charAt(2)!= '/' || lcDate.charAt(5)!='/') {
            Log.e("CTOD()",">>>>> lcDate " + C2C(lcDate) + ", format incorrecte !");
            return null;
        }
        // On vérifie si les parties Jour, Mois et Année ne sont pas numérique
        String lcDay = lcDate.substring(0,2);
        String lcMonth = lcDate.substring(3,5);
        String lcYear = lcDate.substring(6,10);
        if (!isNumeric(lcDay) || !isNumeric(lcMonth) || !isNumeric(lcYear)) {
            Log.e("CTOD()",">>>>> lcDate " + C2C(lcDate) + ", Jour/Mois/Année non numérique !");
            return null;
        }
        // On vérifie ensuite que Jour est entre 1 et 31
        if (Integer.parseInt(lcDay) < 1 || Integer.parseInt(lcDay) > 31) {
            Log.e("CTOD()",">>>>> lcDate " + C2C(lcDate) + ", Jour incorrecte !");
            return null;
        }
        // On vérifie ensuite que Mois est entre  1 et 12
        if (Integer.parseInt(lcMonth) < 1 || Integer.parseInt(lcMonth) > 12) {
            Log.e("CTOD()",">>>>> lcDate " + C2C(lcDate) + ", Mois incorrecte !");
            return null;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        dateFormat.setLenient(false);
        Date ldDate = null;
        try {
            ldDate = dateFormat.parse(lcDate);
        } catch (ParseException e) {
            Log.e("CTOD()",">>>>> lcDate = " + lcDate);
            e.printStackTrace();
        }

        return ldDate;
    }
    // Fonction DTOC()
    // Convertir une date en chaine (format JJ/MM/AAAA)
    public static String DTOC(Date ldDate ) {

        Format formatter;

        if (ldDate == null) return("01/01/1980");

        formatter = new SimpleDateFormat("dd/MM/yyyy");
        String lcDateResult = "01/01/1980";

        try {
            lcDateResult = formatter.format(ldDate);
        }
        catch (Exception e){
            Log.e("DTOC()",">>>>>" + e.getMessage());
        }
        return lcDateResult;
    }

    // Fonction C2D()
    // Transformer une chaine au format MySql
    // '2017-04-07' en date
    public static Date C2D(String lcDate) {
        lcDate = lcDate.substring(8,10)
                + "/" + lcDate.substring(5,7)+"/"+lcDate.substring(0,4);
        return(CTOD(lcDate));
    }

    // Chargement du Setup local
    // Note : We create a global vars of Setup
    // so we can access them from everywhere
    public static void loadLocalSetup(Context context) {


        MySQL oSQL;
        oSQL = new MySQL(context);

        if ( oSQL.GetSetup("ActivateStock").equals("Yes"))
        { Setup_Stock = true; }
        else
        { Setup_Stock = false;}

        if ( oSQL.GetSetup("DetailDepot").equals("Yes"))
        { Setup_Depot = true; }
        else
        { Setup_Depot = false;}
        // Image
        if ( oSQL.GetSetup("ImageDownload").equals("Yes"))
        { Setup_ImageDownload = true; }
        else
        { Setup_ImageDownload = false;}

        Setup_ImageProtocol = oSQL.GetSetup( "ImageProtocol" );
        Setup_ImageAddress = oSQL.GetSetup( "ImageAddress" );

        if ( oSQL.GetSetup("ActivateLog").equals("Yes"))
        { Setup_Activate_Log = true; }
        else
        { Setup_Activate_Log = false;}

        Setup_Currency = oSQL.GetSetup( "Symbole" );
        Setup_Societe = oSQL.GetSetup( "Setup_Societe");

        Setup_dbName = oSQL.GetSetup( "dbName" );
        Setup_CryptedDbName = util.VfpCrypt( Setup_dbName );
        Setup_wsAddress = oSQL.GetSetup( "Protocol") + oSQL.GetSetup("Address");
        Setup_ScannerType = oSQL.GetSetup( "ScannerType");

        if ( Setup_Currency.isEmpty())
        { Setup_Currency = "DT"; }

        if ( oSQL.GetSetup( "Decimal")!=null && !oSQL.GetSetup( "Decimal").isEmpty())
        {
            System.out.println(">>>>> " + oSQL.GetSetup( "Decimal"));
            Setup_Decimal   = Integer.valueOf( oSQL.GetSetup( "Decimal") );
        }
        else
        { Setup_Decimal = 3;}

        if ( oSQL.GetSetup( "Terminal")!=null && !oSQL.GetSetup("Terminal").isEmpty())
        { Setup_Terminal   = Integer.parseInt( oSQL.GetSetup( "Terminal") ); }
        else
        { Setup_Terminal = 1;}

    }

    // Fonction DATETIME()
    // Retourner une chaine de la date système au format MYSQL
    public static String DATETIME() {
        Format formatter;
        Calendar calendar = Calendar.getInstance();
        Date ldDate = calendar.getTime();
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        String lcDate = formatter.format(ldDate);
        formatter = new SimpleDateFormat("HH:mm:ss");
        String lcTime = formatter.format(ldDate);
        return(lcDate + " " + lcTime);
    }

    // Fonction M2A()
    // Fonction pour tranformer un nombre en chaine (type monétaire)
    // avec calcul de la longueur
    public static String M2A(Double lnValue,Integer lnDec) {
        String    lcDec;
        if (lnValue == null) lnValue = 0.0;
        if (lnDec == null) lnDec = 0;
        if (lnDec != 0) {
            lcDec = "." + Replicate("0",lnDec);
        }else{
            lcDec = "";
        }
        DecimalFormat formatter = new DecimalFormat("###,###,##0" + lcDec);
        return(formatter.format(lnValue));
    }

    // idem ci-dessus mais sans le nombre de décimale
    public static String M2A(Double lnValue) {
        if (lnValue == null) {
            lnValue = 0.0;
        }
        return M2A(lnValue,util.Setup_Decimal);
    }

    // Fonction prepareFlagString()
    // Cette fonction est required par GenerateFlag()
    // Cette fonction est un remake de la même function en vfp
    // Retourne une chaine contenant des valeurs alphanumériques
    // pré-traitement de la ch pour generation
    public static String prepareFlagString(String lcValue) {
        Integer i,lnAscii;
        String lcChar;
        String lcResult = "";

        for(i=1;i<= lcValue.length();i=i+1) {
            lcChar = lcValue.substring(i-1, i);
            lnAscii = ASC(lcChar);
            if ((lnAscii >= 48 && lnAscii <= 57) || ( lnAscii >= 65 && lnAscii <= 90) || (lnAscii >= 97 && lnAscii <= 122)) {
                lcResult += lcChar;
            }
        }
        return lcResult;
    }


    // Fonction GenerateFlag()
    // Cette fonction est un remake de la même fonction en vfp
    // calcul du cheksum
    // lcKeyWord : The desired flag word.
    // lcFlagString : Fingerprint or dbName info (if any)
    public static String GenerateFlag(String lcKeyWord,String lcFlagString) {

        Integer lnFlag = 0;
        Integer i;
        String lcChar,lcValue;
        int lnAscii;


        lcValue = prepareFlagString(lcKeyWord + lcFlagString);

        for(i=1;i<= lcValue.length();i=i+1) {
            lcChar = lcValue.substring(i-1, i);
            lnAscii =  util.ASC(lcChar);
            lnFlag += i * lnAscii;
        }

        return lnFlag.toString();
    }

    // Fonction Crypt()
    // Cette fonction crypte une password
    public static String Crypt(String s)
    {
        if(s==null||s.isEmpty()||s.equals(""))
            return "";
        String ini="11111111";
        int arr[]=new int[11111111];
        int cu=0;
        for(int i=0;i<s.length();i++)
        {
            arr[i]=s.charAt(i);
            cu++;
        }
        int pos;
        String res="";
        int bin[]=new int[111];
        for(pos=0;pos<cu;pos++)
        {
            int temp=arr[pos];
            for(int j=0;j<7;j++)
                bin[j]=0;
            int idx=0;
            while(temp>0)
            {
                bin[idx++]=temp%2;
                temp/=2;
            }
            String dig="";
            for(int j=0;j<7;j++)
            {
                String temps=Integer.toString(bin[j]);
                dig=dig.concat(temps);
            }
            String revs="";
            for(int j=dig.length()-1;j>=0;j--)
            {
                char ca=dig.charAt(j);
                revs=revs.concat(String.valueOf(ca));
            }
            res=res.concat(revs);
        }
        return ini.concat(res);
    }

    // Fonction Decrypt()
    // Décrypte juste la password crypté
    public static String Decrypt(String s)
    {
        if(s==null||s.isEmpty()||s.equals(""))
            return "";
        String invalid="Invalid Code";
        String ini="11111111";
        Boolean flag=true;
        for(int i=0;i<8;i++)
            if(ini.charAt(i)!=s.charAt(i))
            {
                flag=false;
                break;
            }
        String val="";
        for(int i=8;i<s.length();i++)
        {
            char ch=s.charAt(i);
            val=val.concat(String.valueOf(ch));
        }
        int arr[][]=new int[11101][8];
        int ind1=-1,ind2=0;
        for(int i=0;i<val.length();i++)
        {
            if(i%7==0)
            {
                ind1++;ind2=0;
                char ch=val.charAt(i);
                arr[ind1][ind2]=(int)ch-48;
                ind2++;
            }
            else
            {
                char ch=val.charAt(i);
                arr[ind1][ind2]=(int)ch-48;
                ind2++;
            }
        }
        int num[]=new int[11111];
        int nind=0;
        for(int i=0;i<=ind1;i++)
        {
            int cu=0,tem=0;
            for(int j=6;j>=0;j--)
            {
                int tem1=(int)Math.pow(2,cu);
                tem+=(arr[i][j]*tem1);
                cu++;
            }
            num[nind++]=tem;
        }
        String ret="";
        for(int i=0;i<nind;i++)
        {
            char ch=(char)num[i];
            ret=ret.concat(String.valueOf(ch));
        }
        if(val.length()%7!=0||flag==false) return invalid;
        return ret;
    }

    // Fonction Alert()
    // Affiche un message Alert
    public static void Alert(Context context,String lcMessage, String lcTitle) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(lcTitle);
        alertDialog.setMessage(lcMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    // Fonction exportDatabase()
    // exporter la base de donnée (pour debug)
    public static void exportDatabase(Context context) {
        try {
            File download_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            if (download_folder.canWrite()) {
                final String  backupDBPath = "smartcab.db";
                File currentDB = context.getDatabasePath("smartcab.db");
                File backupDB = new File(download_folder, backupDBPath);
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                } else {
                    Log.e("util.ExportDatabase()",">>>>>" + C2C(currentDB.getAbsolutePath()) + " not found !");
                }
            } else {
                Log.e("util.ExportDatabase()","Can not write on " + download_folder);
            }
        } catch (Exception e) {
            Log.e("util.exportDatabase()",">>>>>" + e.getMessage());
        }
    }


    // FONCTION getBitmapFromURL()
    public static Bitmap getBitmapFromURL(String lcRef) {
        return getBitmapFromURL(lcRef,0,0);
    }
    public static Bitmap getBitmapFromURL(String lcRef, int lnWidth, int lnHeight) {
        Bitmap myBitmap = null;
        String imageURL = util.Setup_ImageProtocol + util.Setup_ImageAddress + "/" + lcRef.trim().toLowerCase() + ".jpg";
        try {
            URL url = new URL(imageURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("util.getBitmapFromURL()",">>>>>" + e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e("util.getBitmapFromURL()",">>>>>" + e.getMessage());
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e("util.getBitmapFromURL()",">>>>>" + e.getMessage());
        }
        if (lnWidth != 0 && lnHeight != 0 && myBitmap != null) {
            myBitmap = getResizedBitmap(myBitmap,lnWidth, lnHeight);
        }
        return myBitmap;
    }
    // Fonction getResizedBitmap()
    // Return resized image
    // newWidth: width of destination image (in pixels).
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
// Create a matrix for the manipulation
        Matrix matrix = new Matrix();
// Resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
// Recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    // Fonction VfpDecrypt()
    // Eqivalent VFP du VfpCrypt()
    public static String VfpDecrypt(String CryptedPw)
    {
        String s = CryptedPw.trim();
        String x ;
        String     lcResultat = "";
        for(int i=(1);(i<=s.length()); i++){
            x= s.substring(i-1,i).charAt(0) + "";
            int j = x.charAt(0) - 127; // 255 - (255 - 127)
            if (j<0) {
                j += 255;
            }
            x = (char) j + "";
            lcResultat = lcResultat + x;
        }
        return( lcResultat );
    }

    // Fonction VfpCrypt()
    // Fonction pour crypter les password
    public static String VfpCrypt(String lcValue) {
        String s = lcValue.trim();
        String lcResultat = "";
        char x;

        for (int i = (1); ((i <= s.length())); i++) {
            int j;
            x=s.substring(i - 1, i).charAt(0);
            j = (int)x  + 127;
            if (j > 255) {
                j -= 255;
            }
            x = (char)j;
            lcResultat = lcResultat + x;
        }
        return (lcResultat);
    }

    // Fonction  getCurrentActivity()
    // Retourne la première activity non en pause (pour debug)
    @SuppressLint("PrivateApi")
    public static Activity getCurrentActivity() throws ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException
    {
        Class activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);

        Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
        if(activities == null)
            return null;

        for (Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if (!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                return activity;
            }
        }
        return null;
    }

}
