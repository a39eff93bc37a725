/*
 * Looks up an article by its barcode and displays the result. The code comes either from a text
 * field filled by a hardware scanner or from the camera preview through a barcode detector. The
 * display shows the article's details, optional stock rows per depot and an optional picture. A
 * lookup runs DisplayCAB, then getItemsInformation, then getStockInformation when stock is
 * enabled, then importImage when images are enabled. Each stage does its network work on a fresh
 * single-thread executor and posts its result back with runOnUiThread, then either starts the next
 * stage or hides the wait panel and shows Next. The stages share the wait panel views, lcUrl,
 * lcResponse and the stock list that the adapter reads.
 */
package com.qualador.smartcab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views bound in onCreate, the camera source that each onResume rebuilds, and the
 * strings the background stages share.
 */
public class ScanArticleActivity extends AppCompatActivity {
    /**
     * Receives error messages through Add_Log_Error from every stage. getStockInformation replaces
     * it with a new instance from its background thread, and later logging goes to that instance.
     */
    MySQL oSQL;
    /**
     * Copied from util.Setup_ScannerType in onCreate. The value "2D Scanner" selects the text
     * field; any other value selects the camera layout.
     */
    String lcScannerType;

    LinearLayout waitLinearLayout;
    ImageView waitImageView;
    TextView waitTextView;

    LinearLayout inputCameraLayout;
    LinearLayout inputBarCodeLayout;

    SwitchCompat imageSwitch;
    SwitchCompat activateStockSwitch;
    SwitchCompat detailDepotSwitch;

    EditText inputBarCodeText;
    Button searchCmd;
    LinearLayout inputLayout;
    LinearLayout displayLinearLayout;

    LinearLayout imageLayout;
    ImageView imageView;

    LinearLayout barcodeLayout;
    TextView barcodeLabel;
    TextView barcodeText;

    LinearLayout itemSkuLayout;
    TextView itemSkuLabel;
    TextView skuCodeText;
    TextView itemColorSizeText;

    LinearLayout refLayout;
    TextView refLabel;
    TextView refText;

    LinearLayout itemNameLayout;
    TextView itemNameLabel;
    TextView itemNameText;

    LinearLayout ttcLayout;
    TextView ttcLabel;
    TextView ttcText;

    LinearLayout stock_LinearLayout;
    /**
     * The list that stock_Adapter reads. It is changed only on the UI thread in
     * getStockInformation's final step, and notifyDataSetChanged is called right after.
     */
    ArrayList<stock_Class> arrayList=new ArrayList<>();
    /**
     * One row of the stock table: a title (the "Stock" header, a depot name or "TOTAL"), a stock
     * text and a package-count text. The stock and package texts are empty strings when the value
     * is zero, so those cells show blank.
     */
    public static class stock_Class
    {
        String Titre;
        String Stock;
        String Nbr_Colis;

        public stock_Class(String titre, String stock, String nbr_Colis)
        {
            Titre=titre;
            Stock=stock;
            Nbr_Colis=nbr_Colis;
        }
    }

    /**
     * Wraps the same arrayList instance as the activity, so clearing and refilling arrayList
     * changes what the ListView shows without a new adapter.
     */
    stock_CustomAdapter stock_Adapter = new stock_CustomAdapter(arrayList);
    class stock_CustomAdapter extends BaseAdapter
    {
        ArrayList<stock_Class> arrayList;

        public stock_CustomAdapter(ArrayList<stock_Class> stock_ArrayList)
        {
            arrayList = stock_ArrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        /**
         * Returns only the row title, not the stock_Class object.
         */
        @Override
        public Object getItem(int position) {
            return arrayList.get(position).Titre;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            TextView titre_TextView;
            TextView stock_TextView;
            TextView nbrColis_TextView;
            LayoutInflater layoutInflater=getLayoutInflater();

            // A recycled row view is reused as is; only a null view is inflated. The three
            // TextViews are still looked up on every call, because no holder is kept.
            if (view==null)
            {
                view=layoutInflater.inflate(R.layout.scan_stock_layout, viewGroup, false);
            }

            titre_TextView = view.findViewById(R.id.titre_textView);
            stock_TextView = view.findViewById(R.id.stock_textView);
            nbrColis_TextView = view.findViewById(R.id.nbrColis_textView);
            String lcTitre = arrayList.get(position).Titre;
            String lcStock = arrayList.get(position).Stock;
            String lcNbr_Colis = arrayList.get(position).Nbr_Colis;
            titre_TextView.setText(lcTitre);
            stock_TextView.setText(String.valueOf(lcStock));
            nbrColis_TextView.setText(String.valueOf(lcNbr_Colis));

            return view;
        }
    }

    LinearLayout cmdLayout;
    Button closeCmd;
    Button nextCmd;

    private CameraSource cameraSource;
    private SurfaceView surfaceview;

    /**
     * Created in onCreate and released in onDestroy. It plays a short beep after a camera
     * detection that does not start a lookup.
     */
    private ToneGenerator toneGenerator;
    /**
     * The last value read by the camera detector. Each new detection is compared with it so that a
     * code held in view is looked up only once.
     */
    private String barcodeData;
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    /**
     * Written by each fetch stage before its request. It is shared across the stages only as a
     * field and is not read after the connection opens.
     */
    String lcUrl;
    /**
     * Holds the server's "Response" message or an exception message. A stage shows it in red in
     * the wait panel when that stage fails.
     */
    String lcResponse;

    /**
     * Binds the views, applies the saved switch settings, chooses the input mode and wires the
     * listeners. The camera is not started here; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_article);
        // Volume 100 is the top of ToneGenerator's 0 to 100 range, played on the music stream.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        oSQL = new MySQL(this);

        // Affection des objets JAVA aux objets XML
        lcScannerType=util.Setup_ScannerType;
        waitLinearLayout = findViewById(R.id.waitLinearLayout);
        waitImageView = findViewById(R.id.waitImageView);
        waitTextView = findViewById(R.id.waitTextView);

        inputCameraLayout = findViewById(R.id.inputCameraLayout);
        surfaceview = findViewById(R.id.surface_view);
        // This hides the camera area for every type but "Camera". The if/else below then decides
        // the final visibility of both input areas.
        if (!lcScannerType.equals("Camera"))
        {
            inputCameraLayout.setVisibility(View.GONE);
        }

        imageSwitch = findViewById(R.id.imageSwitch);
        activateStockSwitch = findViewById(R.id.activateStockSwitch);
        detailDepotSwitch = findViewById(R.id.detailDepotSwitch);
        inputBarCodeLayout = findViewById(R.id.inputBarCodeLayout);
        inputBarCodeText = findViewById(R.id.inputBarCodeText);
        searchCmd = findViewById(R.id.searchCmd);
        inputLayout = findViewById(R.id.inputLayout);
        displayLinearLayout = findViewById(R.id.displayLinearLayout);

        // Masquage des zones d'affichage
        waitLinearLayout.setVisibility(View.GONE);

        // Application de la configuration
        imageSwitch.setChecked(util.Setup_ImageDownload);
        activateStockSwitch.setChecked(util.Setup_Stock);
        detailDepotSwitch.setChecked(util.Setup_Depot);

        if (lcScannerType.equals("2D Scanner"))
        {
            inputCameraLayout.setVisibility(View.GONE);
            inputBarCodeLayout.setVisibility(View.VISIBLE);
            // Focus goes to the field so that a hardware scanner's keystrokes land in it without a
            // tap.
            inputBarCodeText.requestFocus();
        }
        else
        {
            inputBarCodeLayout.setVisibility(View.GONE);
            inputCameraLayout.setVisibility(View.VISIBLE);
        }

        imageLayout=findViewById(R.id.imageLayout);
        imageView=findViewById(R.id.imageView);

        barcodeLayout=findViewById(R.id.barcodeLayout);
        barcodeLabel=findViewById(R.id.barcodeLabel);
        barcodeText=findViewById(R.id.barcodeText);

        itemSkuLayout=findViewById(R.id.itemSkuLayout);
        itemSkuLabel=findViewById(R.id.itemSkuLabel);
        skuCodeText=findViewById(R.id.skuCodeText);
        itemColorSizeText=findViewById(R.id.itemColorSizeText);

        refLayout=findViewById(R.id.refLayout);
        refLabel=findViewById(R.id.refLabel);
        refText=findViewById(R.id.refText);

        itemNameLayout=findViewById(R.id.itemNameLayout);
        itemNameLabel=findViewById(R.id.itemNameLabel);
        itemNameText=findViewById(R.id.itemNameText);

        ttcLayout=findViewById(R.id.ttcLayout);
        ttcLabel=findViewById(R.id.ttcLabel);
        ttcText=findViewById(R.id.ttcText);

        stock_LinearLayout = findViewById(R.id.stock_LinearLayout);

        cmdLayout=findViewById(R.id.CmdLayout);
        closeCmd=findViewById(R.id.closeCmd);
        nextCmd=findViewById(R.id.nextCmd);
        // The result sections start hidden. getItemsInformation and the later stages show each one
        // only when they have data for it.
        imageLayout.setVisibility(View.GONE);
        barcodeLayout.setVisibility(View.GONE);
        itemSkuLayout.setVisibility(View.GONE);
        nextCmd.setVisibility(View.GONE);
        stock_LinearLayout.setVisibility(View.GONE);
        ListView listView = findViewById(R.id.stock_ListView);
        // The ListView is bound to stock_Adapter once here. Later stock loads only replace the
        // list contents and notify the adapter.
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(stock_Adapter);

        // Evenement : Affichage conditionnel selon selection
        showInputBarcode(true);

        // Evenement : Click du bouton fermer
        closeCmd.setOnClickListener(v -> finish());

        // Evenement : Modification du switch image
        imageSwitch.setOnClickListener(v -> util.Setup_ImageDownload = imageSwitch.isChecked());

        // Evenement : Modification du switch stock
        activateStockSwitch.setOnClickListener(v -> util.Setup_Stock = activateStockSwitch.isChecked());

        // Evenement : Modification du switch détail par dépot
        detailDepotSwitch.setOnClickListener(v -> util.Setup_Depot = detailDepotSwitch.isChecked());

        // Evenement : Click du bouton suivant
        nextCmd.setOnClickListener(v ->
        {
            // Finishes this instance and starts a new one. Every view, the stock list and
            // barcodeData therefore start fresh, instead of being reset one by one.
            finish();
            Intent intent = new Intent(this, ScanArticleActivity.class);
            startActivity(intent);
        });

        // Evenement : Click du bouton recherche
        searchCmd.setOnClickListener(v ->
        {
            // The typed code is trimmed and upper-cased, so a trailing newline from the scanner is
            // dropped and lowercase input is normalised. For example, " abc123\n" becomes
            // "ABC123".
            String lcCAB = inputBarCodeText.getText().toString().trim().toUpperCase();
            if (lcCAB.isEmpty())
            {
                Toast.makeText(this, getString(R.string.pleaseScanBarCode), Toast.LENGTH_SHORT).show();
                // Affichage 'Veuillez Scanner ...'
                waitLinearLayout = findViewById(R.id.waitLinearLayout);
                waitLinearLayout.setVisibility(View.VISIBLE);
                waitImageView = findViewById(R.id.waitImageView);
                waitImageView.setVisibility(View.GONE);
                waitTextView = findViewById(R.id.waitTextView);
                waitTextView.setVisibility(View.VISIBLE);
                waitTextView.setTextColor(Color.RED);
                waitTextView.setText(R.string.pleaseScanBarCode);
                return;
            }

            // Affichage Activité "Chargement" (cercle d'attente)
            waitLinearLayout.setVisibility(View.VISIBLE);
            // Only the panel's visibility is set here. The spinner image and the "please wait"
            // text are filled in by getItemsInformation once its task starts.
            DisplayCAB(lcCAB);
        });

        // Analyser la saisie du codebarre et simuler un clic sur le 'Search' si le dernier caractère est un saut de ligne
        inputBarCodeText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {}
            @Override // Si le dernier caractère est un saut de ligne, on simule un 'clic' sur le boutton suivant
            public void afterTextChanged(Editable editable)
            {
                // afterTextChanged runs after each edit. A scanner that ends its code with a
                // newline thus triggers the search as soon as the last character arrives. An empty
                // field is skipped so that charAt(-1) is never reached.
                if (!(editable.length()==0))
                {
                    if (editable.charAt(editable.length()-1)=='\n')
                    {
                        searchCmd.performClick();
                    }
                }
            }
        });

        // Analyser la saisie du codebarre et simuler un clic sur le 'Search' si le dernier caractère saisie est un RETOUR CHARIOT
        inputBarCodeText.setOnKeyListener((view, keycode, keyevent) ->
        {
            // Reacting only to ACTION_DOWN makes one Enter press trigger one search, instead of
            // one for the down event and one for the up event.
            if (keyevent.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (keycode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                        searchCmd.performClick();
                }
            }
            // Returning false leaves the key event unconsumed, so the EditText's default handling
            // of the key still runs.
            return false;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera source built by the last onResume. The onPause/onResume pair must
        // stay matched, because onResume builds a new one each time.
        cameraSource.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds a fresh detector and camera source on each resume, since onPause released the
        // previous one.
        initialiseDetectorsAndSources(surfaceview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toneGenerator.release();
    }

    /**
     * Empties the input field and the result texts before a new lookup. Section visibility is left
     * to the later stages. Clearing inputBarCodeText fires the TextWatcher with empty text, which
     * does nothing because of its length check.
     */
    public void clearAll()
    {
        inputBarCodeText.setText("");
        barcodeText.setText("");
        refText.setText("");
        itemNameText.setText("");
        ttcText.setText("");
    }

    /**
     * true shows the input area and hides the results; false does the reverse. Next is hidden in
     * both cases, and the last stage of a lookup shows it again.
     */
    public void showInputBarcode(boolean llShow)
    {
        nextCmd.setVisibility(View.GONE);
        if (llShow)
        {
            inputLayout.setVisibility(View.VISIBLE);
            displayLinearLayout.setVisibility(View.GONE);
        }
        else
        {
            inputLayout.setVisibility(View.GONE);
            displayLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The common entry point for the search button and the camera. clearAll runs before the
     * null/empty check, so even an empty code wipes the previous display; an empty code then only
     * shows a toast and makes no request.
     */
    public void DisplayCAB(String lcCAB)
    {
        clearAll();

        if (lcCAB == null || lcCAB.isEmpty())
        {
            Toast.makeText(this, getString(R.string.Empty_Barcode), Toast.LENGTH_SHORT).show();
            return;
        }
        getItemsInformation(this, ScanArticleActivity.this, lcCAB);
    }

    // Scanner Demande camera
    private void initialiseDetectorsAndSources(SurfaceView surfaceView)
    {
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                try {
                    // Without the permission, the permission is requested instead, and this
                    // callback does not start the camera after the request.
                    if (ActivityCompat.checkSelfPermission(ScanArticleActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(ScanArticleActivity.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // Only stops the preview when the surface goes away. Releasing the source is left
                // to onPause.
                cameraSource.stop();
            }
        });


        // The detector calls receiveDetections off the UI thread. The work is therefore posted to
        // barcodeText, so the views and barcodeData are touched only on the UI thread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release() {
                // does nothing (abstract method)
            }

            // Detection du code barre et envoi au "getItemsInformation"
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0)
                {
                    // Only the first detected barcode, valueAt(0), is used when several codes are
                    // in frame.
                    barcodeText.post(() -> {
                        // A barcode that carries an email is only shown in barcodeText. No lookup
                        // starts, and the beep at the end plays.
                        if (barcodes.valueAt(0).email != null)
                        {
                            barcodeText.removeCallbacks(null);
                            barcodeData = barcodes.valueAt(0).email.address;
                            barcodeText.setText(barcodeData);
                        }
                        else
                        {
                            // A code kept in view is detected on every frame: a repeat of the last one is dropped.
                            if (barcodeData != null && barcodeData.equals(barcodes.valueAt(0).displayValue)) return;
                            barcodeData = barcodes.valueAt(0).displayValue;
                            barcodeText.setText(barcodeData);
                            // A non-empty value starts the lookup and returns before the beep. The
                            // tone therefore plays only for email barcodes and for null or empty
                            // values. For example, "ABC" held in view is looked up on the first
                            // frame and skipped on later frames; a different code after it starts
                            // a new lookup.
                            if (barcodeData != null && !barcodeData.isEmpty())
                            {
                                DisplayCAB(barcodeData);
                                return;
                            }
                        }

                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                    });
                }
            }
        });
    }

    // Recherche des informations de l'article
    private void getItemsInformation(Context context, Activity activity, String lcReference)
    {
        // Creates a new single-thread executor per call. Calling shutdown right after execute lets
        // the queued task run to the end and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            // These Runnable fields carry the parsed values from the background part to the UI
            // lambda at the end of run.
            String lcRef;
            String lcCAB;
            String lcSKU;
            String lcNom;
            Double lnPrix_Four;
            Double lnPrix_TTC;
            Integer lnId_Color;
            String lcColorName;
            Integer lnId_Size;
            String lcSizeName;
            String lcUnite;
            String lcUnite_Coli;
            Integer lnColisage = 0;
            LinearLayout waitLinearLayout;
            ImageView waitImageView;
            TextView waitTextView;

            JSONArray jsonArray = null;
            // Becomes true only when every item field has parsed; it selects between the error
            // display and the result display.
            boolean llOk = false;

            @Override
            public void run()
            {
                // Affichage de "Veuillez patienter ..."
                ((Activity) context).runOnUiThread(() ->
                {
                    waitLinearLayout = activity.findViewById(R.id.waitLinearLayout);
                    waitImageView=activity.findViewById(R.id.waitImageView);
                    waitTextView=activity.findViewById(R.id.waitTextView);
                    waitLinearLayout.setVisibility(View.VISIBLE);
                    Glide.with(context).load(R.drawable.wait_icon).into(waitImageView);
                    waitTextView.setText(R.string.pleaseWait);
                    waitTextView.setTextColor(Color.rgb(0, 128, 64));
                });

                // Reset so that a message left by an earlier lookup is not shown as this lookup's
                // error.
                lcResponse="";
                // Uri.encode percent-encodes the reference. For example, "A B/1" is sent as
                // "A%20B%2F1".
                lcUrl=util.Setup_wsAddress +"/api.php?GetItem="+Uri.encode(lcReference)+"&db="+util.Setup_CryptedDbName;

                System.out.println("lcUrl : " + lcUrl);
                try
                {
                    URL url =new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder response = new StringBuilder();
                    // HttpURLConnection.getInputStream throws IOException for an error status such
                    // as 404 or 500. Such responses therefore end in the IOException catch with
                    // its message.
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String string_Json;
                    // readLine strips line endings, so "\n" is added back to keep lines apart. The
                    // trim below removes the final one.
                    while ((string_Json = in.readLine()) != null)
                    {
                       string_Json=string_Json+"\n";
                        response.append(string_Json);
                    }
                    in.close();
                    con.disconnect();
                    String lcResult=response.toString().trim();
                    // The constructor throws JSONException when the body is not a JSON array.
                    // getJSONObject(0) throws on "[]". Both cases go to the JSONException catch.
                    jsonArray = new JSONArray(lcResult);

                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // This test matches the text "Response" anywhere in the serialized object,
                    // whether it appears as a key or inside a value.
                    if (jsonObject.toString().contains("Response"))
                    {
                        // The server's message is kept, and llOk stays false, so the UI step below
                        // shows it as the error.
                        lcResponse = jsonObject.getString("Response");
                        // Ajout de la réponse dans le log et Toast
                        oSQL.Add_Log_Error("ScanArticleActivity.getItemsInformation()", lcResponse);
                        Log.e("ScanArticleActivity()", "getItemsInformation() : " + lcResponse);
                    }
                    else
                    {
                        // Each getString, getDouble and getInt throws JSONException when its key
                        // is missing. Any missing field therefore aborts the parse before llOk is
                        // set.
                        lcRef=jsonObject.getString("Ref");
                        lcCAB=jsonObject.getString("CAB");
                        lcSKU=jsonObject.getString("SKU");
                        lcNom=jsonObject.getString("Nom");
                        lnPrix_Four =jsonObject.getDouble("Prix_Four");
                        lnPrix_TTC=jsonObject.getDouble("Prix_TTC");
                        lnId_Color=jsonObject.getInt("Id_Color");
                        lcColorName=jsonObject.getString("ColorName");
                        lnId_Size=jsonObject.getInt("Id_Size");
                        lcSizeName=jsonObject.getString("SizeName");
                        lcUnite=jsonObject.getString("Unite");
                        lnColisage=jsonObject.getInt("Colisage");
                        lcUnite_Coli=jsonObject.getString("Unite_Coli");

                        llOk = true;
                    }

                } catch (MalformedURLException e) {
                    // Each caught failure leaves llOk false and keeps the exception message for
                    // the UI step.
                    e.printStackTrace();
                    lcResponse=e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    lcResponse=e.getMessage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    lcResponse=e.getMessage();
                } // end catch response

                // Affichage du résultat ou de l'erreur
                ((Activity) context).runOnUiThread(() ->
                {
                    // On failure, an empty message is replaced by unableToLoadItem, then toasted,
                    // logged and shown in red with the spinner hidden. Next appears so the user
                    // can restart, and no later stage runs.
                    if (!llOk) {
                        if (lcResponse.isEmpty())
                        {
                            lcResponse = getString(R.string.unableToLoadItem);
                        }
                        Toast.makeText(context, lcResponse, Toast.LENGTH_SHORT).show();
                        oSQL.Add_Log_Error("ScanArticleActivity.getItemsInformation()", lcResponse);

                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                        waitImageView.setVisibility(View.GONE);

                        nextCmd.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Affichage du code barre
                    if (lcCAB == null || lcCAB.isEmpty())
                    {
                        barcodeLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        TextView barCodeText = findViewById(R.id.barcodeText);
                        barCodeText.setText(lcCAB);
                        barcodeLayout.setVisibility(View.VISIBLE);
                    }

                    // Falls back to the searched code, so the ref row and the later stock and
                    // image requests use what was scanned.
                    if (lcRef == null)
                    {
                        lcRef = lcReference;
                    }
                    refText.setText(lcRef);

                    if (lcNom==null)
                    {
                        lcNom="Item not found !";
                    }
                    itemNameText.setText(lcNom);

                    // Affichage de la SKU "s'il y en a une"
                    if (lcSKU == null || lcSKU.isEmpty())
                    {
                        itemSkuLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        skuCodeText.setText(lcSKU);
                        itemSkuLayout.setVisibility(View.VISIBLE);
                        // Missing parts become empty strings before joining. For example, "RED"
                        // and "M" give "RED M", and a size alone gives " M" with a leading space.
                        if (lcColorName == null) {lcColorName="";}   if (lcSizeName == null) {lcSizeName="";}
                        String lcColorSize = lcColorName+" "+lcSizeName;
                        itemColorSizeText.setText(lcColorSize);
                    }

                    // Affichage du prix TTC
                    String lcTTCValue = util.M2A(lnPrix_TTC)+" "+util.Setup_Currency;
                    // The price text is util.M2A's result for Prix_TTC, followed by a space and
                    // util.Setup_Currency.
                    ttcText.setText(lcTTCValue);

                    // Valeurs par défaut si l'unité ou le colisage sont absents
                    if (lcUnite == null) {lcUnite = "";}   if (lcUnite_Coli == null) {lcUnite_Coli = "";}   if (lnColisage == null) {lnColisage = 0;}

                    // Masquage de la zone de saisie du code barre
                    showInputBarcode(false);

                    // The stages chain here: stock first when enabled, which starts the image
                    // stage itself; otherwise the image stage; otherwise the lookup ends here.
                    // Each branch returns, so only the last stage hides the wait panel. For
                    // example, with stock off and images on, importImage is called directly.
                    if (util.Setup_Stock)
                    {
                        // Chargement des stock
                        TextView stockLabel_TextView=findViewById(R.id.stockLabel_TextView);
                        // The color and size ids are passed so the stock request can be filtered.
                        // The unit strings and the package size were already defaulted above.
                        getStockInformation(context, activity, lcRef, lnId_Color, lnId_Size, lcUnite, lcUnite_Coli, lnColisage, stockLabel_TextView);
                        return;
                    }

                    if (util.Setup_ImageDownload)
                    {
                        // Chargement de l'image
                        importImage(context, activity, lcRef);
                        return;
                    }

                    // With stock and images both off, the lookup is complete: the wait panel is
                    // hidden and Next is offered.
                    waitLinearLayout.setVisibility(View.GONE);
                    nextCmd.setVisibility(View.VISIBLE);
                });
            }
        });
        executor.shutdown();
    }

    // Recherche du stock de l'article
    private void getStockInformation(Context context, Activity activity, String lcReference, Integer lnId_Color, Integer lnId_Size, String lcUnite, String lcUnite_Coli, Integer lnColisage, TextView stockTextView)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            // Serves both as the header row's title and as the JSON field name read for each
            // depot.
            final String stockKey = "Stock";
            JSONArray jsonArray = null;
            int lnMax;
            boolean llOk = false;
            final ArrayList<stock_Class> rows = new ArrayList<>();

            @Override
            public void run() {
                ((Activity) context).runOnUiThread(() ->
                        {
                            // Modification du texte "Veuillez patienter"
                            waitTextView = activity.findViewById(R.id.waitTextView);
                            waitTextView.setText(getString(R.string.loadingStock));
                        }
                );

                oSQL = new MySQL(context);
                lcUrl=util.Setup_wsAddress +"/api.php?GetStock="+Uri.encode(lcReference)+"&db="+util.Setup_CryptedDbName;
                // A null or zero id leaves its parameter out. For example, color 12 and size 0
                // append only "&Id_Color=12".
                if (lnId_Color != null && lnId_Color != 0) {
                    lcUrl = lcUrl + "&Id_Color=" + String.valueOf(lnId_Color);
                }
                if (lnId_Size != null && lnId_Size != 0) {
                    lcUrl = lcUrl + "&Id_Size=" + String.valueOf(lnId_Size);
                }

                System.out.println(">>>>> lcUrl : " + lcUrl);
                lcResponse="";
                try
                {
                    URL url =new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder response = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String string_Json;
                    while ((string_Json = in.readLine()) != null)
                    {
                        string_Json=string_Json+"\n";
                        response.append(string_Json);
                    }
                    in.close();
                    con.disconnect();

                    String lcResult=response.toString().trim();
                    jsonArray = new JSONArray(lcResult);

                    Integer lnTotal = 0;
                    lnMax = jsonArray.length();
                    // The header row is added before parsing, so rows holds it even on a
                    // "Response" error. Rows are published only when llOk is true.
                    rows.add(new stock_Class(stockKey, lcUnite, lcUnite_Coli));
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.toString().contains("Response"))
                    {
                        lcResponse = jsonObject.getString("Response");
                        // Ajout de la réponse dans le log et Toast
                        oSQL.Add_Log_Error("ScanArticleActivity.getStockInformation()", lcResponse);
                        Log.e("ScanArticleActivity()", "getStockInformation() : " + lcResponse);
                    }
                    else
                    {
                        for (int i = 0; i < lnMax; i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // Depot titles are trimmed and upper-cased before display.
                            String lcTitre = jsonObject.getString("Titre").trim().toUpperCase();
                            // Throws JSONException when Stock is missing or not numeric, which
                            // aborts the whole stock load.
                            Integer lnStock = jsonObject.getInt(stockKey);
                            lnTotal = lnTotal + lnStock;

                            Integer lnNbr_Colis = 0;
                            // A package size of 0 or 1 gives no package count, which also avoids
                            // dividing by zero. Integer division truncates: stock 25 with a
                            // package size of 12 gives 2 packages.
                            if (lnColisage != 0 && lnColisage != 1) {
                                lnNbr_Colis = lnStock / lnColisage;
                            }
                            String lcStock = "";
                            if (lnStock != 0) {
                                lcStock = String.valueOf(lnStock);
                            }
                            String lcNbr_Colis = "";
                            if (lnNbr_Colis != 0) {
                                lcNbr_Colis = String.valueOf(lnNbr_Colis);
                            }

                            // Ajout du détail stock dans le tableau - si l'option a été cochée
                            if (util.Setup_Depot) {
                                rows.add(new stock_Class(lcTitre, lcStock, lcNbr_Colis));
                            }
                        }

                        if (lnTotal == null) {lnTotal = 0;}
                        // The total package count comes from the summed stock, not from adding the
                        // per-depot counts. For example, depots with 5 and 7 units and a package
                        // size of 6 show 0 and 1 packages, but TOTAL shows 12/6 = 2.
                        Integer lnNbr_Colis = 0;
                        if (lnColisage != 0 && lnColisage != 1) {lnNbr_Colis = lnTotal / lnColisage;}
                        String lcTotal = ""; if (lnTotal != 0) {lcTotal = String.valueOf(lnTotal);}
                        String lcNbr_Colis = ""; if (lnNbr_Colis != 0) {lcNbr_Colis = String.valueOf(lnNbr_Colis);}

                        // Ajout de la ligne 'TOTAL' au tableau
                        rows.add(new stock_Class("TOTAL", lcTotal, lcNbr_Colis));

                        // The label is changed only when the total is non-zero. For example, unit
                        // "PCS", package unit "CTN" and package size 12 give "Stock : (CTN de 12
                        // PCS)"; a package size of 1 gives "Stock : (PCS)".
                        if (lnTotal != 0) {
                            // Modification du label "STOCK:" avec l'unité et le conditionnement
                            String lcStockString;
                            if (lcUnite_Coli.isEmpty() || lnColisage == 0 || lnColisage == 1) {
                                lcStockString = "Stock : (" + lcUnite + ")";
                            }
                            else
                            {
                                lcStockString = "Stock : (" + lcUnite_Coli + " de " + String.valueOf(lnColisage) + " " + lcUnite + ")";
                            }

                            // Runs on the background thread, so setText posts the label change to
                            // the UI thread.
                            setText(stockTextView, lcStockString);
                        }

                        llOk = true;
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    lcResponse=e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    lcResponse=e.getMessage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    lcResponse=e.getMessage();
                } // end catch response

                ((Activity) context).runOnUiThread(() ->
                {
                    // The failure display matches the item stage but falls back to
                    // unableToReadStock. The image stage is not started.
                    if (!llOk) {
                        if (lcResponse.isEmpty())
                        {
                            lcResponse = getString(R.string.unableToReadStock);
                        }
                        Toast.makeText(context, lcResponse, Toast.LENGTH_SHORT).show();
                        oSQL.Add_Log_Error("ScanArticleActivity.getStockInformation()", lcResponse);

                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                        waitImageView.setVisibility(View.GONE);

                        nextCmd.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Affichage des stocks
                    // The shown list is rebuilt from scratch here, on the UI thread, so rows from an
                    // earlier article never remain.
                    arrayList.clear();
                    arrayList.addAll(rows);
                    // The section is shown after the list is replaced, and the adapter is then
                    // told the data changed.
                    stock_LinearLayout.setVisibility(View.VISIBLE);
                    stock_Adapter.notifyDataSetChanged();

                    // The image stage uses lcReference, the reference resolved by
                    // getItemsInformation.
                    if (util.Setup_ImageDownload)
                    {
                        // Chargement de l'image
                        importImage(context, activity, lcReference);
                        return;
                    }

                    // Enlevement du cercle d'attente
                    waitLinearLayout = activity.findViewById(R.id.waitLinearLayout);
                    waitLinearLayout.setVisibility(View.GONE);
                    nextCmd.setVisibility(View.VISIBLE);
                });
            }
        });
        executor.shutdown();
    }

    // Afficher du stock sur le label
    private void setText(final TextView text, final String value)
    {
        runOnUiThread(() -> text.setText(value));
    }

    // Téléchargement et affichage de l'image dans le LIEN
    private void importImage(Context context, Activity activity, String lcRef)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            boolean llOk = false;
            Bitmap myBitmap;
            TextView waitTextView;
            LinearLayout waitLinearLayout;
            ImageView imageView;
            LinearLayout imageLayout;

            @Override
            public void run()
            {
                ((Activity) context).runOnUiThread(() ->
                {
                    waitTextView = activity.findViewById(R.id.waitTextView);
                    waitTextView.setText(getString(R.string.downoadPicture));
                });

                try
                {
                    // Any Exception is caught. A null message becomes "" so that the isEmpty check
                    // below cannot fail on null.
                    myBitmap = util.getBitmapFromURL(lcRef,200,150);
                    llOk = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage() == null ? "" : e.getMessage();
                }

                ((Activity) context).runOnUiThread(() ->
                {
                    // These views are looked up again. imageView and imageLayout fill this
                    // Runnable's own fields, while waitImageView and nextCmd are assigned to the
                    // activity's fields.
                    waitLinearLayout = activity.findViewById(R.id.waitLinearLayout);
                    waitTextView = activity.findViewById(R.id.waitTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);
                    imageLayout = activity.findViewById(R.id.imageLayout);
                    imageView = activity.findViewById(R.id.imageView);
                    nextCmd = activity.findViewById(R.id.nextCmd);

                    // A null bitmap with no exception also counts as a failure. It then uses
                    // unableToDownloadImage when lcResponse is empty.
                    if (llOk && myBitmap != null)
                    {
                        // Affichage de la photo
                        imageView.setImageBitmap(myBitmap);
                        imageLayout.setVisibility(View.VISIBLE);

                        // Enlevement du cercle d'attente
                        waitLinearLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Masquage de la photo
                        imageLayout.setVisibility(View.GONE);

                        if (lcResponse.isEmpty())
                        {
                            lcResponse = getString(R.string.unableToDownloadImage);
                        }

                        // Affichage du tableau d'attente avec message d'erreur
                        waitLinearLayout.setVisibility(View.VISIBLE);
                        waitImageView.setVisibility(View.GONE);
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                        oSQL.Add_Log_Error("ScanArticleActivity.importImage()", lcResponse);
                    }

                    // Affichage du bouton "suivant"
                    nextCmd.setVisibility(View.VISIBLE);
                });
            }
        });
        // shutdown does not cancel the download already submitted; it only stops the executor from
        // taking more tasks.
        executor.shutdown();
    }
}
