/*
 * Shows the locally stored setup values in an edit screen, lets the user change them, and writes
 * them back through a MySQL helper. onCreate reads each key with GetSetup to fill the widgets,
 * then installs three button handlers that share that same helper. OK checks the required fields
 * and saves every key with PutSetup, and on full success it reloads the setup through
 * util.loadLocalSetup and closes. Reset asks for confirmation and then recreates the local tables.
 * Cancel closes without writing anything.
 */
package com.qualador.smartcab;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Every widget field below is bound by findViewById in onCreate, so the fields are only usable
 * after setContentView has run there.
 */
public class configurationLocale extends AppCompatActivity {

    EditText pinEditText;
    EditText terminalEditText;

    SwitchCompat activateStockSwitch;
    SwitchCompat detailDepotSwitch;
    SwitchCompat imageSwitch;
    SwitchCompat activateLogSwitch;

    RadioGroup protocolRadioGroup;
    RadioGroup barcodeScannerRadioGroup;
    RadioGroup protocolImageRadioGroup;

    RadioButton httpRadioButton;
    RadioButton httpsRadioButton;
    RadioButton scannerRadioButton;
    RadioButton cameraRadioButton;
    RadioButton httpImageRadioButton;
    RadioButton httpsImageRadioButton;

    EditText addressEditText;
    EditText addressImageEditText;
    EditText dbNameEditText;
    EditText keyWordEditText;
    EditText symboleEditText;
    EditText decimalEditText;

    Button    resetCmd;
    Button    okCmd;
    Button    cancelCmd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_locale);

        // Declared final so the anonymous click listeners below can capture it, and both the reset
        // and the OK handlers use this one instance.
        final MySQL oSQL = new MySQL(this);

        pinEditText       = findViewById(R.id.pinEditText);
        terminalEditText  = findViewById(R.id.terminalEditText);
        activateStockSwitch = findViewById(R.id.activateStockSwitch);
        detailDepotSwitch   = findViewById(R.id.detailDepotSwitch);
        imageSwitch         = findViewById(R.id.imageSwitch);
        activateLogSwitch = findViewById(R.id.activateLogSwitch);

        // The PIN is stored in its util.Crypt form (see the OK handler), so it is passed through
        // util.Decrypt here to show the readable value; the keyword field gets the same treatment.
        pinEditText.setText(util.Decrypt(oSQL.GetSetup("PinCode")));
        terminalEditText.setText(oSQL.GetSetup("Terminal"));
        // A switch is turned on only when the stored value is exactly "Yes". Any other value,
        // including an empty one, leaves it off, and saving writes back either "Yes" or "No".
        activateStockSwitch.setChecked(oSQL.GetSetup("ActivateStock").equals("Yes"));
        detailDepotSwitch.setChecked(oSQL.GetSetup("DetailDepot").equals("Yes"));
        imageSwitch.setChecked(oSQL.GetSetup("ImageDownload").equals("Yes"));
        activateLogSwitch.setChecked(oSQL.GetSetup("ActivateLog").equals("Yes"));

        protocolRadioGroup = findViewById(R.id.protocolRadioGroup);
        httpRadioButton    = findViewById(R.id.httpRadioButton);
        httpsRadioButton   = findViewById(R.id.httpsRadioButton);
        addressEditText     = findViewById(R.id.addressEditText);
        dbNameEditText      = findViewById(R.id.dbNameEditText);
        keyWordEditText     = findViewById(R.id.keyWordEditText);

        if (oSQL.GetSetup("Protocol").equals("https://"))
            httpsRadioButton.setChecked(true);
        else
            httpRadioButton.setChecked(true);

        String lcCurrentAddress = oSQL.GetSetup("Address");
        // When no address is stored, a built-in default is shown in the field. It is written to
        // the setup only if the user presses OK.
        if (lcCurrentAddress.isEmpty()) {
            lcCurrentAddress = "webapp.vendor.example/SmartCAB";

            Log.i("configurationLocale()", ">>>>> onCreate() : default address : " + lcCurrentAddress);
        }

        addressEditText.setText(lcCurrentAddress);
        dbNameEditText.setText (oSQL.GetSetup("dbName"));
        keyWordEditText.setText(util.Decrypt(oSQL.GetSetup("KeyWord")));

        symboleEditText     = findViewById(R.id.symboleEditText);
        decimalEditText     = findViewById(R.id.decimalEditText);
        symboleEditText.setText(oSQL.GetSetup("Symbole"));
        decimalEditText.setText(oSQL.GetSetup("Decimal"));

        barcodeScannerRadioGroup = findViewById(R.id.barcodeScannerRadioGroup);
        scannerRadioButton       = findViewById(R.id.scannerRadioButton);
        cameraRadioButton        = findViewById(R.id.cameraRadioButton);

        // The stored value must be exactly "2D Scanner" to select the hardware scanner, and every
        // other value selects the camera. On save the value is written as "2D Scanner" or
        // "Camera".
        if (oSQL.GetSetup("ScannerType").equals("2D Scanner"))
            scannerRadioButton.setChecked(true);
        else
            cameraRadioButton.setChecked(true);

        protocolImageRadioGroup = findViewById(R.id.protocolImageRadioGroup);
        httpImageRadioButton    = findViewById(R.id.httpImageRadioButton);
        httpsImageRadioButton   = findViewById(R.id.httpsImageRadioButton);
        addressImageEditText    = findViewById(R.id.addressImageEditText);

        if (oSQL.GetSetup("ImageProtocol").equals("https://"))
            httpsImageRadioButton.setChecked(true);
        else
            httpImageRadioButton.setChecked(true);

        // Unlike the main address, the image address gets no default, so an unset key leaves this
        // field empty.
        addressImageEditText.setText (oSQL.GetSetup("ImageAddress"));

        okCmd     = findViewById(R.id.okCmd);
        cancelCmd = findViewById(R.id.cancelCmd);
        resetCmd  = findViewById(R.id.resetCmd);


        // Asks for confirmation, then recreates every local table
        resetCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation dialog is built here, and nothing is erased unless the user
                // picks Yes.
                AlertDialog.Builder builder = new AlertDialog.Builder(configurationLocale.this);

                // With setCancelable(false), the back key or a tap outside cannot dismiss the
                // dialog, so the user has to answer Yes or No.
                builder.setMessage("Are you sur that you want to reset to factory default (All data will be erased) ?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Tables are recreated in this order, stopping at the first one
                                // for which DropCreateTable returns false. Any tables after that
                                // one are left as they are, and the activity stays open with no
                                // message.
                                if (!oSQL.DropCreateTable("setup"))
                                    return;

                                if (!oSQL.DropCreateTable("user"))
                                    return;

                                if (!oSQL.DropCreateTable("depots"))
                                    return;

                                if (!oSQL.DropCreateTable("pva"))
                                    return;

                                if (!oSQL.DropCreateTable("pva_op"))
                                    return;

                                // This point is reached only when all five tables were recreated.
                                // The activity then closes, and it does not call
                                // util.loadLocalSetup.
                                Toast.makeText(configurationLocale.this, "Default factory reset done", Toast.LENGTH_LONG).show();

                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Picking No only prints a line to standard output, and no table
                                // is touched.
                                System.out.println("Exportation annuler");
                            }
                        });
                AlertDialog alert = builder.create();
                // The title is set on the built dialog rather than on the builder, just before it
                // is shown.
                alert.setTitle("Warning question ?");
                alert.show();
            }
        });


        okCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracks whether every PutSetup call below succeeded. It starts true and is
                // cleared by the first write that fails.
                boolean llOk = true;

                // The checks run in screen order, and the first empty field shows its message and
                // returns before anything is saved. The PIN, keyword and currency symbol are
                // checked as typed, while the address and database name are trimmed first.
                if (pinEditText.getText().toString().equals("")) {
                    Toast.makeText(configurationLocale.this, getString(R.string.MissingPINcode), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (terminalEditText.getText().toString().equals("")) {
                    Toast.makeText(configurationLocale.this, getString(R.string.MissingTerminalNumber), Toast.LENGTH_SHORT).show();
                    return;
                }

                String lcAddress = addressEditText.getText().toString().trim();

                if (lcAddress.equals("")) {
                    Toast.makeText(configurationLocale.this, getString(R.string.MissingWebServiceAddress), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (lcAddress.toLowerCase().startsWith("http")) {
                    Toast.makeText(configurationLocale.this, getString(R.string.RemovePrefixHttpFormAddress), Toast.LENGTH_SHORT).show();
                    return;
                }

                String lcdbName  = dbNameEditText.getText().toString().trim();
                if (lcdbName.equals("")) {
                    Toast.makeText(configurationLocale.this, getString(R.string.missingDbName), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (keyWordEditText.getText().toString().equals("")) {
                    Toast.makeText(configurationLocale.this, getString(R.string.MissingWebServiceKeyword), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (symboleEditText.getText().toString().equals("")) {
                    Toast.makeText(configurationLocale.this, getString(R.string.MissingCurrencySymbole), Toast.LENGTH_SHORT).show();
                    return;
                }


                // The PIN and keyword are stored only in their util.Crypt form, and onCreate
                // reverses this with util.Decrypt.
                String lcCryptedPin     = util.Crypt(pinEditText.getText().toString());
                String lcCryptedKeyWord = util.Crypt(keyWordEditText.getText().toString());

                // Every key is written even after an earlier write fails, because each failure
                // only clears llOk. Nothing is undone, so a partial failure leaves some keys
                // updated and others as they were. The decimal and image-address fields are saved
                // without being checked.
                if (!oSQL.PutSetup("PinCode",          lcCryptedPin))       llOk = false;
                if (!oSQL.PutSetup("Terminal",         terminalEditText.getText().toString().trim())) llOk = false;
                if (!oSQL.PutSetup("ActivateStock",    ((activateStockSwitch.isChecked())?"Yes":"No"))) llOk = false;
                if (!oSQL.PutSetup("DetailDepot",      ((detailDepotSwitch.isChecked())?"Yes":"No")))   llOk = false;
                if (!oSQL.PutSetup("ImageDownload",    ((imageSwitch.isChecked())?"Yes":"No")))         llOk = false;
                if (!oSQL.PutSetup("ActivateLog",      ((activateLogSwitch.isChecked())?"Yes":"No")))   llOk = false;
                if (!oSQL.PutSetup("Address",          addressEditText.getText().toString().trim())) llOk = false;
                if (!oSQL.PutSetup("dbName",           dbNameEditText.getText().toString().trim()))  llOk = false;
                if (!oSQL.PutSetup("KeyWord",          lcCryptedKeyWord)) llOk = false;
                if (!oSQL.PutSetup("Protocol",         ((httpsRadioButton.isChecked())?"https://":"http://"))) llOk = false;
                if (!oSQL.PutSetup("Symbole",          symboleEditText.getText().toString())) llOk = false;
                if (!oSQL.PutSetup("Decimal",          decimalEditText.getText().toString())) llOk = false;
                if (!oSQL.PutSetup("ScannerType",      ((scannerRadioButton.isChecked())?"2D Scanner":"Camera"))) llOk = false;
                if (!oSQL.PutSetup("ImageAddress",     addressImageEditText.getText().toString().trim())) llOk = false;
                if (!oSQL.PutSetup("ImageProtocol",    ((httpsImageRadioButton.isChecked())?"https://":"http://"))) llOk = false;


                // Only when all writes succeeded is the in-memory setup reloaded and the screen
                // closed. Otherwise a failure message is shown and the activity stays open with
                // the user's input still in place.
                if (llOk) {
                    util.loadLocalSetup(configurationLocale.this);

                    Toast.makeText(configurationLocale.this, getString(R.string.Done), Toast.LENGTH_SHORT).show();

                    finish();
                }
                else
                    Toast.makeText(configurationLocale.this, getString(R.string.Failed), Toast.LENGTH_SHORT).show();
            }
        });


        // Closes without calling PutSetup, so any edits on screen are dropped and the stored setup
        // stays unchanged.
        cancelCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
