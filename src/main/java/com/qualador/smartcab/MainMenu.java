/*
 * Main menu screen that shows the logged-in user's name and buttons for the item scanner, nine
 * document types, export and close. On each resume it rebuilds the layout and runs a chain of
 * count steps, lnOp 1 to 10. Each step asks the web service for a record count on a background
 * thread, then on the UI thread writes the count into the matching button's caption and starts the
 * next step. The chain reuses shared fields (lcTable, lcCond, cmdCaption, myCmd, lnWebNbr), which
 * stay consistent only because each step starts after the previous one has finished its UI update.
 * Document buttons pass their type code, caption and colour to pva_Activity through static fields
 * from util.
 */
package com.qualador.smartcab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.qualador.smartcab.util.*;

public class MainMenu extends AppCompatActivity {

    Button articleCmd,FPCmd,BCCmd,BLCCmd,BSICmd,BCFCmd,BECmd,BEICmd,BTCmd,BICmd,CloseCmd,myCmd;
    TextView loginTextView;
    LinearLayout articleLayout;
    ImageView waitImageView;
    TextView waitTextView;
    /**
     * Local database helper created once in onCreate. It is used for the user name lookup and for
     * the local document counts.
     */
    MySQL oSQL;
    String lcCond,cmdCaption,lcUrl,lcValue;
    boolean llOk;
    /**
     * lnWebNbr is the count returned by the web service, and is 0 when the request fails or the
     * database is flagged as not connected. lnNbr is the local count for the current document
     * type.
     */
    int lnWebNbr,lnNbr;
    String lcTable;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        setContentView(R.layout.activity_main_menu);
        oSQL = new MySQL(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setting the layout again on every resume creates fresh views, so every view field below
        // must be looked up again here, not only in onCreate.
        setContentView(R.layout.activity_main_menu);
        setTitle(getString(R.string.mainMenu));
        System.out.println(">>>>>> MainMenu.Setup_Login : " + Setup_Login);
        loginTextView = findViewById(R.id.loginTextView);
        // Shows the Nom column of the local user row whose Login matches C2C(Setup_Login).
        loginTextView.setText(oSQL.GetValue("user", "Nom","Login = " + C2C(Setup_Login)));

        articleCmd = findViewById(R.id.articleCmd);
        FPCmd = findViewById(R.id.FPCmd);
        BCCmd = findViewById(R.id.BcCmd);
        BLCCmd = findViewById(R.id.BlcCmd);
        BSICmd = findViewById(R.id.BsiCmd);
        BCFCmd = findViewById(R.id.BcfCmd);
        BECmd = findViewById(R.id.BeCmd);
        BEICmd = findViewById(R.id.BeiCmd);
        BTCmd = findViewById(R.id.BtCmd);
        BICmd = findViewById(R.id.BiCmd);
        CloseCmd = findViewById(R.id.CloseCmd);
        articleLayout = findViewById(R.id.articleLayout);
        waitImageView = findViewById(R.id.waitImageView);
        waitTextView = findViewById(R.id.waitTextView);

        // The article row and the wait indicators are shown only when is_DbConnected is set. The
        // counting chain still runs either way and falls back to local-only captions.
        if (! is_DbConnected){
            articleLayout.setVisibility(View.GONE);
            waitImageView.setVisibility(View.GONE);
            waitTextView.setVisibility(View.GONE);
        }else {
            articleLayout.setVisibility(View.VISIBLE);
            waitImageView.setVisibility(View.VISIBLE);
            waitTextView.setVisibility(View.VISIBLE);
            Glide.with(this).load(R.drawable.wait_icon).into(waitImageView);
        }

        // Starts the counting chain at step 1 (articles); each step starts the next one itself, up
        // to step 10.
        getRecCount(this,this,1);
    }
    /**
     * Opens the item scanner only when the web service is flagged as connected; otherwise it warns
     * with both a toast and an alert dialog.
     */
    public void ArticleCmd_Click(View view){
        if (is_Webservice_Connected) {
            Intent intent = new Intent(MainMenu.this, ScanArticleActivity.class);
            startActivity(intent);
        }else{
            Toast.makeText(this,getString(R.string.wsNotConnected),Toast.LENGTH_SHORT).show();
            Alert(this,getResources().getString(R.string.wsNotConnected),getResources().getString(R.string.Warning));
        }

    }
    /**
     * Stores the document type code, title and colour resource id in the shared static fields
     * before starting pva_Activity.
     */
    public void Pva_Click(String lcTypePiece,String lcPvaTitle,int lnBackgroundColor){

        TypePiece = lcTypePiece;
        PvaTitle = lcPvaTitle;
        PvaCardViewBackgroundColor = lnBackgroundColor;
        Intent intent  = new Intent(MainMenu.this,pva_Activity.class);
        startActivity(intent);

    }
    /**
     * Each document handler passes its button's current text as the title, so once counting has
     * run the title carries the count suffix, such as one ending in " (2/5)".
     */
    public void FPCmd_Click(View view){
        Pva_Click("FP", FPCmd.getText().toString(),R.color.fp_cmd);
    }
    public void BCCmd_Click(View view){
        Pva_Click("BC", BCCmd.getText().toString(),R.color.bc_cmd);
    }
    public void BLCCmd_Click(View view){
        Pva_Click("BLC", BLCCmd.getText().toString(),R.color.blc_cmd);
    }
    public void BSICmd_Click(View view){
        Pva_Click("BSI",BSICmd.getText().toString(),R.color.bsi_cmd);
    }
    public void BCFCmd_Click(View view){
        Pva_Click("BCF",BCFCmd.getText().toString(),R.color.bcf_cmd);
    }
    public void BECmd_Click(View view){
        Pva_Click("BE",BECmd.getText().toString(),R.color.be_cmd);
    }
    public void BEICmd_Click(View view){
        Pva_Click("BEI",BEICmd.getText().toString(),R.color.bei_cmd);
    }
    public void BTCmd_Click(View view){
        Pva_Click("BT",BTCmd.getText().toString(),R.color.bt_cmd);
    }
    public void BICmd_Click(View view){
        Pva_Click("BI",BICmd.getText().toString(),R.color.bi_cmd);
    }
    public void ExportCmd_Click(View view){
        startActivity(new Intent(MainMenu.this, Export_Activity.class));
    }

    public void CloseCmd_Click(View view){
        finish();
    }
    /**
     * Counts records for one menu step, shows the count on that step's button, then moves to the
     * next step. lnOp 1 counts the article table with no filter. lnOp 2 to 10 count p41_pva rows
     * of one TypePiece for the current login. The expected range is 1 to 10.
     */
    public void getRecCount(Context context, Activity activity,int lnOp){

        lcTable = lnOp == 1 ? "article" : "p41_pva";

        System.out.println(">>>> lnOp = " + lnOp);
        switch (lnOp){
            case 1:
                myCmd = articleCmd;
                cmdCaption = activity.getString(R.string.FindItems);
                // The condition "1" matches every row, so the article step counts the whole table.
                lcCond = "1";
                break;
            case 2:
                myCmd = FPCmd;
                cmdCaption = activity.getString(R.string.ProformaInvoice);
                lcCond = "TypePiece='FP'" ;
                break;
            case 3:
                myCmd = BCCmd;
                cmdCaption = activity.getString(R.string.CustomerOrderForm);
                lcCond = "TypePiece='BC'" ;
                break;
            case 4:
                myCmd = BLCCmd;
                cmdCaption = activity.getString(R.string.DeliveryNote);
                lcCond = "TypePiece='BLC'";
                break;
            case 5:
                myCmd = BSICmd;
                cmdCaption = activity.getString(R.string.InternalReleaseVoucher);
                lcCond = "TypePiece='BSI'" ;
                break;
            case 6:
                myCmd = BCFCmd;
                cmdCaption = activity.getString(R.string.PurchaseOrder);
                lcCond = "TypePiece='BCF'" ;
                break;
            case 7:
                myCmd = BECmd;
                cmdCaption = activity.getString(R.string.EntryVoucher);
                lcCond = "TypePiece='BE'" ;
                break;
            case 8:
                myCmd = BEICmd;
                cmdCaption =  activity.getString(R.string.InternalEntryVoucher);
                lcCond = "TypePiece='BEI'" ;
                break;
            case 9:
                myCmd = BTCmd;
                cmdCaption = activity.getString(R.string.TransfertVoucher);
                lcCond = "TypePiece='BT'" ;
                break;
            case 10:
                myCmd = BICmd;
                cmdCaption =  activity.getString(R.string.Inventory);
                lcCond = "TypePiece='BI'" ;
                break;
        }

        // Document steps are also limited to the current user; for example, lnOp 3 gives
        // TypePiece='BC' AND Login= followed by C2C(Setup_Login).
        if (lnOp != 1){
            lcCond += " AND Login=" + C2C(Setup_Login) ;
        }

        // Each step gets its own single-thread executor, so the network call runs off the UI
        // thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute( new Runnable() {

            JSONArray jsonArray = null;
            // These fields hide the activity fields of the same name and are looked up when the
            // Runnable is created, on the calling thread.
            TextView waitTextView = findViewById(R.id.waitTextView);
            ImageView waitImageView = findViewById(R.id.waitImageView);

            @Override
            public void run() {
                ((Activity)context).runOnUiThread(() -> {
                    // View changes go through runOnUiThread because run() executes on the executor
                    // thread.
                    waitTextView.setText(cmdCaption + "...");
                });
                if (is_DbConnected){
                    llOk = false;
                    lnWebNbr = 0;
                    // Builds the GetReccount request from the table, the condition and
                    // Setup_CryptedDbName. The condition is appended exactly as built.
                    lcUrl = Setup_wsAddress.concat("/api.php?GetReccount&Table=")
                            .concat(lcTable)
                            .concat("&Cond=")
                            .concat(lcCond)
                            .concat("&db=")
                            .concat(Setup_CryptedDbName);

                    System.out.printf( "lcUrl : " + lcUrl);

                    try{
                        URL url = new URL(lcUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();

                        StringBuilder stringBuilder = new StringBuilder();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String string_Json;
                        while ((string_Json = bufferedReader.readLine()) !=null){
                            string_Json += "\n";
                            stringBuilder.append(string_Json);
                        }
                        bufferedReader.close();
                        con.disconnect();
                        String lcResult = stringBuilder.toString().trim();

                        // The response must be a JSON array whose first object holds the count
                        // under Nbr; for example, [{"Nbr":7}] gives 7. Any other shape throws
                        // JSONException and leaves llOk false.
                        jsonArray = new JSONArray(lcResult);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        lnWebNbr =  jsonObject.getInt("Nbr");

                        llOk = true;

                    }catch (MalformedURLException e){
                        e.printStackTrace();
                    }catch (IOException e){
                        e.printStackTrace();
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }else{
                    llOk = false;
                }

                // Every failure path, including the database being flagged as not connected,
                // resets the remote count to 0. This stops a value from an earlier step from
                // appearing in this caption.
                if (llOk == false){
                    lnWebNbr = 0;
                }

                ((Activity)context).runOnUiThread(() -> {

                    // Articles show only the web count. Document steps also count locally with the
                    // same condition, in the table named without the p41_ prefix (pva). For
                    // example, 4 local and 7 remote gives " (4/7)", or " (4)" when not connected.
                    if (lcTable.equals("article")){
                        lcValue = cmdCaption + " (" + lnWebNbr + ")";
                    }else{
                        lnNbr = oSQL.CountRec(lcTable.replace("p41_",""),lcCond);
                        if (is_DbConnected ){
                            lcValue = cmdCaption + " (" + lnNbr + "/" + lnWebNbr + ")";
                        }else{
                            lcValue = cmdCaption + " (" + lnNbr + ")";
                        }
                    }
                    myCmd.setText(lcValue);

                    // The next step starts only here, after this step's caption is written, so the
                    // shared fields are not overwritten while still in use. After step 10 the wait
                    // indicators are hidden.
                    if (lnOp < 10){
                        getRecCount(context,activity,lnOp + 1);
                    }else{
                        waitTextView.setVisibility(View.GONE);
                        waitImageView.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

}
