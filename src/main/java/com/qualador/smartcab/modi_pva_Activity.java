/*
 * Lets the user create or change one item line of a document, either pre-filled from the launching
 * intent or filled from a barcode read by the camera or typed into a text field. A barcode goes to
 * DisplayBarcode, which looks the item up through the web service (or keeps the raw reference when
 * util.is_DbConnected is false). It then checks whether the document already holds that item and
 * calls calcForm, which redraws the form and shows either OK or Add/Replace. Saving uses local SQL
 * through oSQL or the web service, depending on the isWeb extra. All steps share the activity's
 * item fields, which background runnables write and UI-thread code later reads.
 */
package com.qualador.smartcab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item being edited lives in these plain fields rather than in the views; listeners, calcForm
 * and the background runnables all read and write them, so any change to a field must be followed
 * by calcForm for the screen to match.
 */
public class modi_pva_Activity extends AppCompatActivity {

    /**
     * Item reference; an empty value means no item is chosen yet, which keeps the scan input
     * visible and blocks saving.
     */
    String lcRef;
    String lcCAB;
    String lcSKU;
    String lcItemName;
    String lcUnite;
    String lcUnite_Coli;
    String lcPU_TTC;
    String lcTotal_TTC;
    String lcSizeName;
    String lcColorName;
    /**
     * Text form of lnQte, rebuilt whenever the quantity is parsed or derived from cartons.
     */
    String lcQte;
    String lcNbr_Colis;

    Double lnPrix_Four;
    /**
     * Unit price including tax; calcForm multiplies it by lnQte for the total, and the save paths
     * store or send it with the line.
     */
    Double lnPU_TTC;

    Integer lnId_Color;
    Integer lnId_Size;
    /**
     * Units per package; 0 or null means the item has no package unit, so the carton row is hidden
     * and carton input is ignored.
     */
    Integer lnColisage;

    /**
     * Quantity in units; 0 means nothing entered, and every save path rejects 0 and anything above
     * 99999.
     */
    int lnQte;
    /**
     * Number of packages; calcForm recomputes it from lnQte, so it always reflects the quantity
     * after a redraw.
     */
    int lnNbr_Colis;
    /**
     * Document head id, reread from the intent extras before each save or lookup.
     */
    int lnId;
    /**
     * Line id; 0 makes the OK button insert a new row, any other value makes it update that row.
     */
    int lnId_Op;

    SurfaceView surfaceView;

    /**
     * Local database helper, used for lookups, counts, SQL commands and error logging.
     */
    MySQL oSQL;

    TextView totalPrice_TextView;
    TextView itemName_TextView;
    TextView barcode_TextView;
    TextView sku_TextView;
    TextView colorSize_TextView;
    TextView unitPrice_TextView;
    TextView qty_Label;
    TextView ref_TextView;
    TextView deleteCmdQte_TextView;
    TextView deleteCmdCrt_TextView;
    TextView loginTextView;
    TextView colorSize_Label;
    EditText qty_EditText;

    /**
     * Message from the web calls in saveWebPvaOp and is_WebExistItem; DisplayBarcode's runnable
     * uses its own field of the same name instead.
     */
    String lcResponse;
    String lcUrl;
    TextView crt_Label;
    EditText inputBarCode_EditText;

    LinearLayout barcodeLayout;
    LinearLayout skuLayout;
    LinearLayout colorSizeLayout;

    EditText crt_EditText;
    LinearLayout crt_Layout;
    LinearLayout alertLayout;
    LinearLayout AddReplaceLayout;
    TextView alertTextView;

    // ImageView
    LinearLayout imageLayout;
    ImageView imageView;
    SwitchCompat imageSwitch;
    ImageView waitImageView;
    TextView waitTextView;
    /**
     * Last value decoded by the camera, kept so a code held in view is not looked up again on
     * every frame.
     */
    private String barcodeData;

    /**
     * Rebuilt in each onResume and released in each onPause.
     */
    private CameraSource cameraSource;

    LinearLayout inputCamera_LinearLayout;
    LinearLayout inputBarCodeLayout;
    LinearLayout scanInputLinearLayout;
    LinearLayout dataInputLinearLayout;

    /**
     * Plays the short beep on a successful camera read; released in onDestroy.
     */
    private ToneGenerator toneGenerator;

    /**
     * This activity, kept so worker threads can call runOnUiThread.
     */
    Activity context;

    /**
     * Chooses the web service over local SQL for saving and for the existing-line check.
     */
    boolean isWeb;
    /**
     * True when the document already has a line for the current item; calcForm then shows
     * Add/Replace instead of OK.
     */
    boolean is_ExistItem;

    Button CancelCmd;
    Button OkCmd;
    Button searchCmd;

    Button AddCmd;
    Button ReplaceCmd;
    Bundle bundle;
    Bundle extras;

    /**
     * Request code passed with the camera permission request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    /**
     * Reads the extras, binds every view, picks the input mode, pre-fills the form when a
     * reference was passed, then installs the listeners; views must be bound before calcForm runs,
     * since it writes to most of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modi_pva);

        // get params
        bundle = this.getIntent().getExtras();
        extras = this.getIntent().getExtras();
        // getExtras returns null for an intent with no extras, so the caller must always pass
        // them; missing int or boolean keys read as 0 or false.
        isWeb = bundle.getBoolean("isWeb");
        lnId = bundle.getInt("Id");
        lnId_Op = bundle.getInt("Id_op");

        oSQL = new MySQL(this);
        context = this;

        // set session login
        System.out.println(">>>>>> modi_pva_Activity.Setup_Login : " + util.Setup_Login);
        loginTextView  = findViewById(R.id.loginTextView);
        // Shows the name stored in the local user table for the current login.
        loginTextView.setText(oSQL.GetValue("user", "Nom", "Login = " +  util.C2C(util.Setup_Login)));

        // bind widget main
        imageSwitch = findViewById(R.id.imageSwitch);
        waitImageView = findViewById(R.id.waitImageView);
        waitTextView = findViewById(R.id.waitTextView);
        scanInputLinearLayout = findViewById(R.id.scanInputLinearLayout);
        dataInputLinearLayout = findViewById(R.id.dataInputLinearLayout);
        inputCamera_LinearLayout = findViewById(R.id.inputCamera_LinearLayout);
        inputBarCodeLayout = findViewById(R.id.inputBarCodeLayout);
        imageLayout = findViewById(R.id.imageLayout);
        barcodeLayout = findViewById(R.id.barcodeLayout);
        skuLayout = findViewById(R.id.skuLayout);
        colorSizeLayout = findViewById(R.id.colorSizeLayout);
        crt_Layout = findViewById(R.id.crt_Layout);
        alertLayout = findViewById(R.id.alertLayout);
        AddReplaceLayout = findViewById(R.id.AddReplaceLayout);
        alertTextView = findViewById(R.id.alertTextView);
        deleteCmdCrt_TextView = findViewById(R.id.deleteCmdCrt_TextView);
        deleteCmdQte_TextView = findViewById(R.id.deleteCmdQte_TextView);
        totalPrice_TextView = findViewById(R.id.totalPrice_TextView);
        itemName_TextView = findViewById(R.id.itemName_TextView);
        ref_TextView = findViewById(R.id.ref_TextView);
        barcode_TextView = findViewById(R.id.barcode_TextView);
        sku_TextView = findViewById(R.id.sku_TextView);
        colorSize_TextView = findViewById(R.id.colorSize_TextView);
        colorSize_Label = findViewById(R.id.colorSize_Label);
        unitPrice_TextView = findViewById(R.id.unitPrice_TextView);
        crt_Label = findViewById(R.id.crt_Label);
        qty_Label = findViewById(R.id.qty_Label);
        crt_EditText = findViewById(R.id.crt_EditText);
        qty_EditText = findViewById(R.id.qty_EditText);
        inputBarCode_EditText = findViewById(R.id.inputBarCode_EditText);
        imageView = findViewById(R.id.imageView);
        searchCmd = findViewById(R.id.searchCmd);
        OkCmd = findViewById(R.id.OkCmd);
        CancelCmd = findViewById(R.id.CancelCmd);
        AddCmd = findViewById(R.id.AddCmd);
        ReplaceCmd = findViewById(R.id.ReplaceCmd);
        surfaceView = findViewById(R.id.surface_view);

        // The switch mirrors the shared util.Setup_ImageDownload setting, so its state carries
        // over between screens.
        imageSwitch.setChecked(util.Setup_ImageDownload);
        waitImageView.setVisibility(View.GONE);
        waitTextView.setVisibility(View.GONE);
        imageLayout.setVisibility(View.GONE);

        // Beeps go to the music stream at volume 100.
        this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        // The ScannerType setup value decides between keyboard-style scanner input and the camera
        // preview.
        String lcScannerType = oSQL.GetSetup("ScannerType");
        // Get params
        lcRef = bundle.getString("Ref");    // reference ou CAB
        lcCAB = bundle.getString("CAB");
        lcSKU = bundle.getString("SKU");
        lcItemName = bundle.getString("ItemName");
        // getInt returns 0 for an absent key, so a call without Qte starts with an empty quantity.
        lnQte = bundle.getInt("Qte");
        lnNbr_Colis = bundle.getInt("Nbr_Colis");
        lcUnite = bundle.getString("Unite");
        lcUnite_Coli = bundle.getString("Unite_Coli");
        lnColisage = bundle.getInt("Colisage");
        // getDouble returns 0.0 when PU_TTC is absent, which makes every total 0.
        lnPU_TTC = bundle.getDouble("PU_TTC");
        lnId_Color = bundle.getInt("Id_Color");
        lnId_Size = bundle.getInt("Id_Size");

        // Fill TextView
        lcQte = String.valueOf(lnQte);
        lcNbr_Colis = String.valueOf(lnNbr_Colis);
        // Color and size names are looked up by id in the local color and size tables.
        lcColorName = oSQL.GetValue("color", "Libelle", "Id = "+lnId_Color);
        lcSizeName = oSQL.GetValue("size", "Libelle", "Id = "+lnId_Size);
        String lcTitleCaption = bundle.getString("TitleCaption");
        setTitle(lcTitleCaption);

        // View Scan or DataInput
        if ( lcScannerType.equals("2D Scanner")) {
            inputCamera_LinearLayout.setVisibility(View.GONE);
            inputBarCodeLayout.setVisibility(View.VISIBLE);
            inputBarCode_EditText.requestFocus();
        } else {
            inputBarCodeLayout.setVisibility(View.GONE);
            inputCamera_LinearLayout.setVisibility(View.VISIBLE);
        }

        // Affiche formulaire
        if (!lcRef.isEmpty()) {
            lcPU_TTC = util.M2A(lnPU_TTC) + " " + util.Setup_Currency;
            // For example, Qte 3 and PU_TTC 2.5 pass 7.5 to util.M2A, followed by a space and the
            // currency setting.
            lcTotal_TTC = util.M2A(lnQte * lnPU_TTC) + " " + util.Setup_Currency;

            ref_TextView.setText(lcRef);
            itemName_TextView.setText(lcItemName);
            barcode_TextView.setText(lcCAB);
            sku_TextView.setText(lcSKU);
            qty_EditText.setText(lcQte);
            crt_EditText.setText(lcNbr_Colis);
            unitPrice_TextView.setText(lcPU_TTC);
            totalPrice_TextView.setText(lcTotal_TTC);

            // A line opened for editing is saved through OK, not Add/Replace, so the existing-item
            // alert stays off.
            is_ExistItem = false;
            // calcForm shows or hides the barcode, SKU, color/size and carton rows and derives the
            // carton count from the quantity.
            calcForm(false);

            // image
            if (util.Setup_ImageDownload==true) {
                importImage(context, this, lcRef);
            }
        }

        // afficher ou pas la saisie code barre
        show_Input_Barcode(lcRef.isEmpty());

        // set focus on qty line
        if (!lcRef.isEmpty()) {
            qty_Label.requestFocus();
        }

        /// ------------------------------------ Listener -----------------------------

        /// Quantity -------------------
        // Perte de focus
        qty_EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    modifyQty();
                }
            }
        });

        // Changes the shared image setting, which only affects later lookups.
        imageSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.Setup_ImageDownload = imageSwitch.isChecked();
            }
        });

        // Enter key pressed
        qty_EditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    modifyQty();
                }
                return false;
            }
        });

        // Delete Quantity
        deleteCmdQte_TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                lnQte     = 0;
                lnNbr_Colis = 0;
                qty_EditText.setText("");
                crt_EditText.setText("");
                qty_EditText.requestFocus();
                calcForm(is_ExistItem);
            }
        });

        /// Nbre Cartons ---------------------
        // Perte de focus
        crt_EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    modifyCrt();
                }
            }
        });

        // Enter key pressed
        crt_EditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    modifyCrt();
                }
                return false;
            }
        });

        // Delete Carton
        deleteCmdCrt_TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                lnQte         = 0;
                lnNbr_Colis = 0;
                qty_EditText.setText("");
                crt_EditText.setText("");
                crt_EditText.requestFocus();
                calcForm(is_ExistItem);
            }
        });

        /// Focus sur inputBarCode_EditText ----------------
        inputBarCode_EditText.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {
                if (s.length() != 0 && s.charAt(s.length() - 1) == '\n') searchCmd.performClick();
            }
        });
        // Enter typed on a keyboard starts the same search.
        inputBarCode_EditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchCmd.performClick();
                }
                return false;
            }
        });

        // Lancer la recherche
        searchCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is upper-cased before the lookup, so "abc12" is searched as "ABC12".
                String lcInputBarcode = inputBarCode_EditText.getText().toString().toUpperCase();
                DisplayBarcode(lcInputBarcode);
            }
        });

        // bouton Annuler
        CancelCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // bouton Ok
        OkCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rereads the ids from the intent, checks quantity and reference, then saves
                // through the web service or local SQL.
                Context viewContext = view.getContext();
                Bundle extras = getIntent().getExtras();
                isWeb = extras.getBoolean("isWeb");
                lnId = extras.getInt("Id");       // Tete ok
                lnId_Op = extras.getInt("Id_op");
                String lcSQLCmd;

                // Verifier les valeurs
                // Qte
                if (lnQte == 0) {
                    Toast.makeText(viewContext, "Void quantity !", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (lnQte > 99999 ) {
                    lnQte = 0;
                    Toast.makeText(viewContext, "Invalid quantity !", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reference
                if (lcRef.isEmpty()) {
                    Toast.makeText(viewContext, "Void reference !", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The web save runs in the background and closes the screen itself on success, so
                // nothing more is done here; both flags false mark a plain save.
                if(isWeb){
                    saveWebPvaOp(lnId, lnId_Op, false, false);
                }
                else {
                    // Creation
                    if (lnId_Op == 0) {
                        lcSQLCmd = "INSERT INTO pva_op (Id, Ref, CAB, SKU, ItemName, Qte, Nbr_Colis, Unite, Unite_Coli, Colisage, PU_TTC, Id_Color, Id_Size) VALUES ("
                                +
                                lnId + ", " +
                                util.C2C(lcRef) + ", " +
                                util.C2C(lcCAB) + ", " +
                                util.C2C(lcSKU) + ", " +
                                util.C2C(lcItemName) + ", " +
                                lnQte + ", " +
                                lnNbr_Colis + ", " +
                                util.C2C(lcUnite) + ", " +
                                util.C2C(lcUnite_Coli) + ", " +
                                lnColisage + ", " +
                                lnPU_TTC + ", " +
                                lnId_Color + ", " +
                                lnId_Size + ")";
                    }
                    // Modification
                    else {
                        // An existing line is overwritten in full, matched by Id_Op alone.
                        lcSQLCmd = "UPDATE pva_op SET " +
                                "Ref = " + util.C2C(lcRef) + ", " +
                                "CAB = " + util.C2C(lcCAB) + ", " +
                                "SKU = " + util.C2C(lcSKU) + ", " +
                                "ItemName = " + util.C2C(lcItemName) + ", " +
                                "Qte = " + lnQte + ", " +
                                "Nbr_Colis = " + lnNbr_Colis + ", " +
                                "Unite = " + util.C2C(lcUnite) + ", " +
                                "Unite_Coli = " + util.C2C(lcUnite_Coli) + ", " +
                                "Colisage =" + lnColisage + ", " +
                                "PU_TTC = " + lnPU_TTC + ", " +
                                "Id_Color = " + lnId_Color + ", " +
                                "Id_Size = " + lnId_Size +
                                " WHERE Id_Op = " + lnId_Op;
                    }

                    // Executer la commande SQL
                    if (oSQL.SqlCmd(lcSQLCmd)) {
                        Toast.makeText(viewContext, "Done", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        if (lnId_Op == 0) {
                            Toast.makeText(viewContext, "Creation failed !", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(viewContext, "Modification failed !", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // bouton Ajouter
        AddCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context viewContext = view.getContext();

                extras = getIntent().getExtras();
                lnId = extras.getInt("Id");       // Tete ok
                lnId_Op = extras.getInt("Id_op");

                AddReplaceItem(viewContext, oSQL, "Add", lnId, lnId_Op, lcRef, lnQte, lnNbr_Colis );
            }
        });

        // bouton Remplacer
        ReplaceCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context viewContext = view.getContext();
                extras = getIntent().getExtras();
                lnId= extras.getInt("Id");       // Tete ok
                lnId_Op= extras.getInt("Id_op");

                AddReplaceItem(viewContext, oSQL, "Replace", lnId, lnId_Op, lcRef, lnQte, lnNbr_Colis );
            }
        });

    }

    // Fin de OnCreate



    /* ------------------------------------------ Fonctions ---------------------------------------- */

    private void AddReplaceItem(Context viewContext, MySQL oSQL, String lcTypeOp, int lnId, int lnId_Op,
                                String lcRef, int lnQte, int lnNbr_Colis ) {

        // Used when the document already holds the item; Add and Replace both change the line
        // found by document, reference, color and size. The color and size ids come from the
        // activity fields, not from the parameters.
        String lcSQLCmd;

        // Verifier les valeurs
        // Qte
        if (lnQte == 0) {
            Toast.makeText(viewContext, "Void quantity !", Toast.LENGTH_SHORT).show();
            return;
        }
        if (lnQte > 99999 ) {
            Toast.makeText(viewContext, getString(R.string.invalidQuantity), Toast.LENGTH_SHORT).show();
            oSQL.Add_Log_Error("modi_pva_Activity.AddReplaceItem()", getString(R.string.invalidQuantity) + " Qte : " + lnQte);
            return;
        }
        if (lcRef.isEmpty()) {
            Toast.makeText(viewContext, "Void reference !", Toast.LENGTH_SHORT).show();
            return;
        }

        // On the web path exactly one of isAdd and isReplace is true: Add sends isAdd, anything
        // else sends isReplace.
        if(isWeb){
            saveWebPvaOp(lnId, lnId_Op, lcTypeOp.equals("Add"), !lcTypeOp.equals("Add"));
            return;
        }

        // Ajouter
        if (lcTypeOp.equals("Add")) {
            lcSQLCmd = "UPDATE pva_op SET " +
                    "Qte = Qte + " + lnQte +
                    ", Nbr_Colis = Nbr_Colis + " + lnNbr_Colis +
                    " WHERE Id = " + lnId +
                    " AND Ref = " + util.C2C(lcRef) +
                    " AND Id_Color = " + lnId_Color +
                    " AND Id_Size = " + lnId_Size;
        }
        // Remplacer
        else {
            lcSQLCmd = "UPDATE pva_op SET " +
                    "Qte = " + lnQte +
                    ", Nbr_Colis = " + lnNbr_Colis +
                    " WHERE Id = " + lnId +
                    " AND Ref = " + util.C2C(lcRef) +
                    " AND Id_Color = " + lnId_Color +
                    " AND Id_Size = " + lnId_Size;
        }

        // Executer la commande SQL
        if (oSQL.SqlCmd(lcSQLCmd)) {
            Toast.makeText(viewContext, "Done", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(viewContext, "Modification failed !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the quantity field into lnQte: blank reads as 0 and non-numeric text becomes 0 with
     * no message. A value above 99999, such as 120000, resets lnQte to 0, shows a toast and
     * returns before calcForm, so the totals shown are not redrawn.
     */
    private void modifyQty() {
        lcQte = qty_EditText.getText().toString();
        if (lcQte.isEmpty()) lcQte = "0";
        // fixer la Qte
        try {
            lnQte = Integer.parseInt(lcQte);
        } catch (Exception e) {
            lnQte = 0;
        }

        if (lnQte > 99999) {
            lnQte = 0;
            Toast.makeText(this, "Invalid quantity !", Toast.LENGTH_SHORT).show();
            return;
        }

        calcForm(is_ExistItem);
    }

    /**
     * Derives the quantity from the carton count: with lnColisage 12 and "3" typed, lnQte becomes
     * 36 and the quantity field shows "36". When lnColisage is 0 the input is ignored and
     * lnNbr_Colis is set to 0.
     */
    private void modifyCrt() {
        lcNbr_Colis = crt_EditText.getText().toString();

        if ( lnColisage == 0 ) {
            lnNbr_Colis = 0;
            return;
        }

        if (lcNbr_Colis.isEmpty()) lcNbr_Colis = "0";
        try {
            lnNbr_Colis = Integer.parseInt(lcNbr_Colis);
        } catch (Exception e) {
            // Non-numeric input becomes 0 with a toast, and the method goes on, so the quantity
            // also becomes 0.
            lnNbr_Colis = 0;
            Toast.makeText(this, "Invalid input !", Toast.LENGTH_SHORT).show();
            crt_EditText.requestFocus();
        }

        // Carton counts above 9999 are reset to 0 and rejected without touching the quantity.
        if ( lnNbr_Colis > 9999 ) {
            lnNbr_Colis = 0;
            crt_EditText.requestFocus();
            Toast.makeText(this, "Invalid number !", Toast.LENGTH_SHORT).show();
            return;
        }

        lnQte = lnColisage * lnNbr_Colis;
        lcQte = String.valueOf(lnQte);
        // Setting the text does not fire the quantity field's focus or key listeners, so modifyQty
        // does not run again here.
        qty_EditText.setText(lcQte);
        calcForm(is_ExistItem);
    }

    /**
     * Redraws the whole form from the item fields and normalises null text fields to empty or
     * default values; the parameter, not the field of the same name, decides the alert and the
     * buttons.
     */
    private void calcForm( boolean is_ExistItem ) {

        // Ref
        ref_TextView.setText(lcRef);
        // CodeBarre
        if ((lcCAB!=null) && (!lcCAB.isEmpty())) {
            barcodeLayout.setVisibility(View.VISIBLE);
            barcode_TextView.setText(lcCAB);
        } else {
            barcodeLayout.setVisibility(View.GONE);
            lcCAB = "";
        }

        // SKU
        if ((lcSKU!=null) && (!lcSKU.isEmpty())) {
            skuLayout.setVisibility(View.VISIBLE);
            sku_TextView.setText(lcSKU);
            // Couleur + Taille
            String lcColorSizeLabelValue = "";
            if ( (lcColorName!=null) && (!lcColorName.equals(""))) lcColorSizeLabelValue += "Couleur";
            else                                           lcColorName = "";
            if ( (lcSizeName!=null) && (!lcSizeName.equals(""))) lcColorSizeLabelValue += (lcColorSizeLabelValue.equals("") ? "" : " / ") + "Taille";
            else                                           lcSizeName = "";
            lcColorSizeLabelValue += ( (!lcColorSizeLabelValue.isEmpty()) ? " :" : "" );
            if ( lcColorName.isEmpty() && lcSizeName.isEmpty()) {
                colorSizeLayout.setVisibility(View.GONE);
                colorSize_TextView.setText("");
            } else {
                colorSizeLayout.setVisibility(View.VISIBLE);
                // Both names are joined with a space, so a color with no size leaves a trailing
                // space.
                String lcColorSize = lcColorName + " " + lcSizeName;
                colorSize_TextView.setText(lcColorSize);
                colorSize_Label.setText(lcColorSizeLabelValue);
            }
        } else {
            skuLayout.setVisibility(View.GONE);
            colorSizeLayout.setVisibility(View.GONE);
            lcSKU = "";
        }

        // AbregU
        if ( lcUnite == null ) lcUnite = "U";
        qty_Label.setText(lcUnite + " :");

        // Colisage
        if (lcUnite_Coli == null) lcUnite_Coli = "";
        // A null package size counts as 0; with no package unit or a 0 package size, the carton
        // input and its label are hidden.
        if (lnColisage == null) lnColisage = 0;
        if ( (lcUnite_Coli.isEmpty()) || (lnColisage == 0) ) {
            crt_Layout.setVisibility(View.GONE);
            crt_Label.setVisibility(View.GONE);
        } else {
            // Integer division drops the remainder: 30 units with a package of 12 give 2 cartons,
            // and 0 cartons is shown as an empty field.
            if (lnColisage != 0) lnNbr_Colis = lnQte / lnColisage;
            else                 lnNbr_Colis = 0;
            if (lnNbr_Colis == 0) lcNbr_Colis = "";
            else                  lcNbr_Colis = String.valueOf(lnNbr_Colis);
            crt_EditText.setText(lcNbr_Colis);
            crt_Layout.setVisibility(View.VISIBLE);
            // The label joins the package unit and its size, for example "Carton de 12 :".
            String ctrLabelValue = lcUnite_Coli + " de " + lnColisage;
            crt_Label.setText(ctrLabelValue + " :");
            crt_Label.setVisibility(View.VISIBLE);
        }

        // Item Name
        if ( lcItemName == null ) lcItemName = "Item not found !";
        itemName_TextView.setText(lcItemName);

        // Prix total TTC
        String lcTTCValue = util.M2A(lnPU_TTC) + " " + util.Setup_Currency;
        lcTotal_TTC = util.M2A(lnQte * lnPU_TTC) + " " + util.Setup_Currency;
        unitPrice_TextView.setText(lcTTCValue);
        totalPrice_TextView.setText(lcTotal_TTC);

        // alerte
        if (is_ExistItem)
            alertLayout.setVisibility(View.VISIBLE);
        else
            alertLayout.setVisibility(View.GONE);

        // Validation
        if (lnQte != 0) {
            if (is_ExistItem) {
                AddReplaceLayout.setVisibility(View.VISIBLE);
                OkCmd.setVisibility(View.GONE);
            } else {
                AddReplaceLayout.setVisibility(View.GONE);
                OkCmd.setVisibility(View.VISIBLE);
            }
        } else {
            OkCmd.setVisibility(View.GONE);
            AddReplaceLayout.setVisibility(View.GONE);
        }

    }

    /**
     * onResume always runs before onPause, so cameraSource is already built here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cameraSource.release();
    }

    /**
     * A new detector and camera source are built on each resume, replacing the ones released in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initialiseDetectorsAndSources(surfaceView);
    }

    /**
     * Frees the tone generator created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        toneGenerator.release();
    }

    // -----------------------

    public void show_Input_Barcode( boolean llShow ) {
        // true shows the scan area and hides the data form; false does the opposite.
        if (llShow) {
            scanInputLinearLayout.setVisibility(View.VISIBLE);
            dataInputLinearLayout.setVisibility(View.GONE);
        } else {
            scanInputLinearLayout.setVisibility(View.GONE);
            dataInputLinearLayout.setVisibility(View.VISIBLE);
        }
    }


    // ---------------------------------- Scan barcode -------------------------------------


    private void initialiseDetectorsAndSources(SurfaceView surfaceView) {

        // Detects every barcode format from a 1920x1080 autofocus preview. The camera starts once
        // the preview surface exists and camera permission is granted; otherwise permission is
        // requested with REQUEST_CAMERA_PERMISSION.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    if (ActivityCompat.checkSelfPermission(modi_pva_Activity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(modi_pva_Activity.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stops the preview when the surface goes away; the source itself is released in
                // onPause.
                cameraSource.stop();
            }
        });

        // Detections arrive on the detector's thread, so the results are posted to the UI thread
        // through barcode_TextView before any view is touched.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    barcode_TextView.post(new Runnable() {
                        public void run() {

                            // A barcode holding an email shows the address and beeps, but no
                            // lookup is started.
                            if (barcodes.valueAt(0).email != null) {
                                barcode_TextView.removeCallbacks(null);
                                barcodeData = barcodes.valueAt(0).email.address;
                                barcode_TextView.setText(barcodeData);
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                            } else {
                                // A code kept in view is detected on every frame: a repeat of the last one is dropped.
                                if (barcodeData != null && barcodeData.equals(barcodes.valueAt(0).displayValue)) return;
                                // A new code is stored, shown, announced with a beep and looked
                                // up.
                                barcodeData = barcodes.valueAt(0).displayValue;
                                barcode_TextView.setText(barcodeData);
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                                DisplayBarcode(barcodeData);
                            }
                        }
                    });
                }
            }
        });
    }

// ----------------------------------------  DisplayBarcode -----------------------------------------------------
    /* @param lcReference : "CAB" or "reference"
    */
    public void DisplayBarcode(String lcReference) {
        // Null or empty input is ignored, so an empty scan or search changes nothing.
        if ((lcReference == null) || (lcReference.isEmpty())) return;

        // Each call uses its own one-thread executor; shutdown after submitting lets the task
        // finish and then frees the thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            // These belong to this lookup alone and shadow the activity's fields of the same name.
            boolean llOk = false;
            String lcResponse = "";

            JSONArray jsonArray = null;

            @Override
            public void run() {
                // PreExecute
                context.runOnUiThread(() -> {
                    waitImageView.setVisibility(View.VISIBLE);
                    waitTextView.setVisibility(View.VISIBLE);
                    waitTextView.setText(R.string.pleaseWait);
                    waitTextView.setTextColor(Color.rgb(0, 128, 64));
                });

                // DoBackground
                // Mode déconnecté
                if (!util.is_DbConnected) {
                    lcRef = lcReference;
                    context.runOnUiThread(() -> ref_TextView.setText(lcRef));
                    llOk = true;
                }

                // Mode connecté
                else {
                    // Creation url http
                    lcUrl = util.Setup_wsAddress + "/api.php?" +
                            "db=" + util.Setup_CryptedDbName +
                            "&GetItem=" + Uri.encode(lcReference);

                    try {
                        URL url = new URL(lcUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();

                        // Reads the whole response line by line, keeping the line breaks, then
                        // trims it before parsing.
                        StringBuilder stringBuilder = new StringBuilder();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String string_Json;
                        while ((string_Json = bufferedReader.readLine()) != null) {
                            string_Json += '\n';
                            stringBuilder.append(string_Json);
                        }
                        bufferedReader.close();
                        con.disconnect();

                        String lcResult = stringBuilder.toString().trim();

                        // The reply must be a JSON array; any "Error" text in its first object
                        // marks a failure, otherwise that object is the item record.
                        jsonArray = new JSONArray(lcResult);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        // Erreur
                        if (jsonObject.toString().contains("Error")) {
                            lcResponse = jsonObject.toString();
                        }
                        // Ok
                        else {
                            // Fill variable
                            lcRef = jsonObject.getString("Ref");
                            lcCAB = jsonObject.getString("CAB");
                            lcSKU = jsonObject.getString("SKU");
                            // The item name comes from the "Nom" key.
                            lcItemName = jsonObject.getString("Nom"); // Nom au lieu de ItemName
                            lnPrix_Four = jsonObject.getDouble("Prix_Four");
                            lnPU_TTC = jsonObject.getDouble("Prix_TTC");
                            lnId_Color = jsonObject.getInt("Id_Color");
                            lcColorName = jsonObject.getString("ColorName");
                            lnId_Size = jsonObject.getInt("Id_Size");
                            lcSizeName = jsonObject.getString("SizeName");
                            lcUnite = jsonObject.getString("Unite");
                            lnColisage = jsonObject.getInt("Colisage");
                            lcUnite_Coli = jsonObject.getString("Unite_Coli");

                            // A newly found item starts with quantity 0, so no save button appears
                            // until one is entered.
                            lnQte = 0;
                            llOk = true;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        // Any URL, network or JSON failure keeps only the exception message for
                        // display.
                        lcResponse = e.getMessage();

                    } catch (IOException e) {
                        e.printStackTrace();
                        lcResponse = e.getMessage();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        lcResponse = e.getMessage();                    }
                }

                // PostExecute
                context.runOnUiThread(() -> {
                    show_Input_Barcode(false);

                    // On failure the typed code is kept as the reference, and the message is shown
                    // in red, logged and toasted; an empty message is replaced by a generic text.
                    if ((!llOk) || (lcResponse.contains("Error"))) {
                        lcRef = lcReference;
                        if (lcResponse.isEmpty()) lcResponse = getString(R.string.unableToReadData);
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                        waitImageView.setVisibility(View.GONE);
                        oSQL.Add_Log_Error("modi_pva_Activity.DisplayBarcode()", lcResponse);

                        Toast.makeText(modi_pva_Activity.this, lcResponse, Toast.LENGTH_LONG).show();
                    }

                    // Ok
                    else {
                        // CAS OU LA REFERENCE EST DANS LE CODE BARRE
                        if (lcRef == null) lcRef = lcReference;

                        // Vider les controles
                        Bundle extras = getIntent().getExtras();
                        lnId = extras.getInt("Id"); // tete du document
                        lcQte = "";
                        lcNbr_Colis = "";
                        qty_EditText.setText(lcQte);
                        crt_EditText.setText(lcNbr_Colis);

                        // The web check runs in the background and calls calcForm itself. The
                        // local check counts lines in this document with the same reference, color
                        // and size.
                        if(isWeb){
                            is_WebExistItem(lnId, lcRef);
                        }
                        else{
                            Integer lnNbr = oSQL.CountRec("pva_op", "Ref = " + util.C2C(lcRef) +
                                    " AND Id_Color = " + lnId_Color +
                                    " AND Id_Size = " + lnId_Size +
                                    " AND Id = " + lnId
                            );
                            // A null count is treated as no existing line.
                            if (lnNbr == null) lnNbr = 0;
                            is_ExistItem = (lnNbr != 0);

                            // Affichage données
                            calcForm(is_ExistItem);
                            qty_EditText.requestFocus();
                        }


                        // image
                        if (util.Setup_ImageDownload==true) {
                            importImage(context, modi_pva_Activity.this, lcRef);
                        } else {
                            waitTextView.setVisibility(View.GONE);
                            waitImageView.setVisibility(View.GONE);
                        }
                    }

                });
            }
        });
        service.shutdown();
    }


    /**
     * Sends the current line to the web service's SavePvaOp call in the background and closes the
     * screen when the reply's Response is "Done". The isAdd and isReplace flags are sent as "true"
     * or "false".
     */
    private void saveWebPvaOp( int lnId, int lnId_op, boolean isAdd, boolean isReplace){

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            boolean llOk = false;
            JSONArray jsonArray = null;

            @Override
            public void run() {
                // PreExecute - Avant l'exécution asynchrone : Afficher un spinner
                context.runOnUiThread(() -> {
                    waitTextView.setText(R.string.pleaseWait);
                    waitTextView.setTextColor(Color.rgb(0, 128, 64));
                    waitTextView.setVisibility(View.VISIBLE);
                    waitImageView.setVisibility(View.VISIBLE);
                });

                // Cleared before the request so an earlier message is not shown for this call.
                lcResponse = "";

                // Creation url http
                lcUrl = util.Setup_wsAddress.concat("/api.php?SavePvaOp")
                        .concat("&Id=").concat(String.valueOf(lnId))
                        .concat("&Id_Op=").concat(String.valueOf(lnId_op))
                        .concat("&Ref=").concat(Uri.encode(lcRef))
                        .concat("&CAB=").concat(Uri.encode(lcCAB))
                        .concat("&SKU=").concat(Uri.encode(lcSKU))
                        .concat("&Id_Color=").concat(String.valueOf(lnId_Color))
                        .concat("&Id_Size=").concat(String.valueOf(lnId_Size))
                        .concat("&Qte=").concat(String.valueOf(lnQte))
                        .concat("&Nbr_Colis=").concat(String.valueOf(lnNbr_Colis))
                        .concat("&isAdd=").concat((isAdd ? "true" : "false"))
                        .concat("&isReplace=").concat((isReplace ? "true" : "false"))
                        .concat("&db=").concat(util.Setup_CryptedDbName);

                // Prints the full request URL to standard output.
                System.out.println(">>>>> lcUrl : " + lcUrl);
                try {
                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += '\n';
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();
                    con.disconnect();

                    String lcResult = stringBuilder.toString().trim();

                    // The reply's first array element must hold a "Response" key; only the exact
                    // text "Done" counts as success.
                    jsonArray = new JSONArray(lcResult);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    lcResponse = jsonObject.getString("Response");
                    llOk = true;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                }

                // PostExecute - Après l'exécution asynchrone
                context.runOnUiThread(() -> {
                    // Success closes the screen; anything else shows, toasts and logs the message
                    // and leaves the form open for another try.
                    if (llOk && lcResponse.equals("Done")) {
                        Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        if (lcResponse.isEmpty()) {
                            lcResponse = getString(R.string.unableToUpdateRecord);
                        }
                        Toast.makeText(context, lcResponse, Toast.LENGTH_SHORT).show();
                        oSQL.Add_Log_Error("modi_pva_Activity.saveWebPvaOp()", lcResponse);
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                    }
                    // The wait image is hidden in both cases.
                    waitImageView.setVisibility(View.GONE);
                });

            }
        });
        service.shutdown();
    }

    /**
     * Asks the web service's GetReccount call how many p41_pva_op rows match document lnId and
     * reference lcRef, then sets is_ExistItem and redraws the form. This condition does not
     * include color or size.
     */
    private void is_WebExistItem( int lnId, String lcRef){

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            boolean llOk = false;
            JSONArray jsonArray = null;

            @Override
            public void run() {
                // PreExecute - Avant l'exécution asynchrone : Afficher un spinner
                context.runOnUiThread(() -> {
                    waitTextView.setText(R.string.pleaseWait);
                    waitTextView.setTextColor(Color.rgb(0, 128, 64));
                    waitTextView.setVisibility(View.VISIBLE);
                    waitImageView.setVisibility(View.VISIBLE);
                });

                lcResponse = "";

                // Creation url http
                String lcCond =  "Id=" + lnId + " AND Ref=" + util.C2C(lcRef);
                lcUrl = util.Setup_wsAddress.concat("/api.php?GetReccount")
                        .concat("&Table=p41_pva_op")
                        .concat("&Cond=").concat(Uri.encode(lcCond))
                        .concat("&db=").concat(util.Setup_CryptedDbName);

                System.out.println(">>>>> lcUrl : " + lcUrl);
                try {
                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += '\n';
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();
                    con.disconnect();

                    String lcResult = stringBuilder.toString().trim();

                    jsonArray = new JSONArray(lcResult);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // A reply with "Nbr" carries the count; any other reply carries a message
                    // under "Response".
                    if (jsonObject.toString().contains("Nbr")){
                        lcResponse = jsonObject.getString("Nbr");
                        llOk = true;
                    }else{
                        lcResponse = jsonObject.getString("Response");
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                }

                // PostExecute - Après l'exécution asynchrone
                context.runOnUiThread(() -> {
                    // The count text is parsed as an integer: "2" means the line exists and "0"
                    // means it does not. The form is then redrawn with that result.
                    if (llOk && !lcResponse.contains("Error")) {
                        waitTextView.setVisibility(View.GONE);
                        Integer lnNbr = Integer.valueOf(lcResponse);
                        if(lnNbr == null) lnNbr = 0;
                        is_ExistItem = (lnNbr != 0);
                        // Affichage données
                        calcForm(is_ExistItem);
                        qty_EditText.requestFocus();

                    } else {
                        if (lcResponse.isEmpty()) {
                            lcResponse = getString(R.string.unableToUpdateRecord);
                        }
                        Toast.makeText(context, lcResponse, Toast.LENGTH_SHORT).show();
                        oSQL.Add_Log_Error("modi_pva_Activity.saveWebPvaOp()", lcResponse);
                        // The failure message stays in red in the wait text and the form is not
                        // redrawn.
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                    }
                    waitImageView.setVisibility(View.GONE);
                });

            }
        });
        service.shutdown();
    }


    // -----------------------------------------------
    private void old_importImage( Context context, String lcRef, ImageView imageView,  LinearLayout imageLayout ) {

        // Fetches the picture on the calling thread, passing 200 and 150 to util.getBitmapFromURL,
        // and shows the image area only when a bitmap comes back.
        Bitmap myBitmap = util.getBitmapFromURL(lcRef, 200, 150);

        if (myBitmap != null ) {
            imageView.setImageBitmap(myBitmap);
            imageLayout.setVisibility(View.VISIBLE);
        } else {
            imageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the item picture in the background, then shows it in the image area or shows a red
     * error in the wait text.
     */
    private void importImage(Context context, Activity activity, String lcRef) {

        // Cette méthode importe une image depuis une URL
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            // Fields of this task; the view fields shadow the activity's fields of the same names
            // and are looked up through the activity on the UI thread.
            boolean llOk = false;
            String lcResponse;
            Bitmap myBitmap;
            LinearLayout waitLinearLayout;
            TextView waitTextView;
            ImageView imageView;
            LinearLayout imageLayout;

            @Override
            public void run() {
                // PreExecute - Avant l'exécution asynchrone : Afficher un spinner
                ((Activity)context).runOnUiThread(() -> {
                    // Switches the wait text to the download message before fetching.
                    waitTextView = activity.findViewById(R.id.waitTextView);
                    waitTextView.setText(getString(R.string.downoadPicture));
                });

                lcResponse = "";

                try {
                    // A null bitmap returned without an exception still counts as a failure below.
                    myBitmap = util.getBitmapFromURL(lcRef, 200, 150);
                    llOk = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    // A null exception message becomes "", so the generic download error replaces
                    // it below.
                    lcResponse = e.getMessage() == null ? "" : e.getMessage();
                }

                // PostExecute - Après l'exécution asynchrone
                ((Activity)context).runOnUiThread(() -> {
                    waitLinearLayout = activity.findViewById(R.id.waitLinearLayout);
                    waitTextView = activity.findViewById(R.id.waitTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);
                    imageLayout = activity.findViewById(R.id.imageLayout);
                    imageView = activity.findViewById(R.id.imageView);

                    // Success shows the image and hides the wait text; failure hides the image
                    // area, shows the message in red and logs it.
                    if (llOk && myBitmap != null) {
                        imageView.setImageBitmap(myBitmap);
                        imageLayout.setVisibility(View.VISIBLE);
                        waitTextView.setVisibility(View.GONE);
                    } else {
                        imageLayout.setVisibility(View.GONE);
                        if (lcResponse.isEmpty()) lcResponse = getString(R.string.unableToDownloadImage);
                        waitImageView.setVisibility(View.GONE);
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                        oSQL.Add_Log_Error("ScanArticleActivity.importImage()", lcResponse);
                    }
                    // The wait image is hidden in both cases.
                    waitImageView.setVisibility(View.GONE);
                });
            }
        });
        // The thread ends once the download task finishes.
        service.shutdown();
    }


}
