/*
 * Login screen that signs a user in from the code typed in pinText. OkCmd_Click counts user rows
 * whose Carte equals that text; on a match it greets the user by Nom, stores their Login in
 * util.Setup_Login, opens MainMenu and finishes, and otherwise it shows an error toast. onCreate
 * clears util.Setup_Login, so no earlier login remains while this screen is shown.
 */
package com.qualador.smartcab;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Password extends AppCompatActivity {

    Button okCmd;
    EditText pinText;
    TextView Delete_textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        pinText = findViewById(R.id.pinText);
        okCmd = findViewById(R.id.OkCmd);
        Delete_textView = findViewById(R.id.Delete_textView);

        // Cleared on entry, so util.Setup_Login is only set again by a successful OkCmd_Click.
        util.Setup_Login = "";

        Delete_textView.setOnClickListener(view -> {
            pinText.setText("");
            pinText.performClick();   // on remet le curseur dans la zone
        });

        // Enter on a key-down in the code field acts as a press of OkCmd; returning false lets the
        // field still handle the key normally.
        pinText.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                okCmd.performClick();
            }
            return false;
        });

    }

    public void OkCmd_Click(View v) {
        MySQL oSQL = new MySQL(this);
        int lnNbr;
        pinText = findViewById(R.id.pinText);
        String lcCarte = pinText.getText().toString();

        // A count of 0 means no user has this code; only that value shows the error toast.
        lnNbr = oSQL.CountRec("user","Carte = "+util.C2C(lcCarte));

        if (lnNbr==0) {
            Toast.makeText(Password.this, getString(R.string.IncorrectPassword), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(Password.this, getString(R.string.Welcome)+" "+oSQL.GetValue("user","Nom", "Carte = "+util.C2C(lcCarte)), Toast.LENGTH_LONG).show();
            // Login is read with the same condition as the greeting above; if several users share
            // a code, each query returns the first row it finds.
            util.Setup_Login = oSQL.GetValue("user","Login", "Carte = "+util.C2C(lcCarte));

            System.out.println(">>>>> Password.Setup_Login : " + util.Setup_Login);

            Intent MainMenu_Intent = new Intent(Password.this, MainMenu.class);
            startActivity(MainMenu_Intent);
            finish();
        }
    }

    public void CancelCmd_Click(View v) {
        finish();
    }

}
