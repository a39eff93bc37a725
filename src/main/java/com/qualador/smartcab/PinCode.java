/*
 * Gate in front of the configurationLocale screen. The OkCmd click handler reads the stored
 * PinCode setup value, passes it through util.Decrypt, and compares it with the typed text as an
 * exact, case-sensitive string match. On a match it opens configurationLocale and closes this
 * screen; otherwise it shows a toast and stays. The delete label clears the field, Enter on a
 * key-down presses OkCmd, and CancelCmd simply finishes.
 */
package com.qualador.smartcab;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PinCode extends AppCompatActivity {
    EditText pinText;
    Button OkCmd,CancelCmd;
    TextView delete_TextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincode);

        pinText = findViewById(R.id.pinText);
        OkCmd = findViewById(R.id.OkCmd);
       CancelCmd = findViewById(R.id.CancelCmd);
        delete_TextView = findViewById(R.id.delete_TextView);


        delete_TextView.setOnClickListener(view -> {
            pinText.setText("");
            // The click is only performed on the field itself, so the user can type again straight
            // after clearing it.
            pinText.performClick();   // on remet le curseur dans la zone
        });

        // Returning false lets the field process the Enter key as well, after the OK press has
        // been triggered.
        pinText.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                OkCmd.performClick();
            }
            return false;
        });


        //------------------------------------------------------------------------------------------------------------------
        //
        // OkCmd_Click
        //
        //------------------------------------------------------------------------------------------------------------------
        OkCmd.setOnClickListener(view -> {
            MySQL oSQL = new MySQL(PinCode.this);

            // The PIN is read from setup on every press, so a new value saved with PutSetup takes
            // effect on the next try without reopening the screen.
            String DecryptPinCode = util.Decrypt(oSQL.GetSetup("PinCode"));
            String CurrentPinCode = pinText.getText().toString();

            // equals compares the whole text exactly, so surrounding spaces in the typed PIN make
            // the match fail.
            if (CurrentPinCode.equals(DecryptPinCode)) {
                Intent intent = new Intent(PinCode.this, configurationLocale.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so leaving
                // configurationLocale does not return to the PIN prompt.
                finish();
            } else {
                Toast.makeText(PinCode.this, getString(R.string.Incorrect_PIN_code), Toast.LENGTH_SHORT).show();
            }

        });


        //------------------------------------------------------------------------------------------------------------------
        //
        // CancelCmd_Click
        //
        //------------------------------------------------------------------------------------------------------------------
        CancelCmd.setOnClickListener(view -> finish());




    } // onCreate
}
