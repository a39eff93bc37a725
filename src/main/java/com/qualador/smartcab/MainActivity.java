/*
 * Start screen that, on each resume, rebuilds its layout, loads the local setup and checks the web
 * service link one second later, then routes the user by button. Entry goes to Password only when
 * PinCode, Address and KeyWord are set and the user table has rows; Setup goes through PinCode
 * when a pin is stored; the other buttons open the error log, export the database or end the
 * process.
 */
package com.qualador.smartcab;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class MainActivity extends AppCompatActivity {
    TextView companyNameTextView;
    TextView smartCABVersionTextView;
    TextView wsVersionTextView;
    ImageView waitImageView;
    Button OkCmd;
    Button SetupCmd;
    Button LogCmd;
    Button BackupCmd;
    Button CloseCmd;
    Ws ws;
    MySQL oSQL;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT > 8) {
            // permitAll turns off StrictMode's thread checks, so disk and network calls made on
            // the main thread are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the layout again on every resume replaces the previous views, so all fields and
        // listeners below are bound anew each time.
        setContentView(R.layout.activity_main);
        waitImageView = findViewById(R.id.waitImageView);
        companyNameTextView = findViewById(R.id.companyNameTextView);
        wsVersionTextView = findViewById(R.id.wsVersionTextView);
        smartCABVersionTextView = findViewById(R.id.smartCABVersionTextView);
        OkCmd = findViewById(R.id.OkCmd);
        SetupCmd = findViewById(R.id.SetupCmd);
        LogCmd = findViewById(R.id.LogCmd);
        BackupCmd = findViewById(R.id.BackupCmd);
        CloseCmd = findViewById(R.id.CloseCmd);
        oSQL = new MySQL(this);

        smartCABVersionTextView.setText("v" + util.Version);
        Glide.with(this).load(R.drawable.wait_icon).into(waitImageView);

        util.loadLocalSetup(this);
        if (util.Setup_Activate_Log) {
            LogCmd.setVisibility(View.VISIBLE);
        } else {
            LogCmd.setVisibility(View.GONE);
        }

        handler = new Handler();
        // The check runs 1 s after each resume with a new Ws, receiving this activity both as
        // context and as the second argument.
        handler.postDelayed(() -> {
            ws = new Ws();
            ws.is_WsConnected(this, this);
        }, 1000);

        LogCmd.setOnClickListener(v -> {
            Intent intent = new Intent(this, Error_Log_Activity.class);
            startActivity(intent);
        });

        OkCmd.setOnClickListener(v -> {
            // All three setup values must be non-empty before login; otherwise a toast asks for
            // configuration.
            if (oSQL.GetSetup("PinCode").isEmpty() || oSQL.GetSetup("Address").isEmpty() || oSQL.GetSetup("KeyWord").isEmpty()) {
                Toast.makeText(this, getString(R.string.Please_configure_app_before), Toast.LENGTH_SHORT).show();
                return;
            }
            // The condition "1" matches every row, so this asks whether the user table is empty.
            if (oSQL.CountRec("user", "1") == 0) {
                util.Alert(this, getResources().getString(R.string.emptyAccess), "MainActivity #1");
                return;
            }
            Intent intent = new Intent(this, Password.class);
            startActivity(intent);
        });

        CloseCmd.setOnClickListener(v -> {
            // Hides the controls and shows the goodbye toast; after 2 s System.exit ends the whole
            // process instead of finishing the activity.
            smartCABVersionTextView.setVisibility(View.GONE);
            wsVersionTextView.setVisibility(View.GONE);
            OkCmd.setVisibility(View.GONE);
            SetupCmd.setVisibility(View.GONE);
            LogCmd.setVisibility(View.GONE);
            BackupCmd.setVisibility(View.GONE);
            CloseCmd.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.GoodBye), Toast.LENGTH_SHORT).show();
            handler = new Handler();
            handler.postDelayed(() -> System.exit(0), 2000);
        });

        SetupCmd.setOnClickListener(v -> {
            // A stored pin code routes to the PinCode screen; with none, configurationLocale opens
            // directly.
            if (!oSQL.GetSetup("PinCode").equals("")) {
                Intent intent = new Intent(this, PinCode.class);
                startActivity(intent);
            } else {
                Intent configurationLocal_Intent = new Intent(this, configurationLocale.class);
                startActivity(configurationLocal_Intent);
            }
        });

        BackupCmd.setOnClickListener(view -> {
            util.exportDatabase(this);
        });
    }
}
