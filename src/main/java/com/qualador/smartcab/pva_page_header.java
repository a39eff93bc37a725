/*
 * Shows and saves the header of a document record: its date, company and one depot, or a source
 * and a destination depot when the document type is BT. onCreate reads the record's current values
 * from the intent extras, fills both spinners from the depots table and wires the buttons. The
 * spinner listeners write the chosen depot ids into util.Depot and util.Depot2, which the OK
 * handler then reads back. After validation the header goes to the local pva table through
 * saveLocal or to a web service through saveWeb, as the isWeb extra decides, and the activity
 * finishes once a save succeeds.
 */
package com.qualador.smartcab;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fields hold the views found in onCreate and the header values; lnDepot1 and lnDepot2 start as
 * the extras' depot ids and are replaced by the util globals when OK is pressed.
 */
public class pva_page_header extends AppCompatActivity {
    EditText date_EditText;
    EditText company_EditText;
    TextView company_TextView;
    Spinner depot1_Spinner;
    Spinner depot2_Spinner;
    TextView waitTextView;
    ImageView waitImageView;
    LinearLayout principalLinearLayout;
    TextView loginTextView;
    TextView depot1_TextView;
    TextView depot2_TextView;
    MySQL oSQL;
    Button OkCmd;
    Button CancelCmd;

    Bundle bundle;
    Cursor cursor;

    int id;
    int lnId;
    String lcDate;
    String lcSociete;
    String lcTitleCaption;
    int lnPosition;
    int lnDepot1;
    int lnDepot2;

    int lnTerminal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pva_page_header);

        // find the views
        waitTextView = findViewById(R.id.waitTextView);
        waitImageView = findViewById(R.id.waitImageView);
        principalLinearLayout = findViewById(R.id.principalLinearLayout);
        company_TextView = findViewById(R.id.company_TextView);
        OkCmd = findViewById(R.id.OkCmd);
        CancelCmd = findViewById(R.id.CancelCmd);

        loginTextView = findViewById(R.id.loginTextView);

        System.out.println(">>>>>> pva_page_header.Setup_Login : " + util.Setup_Login);
        oSQL = new MySQL(this);
        // The login shown is the Nom column of the user row whose Login matches util.Setup_Login,
        // quoted through util.C2C.
        loginTextView.setText(oSQL.GetValue("user", "Nom", "Login = " + util.C2C(util.Setup_Login)));

        waitImageView.setVisibility(View.GONE);
        waitTextView.setVisibility(View.GONE);

        // set the company label and the background color according to the document type
        String lcSocieteLabel = util.TypePiece.equals("FP") == true || util.TypePiece.equals("BC") == true || util.TypePiece.equals("BLC") == true ? getString(R.string.customer) : (util.TypePiece.equals("BCF") == true || util.TypePiece.equals("BE") == true ? getString(R.string.suppliers) : getString(R.string.wording));
        if (util.TypePiece.equals("FP") == true || util.TypePiece.equals("BC") == true || util.TypePiece.equals("BLC") == true) {
            principalLinearLayout.setBackgroundColor(Color.rgb(200, 230, 255)); // light blue for customer
        } else if (util.TypePiece.equals("BCF") == true || util.TypePiece.equals("BE") == true) {
            principalLinearLayout.setBackgroundColor(Color.rgb(255,230,200)); // light orange for suppliers
        } else {
            principalLinearLayout.setBackgroundColor(Color.rgb(245,245,245)); // light grey otherwise
        }
        lcSocieteLabel += " :";
        company_TextView.setText(lcSocieteLabel);

        // Every key below comes from the launching intent's extras; an Id of 0 means a new header,
        // which saveLocal inserts rather than updates.
        bundle = this.getIntent().getExtras();
        lnPosition = bundle.getInt("lnPosition");
        Boolean isWeb = bundle.getBoolean("isWeb");
        id = bundle.getInt("Id");
        lcDate = bundle.getString("Date");
        lcSociete = bundle.getString("Societe");
        lcTitleCaption = bundle.getString("TitleCaption");
        lnDepot1 = bundle.getInt("Depot1");
        lnDepot2 = bundle.getInt("Depot2");
        setTitle(lcTitleCaption);

        oSQL = new MySQL(this);

        // find the rest of the views
        date_EditText = findViewById(R.id.date_EditTextDate);
        company_TextView = findViewById(R.id.company_TextView);
        company_EditText = findViewById(R.id.company_EditText);
        depot1_TextView = findViewById(R.id.depot1_TextView);
        depot1_Spinner = findViewById(R.id.depot1_Spinner);
        depot2_TextView = findViewById(R.id.depot2_TextView);
        depot2_Spinner = findViewById(R.id.depot2_Spinner);

        // initialize the EditText views
        date_EditText.setText(lcDate);
        company_EditText.setText(lcSociete);
        // Only a BT document shows the second spinner, with the two labelled as source and
        // destination; every other type hides it and labels the first as a plain depot.
        if (util.TypePiece.equals("BT") == false) {
            depot2_TextView.setVisibility(View.GONE);
            depot2_Spinner.setVisibility(View.GONE);
            depot1_TextView.setText(R.string.depot);
        } else {
            depot1_TextView.setText(R.string.source_depot);
            depot2_TextView.setText(R.string.destination_depot);
        }

        // fill the depot spinners with the available depots
        ArrayList<String> tDepots = new ArrayList();
        // The highest depot id sizes the lookup arrays, because titles are stored by depot id;
        // Math.max keeps the size at least 2, so slot 0 always exists for "None".
        cursor = oSQL.Select("SELECT MAX(id) AS LastId FROM depots");
        cursor.moveToFirst();
        int lnMax = Math.max(1, cursor.getInt(0));
        cursor.close();

        // The two arrays use different indexes: tDepot_Id maps a spinner position to a depot id,
        // while tDepot_Titre maps a depot id to its title. With depots 3 "EST" and 1 "OUEST",
        // sorted by title, position 1 gives id 3, position 2 gives id 1, and tDepot_Titre[1] is
        // "OUEST".
        int tDepot_Id[] = new int[lnMax + 1];
        String tDepot_Titre[] = new String[lnMax + 1];
        cursor = oSQL.Select("SELECT id, UPPER(Titre) AS Depot FROM depots ORDER BY UPPER(Titre)");
        cursor.moveToFirst();
        tDepot_Id[0] = 0;
        tDepot_Titre[0] = "None";
        // Position 0 is "None" with id 0, which the OK handler treats as no depot chosen.
        tDepots.add(tDepot_Titre[0]); // no depot selected
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int i = 1;
            do {
                tDepot_Id[i] = cursor.getInt(0);
                tDepot_Titre[tDepot_Id[i]] = cursor.getString(1);
                tDepots.add(tDepot_Titre[tDepot_Id[i]]);
                i++;
            } while (cursor.moveToNext() == true);
        }
        cursor.close();

        // Both spinners share one adapter, so the same position means the same depot in each.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tDepots);
        depot1_Spinner.setAdapter(adapter);
        depot2_Spinner.setAdapter(adapter);

        // A depot id in the extras with no row, or above the highest id, leaves a null title.
        // getSpinnerIndex then finds no match and the spinner falls back to "None".
        depot1_Spinner.setSelection(getSpinnerIndex(depot1_Spinner, lnDepot1 <= lnMax ? tDepot_Titre[lnDepot1] : null));
        depot2_Spinner.setSelection(getSpinnerIndex(depot2_Spinner, lnDepot2 <= lnMax ? tDepot_Titre[lnDepot2] : null));

        // save data
        OkCmd.setOnClickListener(view -> {
            // The handler reads the edited text rather than the extras, and takes the depots from
            // util.Depot and util.Depot2 as set by the spinner listeners; the initial setSelection
            // calls also reach those listeners once the spinners are laid out, so untouched
            // spinners still supply the extras' depots.
            date_EditText = findViewById(R.id.date_EditTextDate);
            company_EditText = findViewById(R.id.company_EditText);

            lnId = bundle.getInt("Id");
            lcDate = date_EditText.getText().toString();
            lcSociete = company_EditText.getText().toString();
            lnDepot1 = util.Depot;
            lnDepot2  = util.Depot2;
            lnTerminal = util.Setup_Terminal;
            Date ldDate;
            // Checks run in a fixed order and stop at the first failure: empty date, a date CTOD
            // cannot turn into a Date, empty company, missing destination depot for BT, then
            // missing depot. A BT header with both depots at 0 therefore reports the destination
            // first.
            if (lcDate.isEmpty() == true) {
                Toast.makeText(this, "Missing date !", Toast.LENGTH_SHORT).show();
            } else {
                ldDate = util.CTOD(lcDate);
                if (ldDate == null) {
                    Toast.makeText(this, "Incorrect date !", Toast.LENGTH_SHORT).show();
                } else {
                    if (lcSociete.isEmpty() == true) {
                        Toast.makeText(this, "Missing company !", Toast.LENGTH_SHORT).show();
                    } else if (util.TypePiece.equals("BT") == true && util.Depot2 == 0) {
                        Toast.makeText(this, "Missing destination depot !", Toast.LENGTH_SHORT).show();
                    } else if (util.Depot == 0) {
                        if (util.TypePiece.equals("BT") == true) {
                            Toast.makeText(this, "Missing source depot !", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Missing depot !", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Only BT (a transfer) uses a second depot, so the global and the depot
                        // saved are cleared for every other type.
                        if (util.TypePiece.equals("BT") == false) {
                            util.Depot2 = lnDepot2 = 0;
                        }

                        // saveLocal finishes the activity itself on success, while saveWeb does so
                        // later from its background task.
                        if (isWeb == true) {
                            saveWeb(this, lnId, ldDate, lcSociete, lnDepot1, lnDepot2);
                        } else {
                            saveLocal(lnId, ldDate, lcSociete, lnDepot1, lnDepot2);
                        }
                    }
                }
            }
        });

        // cancel and exit
        CancelCmd = findViewById(R.id.CancelCmd);
        // Cancel closes without saving; util.Depot and util.Depot2 keep whatever the spinners last
        // set.
        CancelCmd.setOnClickListener(view -> {
            finish();
        });

        // listen to the select item
        depot1_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes tDepot_Id, so choosing "None" stores 0.
                util.Depot = tDepot_Id[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        depot2_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Same mapping for the second depot; for types other than BT this spinner is
                // hidden and the OK handler clears the value before saving.
                util.Depot2 = tDepot_Id[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    /**
     * Builds one SQL statement: Id 0 inserts a new pva row that also records login, document type
     * and terminal, while any other Id updates only the date, company and depots of that row. Text
     * goes through util.C2C and the date through D2C before being concatenated. A false result
     * from SqlCmd keeps the activity open with an add or update failure message.
     */
    private void saveLocal(int lnId, Date ldDate, String lcSociete, int lnDepot1, int lnDepot2) {
        String lcSQLCmd;
        MySQL oSQL = new MySQL(this);

        if (lnId == 0) {
            lcSQLCmd = "INSERT INTO pva (Date, Societe, Depot1, Depot2, Login, TypePiece, Terminal) VALUES (" + oSQL.D2C(ldDate) + ", " + util.C2C(lcSociete) + ", " + lnDepot1 + ", " + lnDepot2 + ", " + util.C2C(util.Setup_Login) + ", " + util.C2C(util.TypePiece) + ", " + util.Setup_Terminal + ")";
        } else {
            lcSQLCmd = "UPDATE pva SET Date = " + oSQL.D2C(ldDate) + ", Societe = " + util.C2C(lcSociete) + ", Depot1 = " + lnDepot1 + ", Depot2 = " + lnDepot2 + " WHERE Id = " + lnId;
        }

        if (oSQL.SqlCmd(lcSQLCmd) == false) {
            if (lnId == 0) {
                Toast.makeText(this, getString(R.string.failedToAddRecord), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.failedToUpdateRecord), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.done), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Returns the first position whose item text equals lcTitre, or 0, the "None" entry, when
     * nothing matches; a null title never matches, so it also yields 0.
     */
    private int getSpinnerIndex(Spinner spinner, String lcTitre) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(lcTitre) == true) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Runs the request on a single-thread executor so the network call stays off the UI thread,
     * and hands every view change back through runOnUiThread. The task's fields, not locals, carry
     * the response and the success flag because the lambdas assign them.
     */
    private void saveWeb(Context context, int lnId, Date ldDate, String lcSociete, int lnDepot1, int lnDepot2) {
        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {
            JSONArray jsonArray = null;
            String lcResponse;
            String lcUrl;
            boolean llOk = false;

            @Override
            public void run() {
                ((Activity) context).runOnUiThread(() -> {
                    // Both buttons stay hidden while the request runs, so a second save cannot
                    // start meanwhile.
                    OkCmd.setVisibility(View.GONE);
                    CancelCmd.setVisibility(View.GONE);

                    waitTextView.setVisibility(View.VISIBLE);
                    waitImageView.setVisibility(View.VISIBLE);
                });

                lcResponse = "";
                // The date from D2C has its single quotes removed and the company is
                // percent-encoded with Uri.encode so each fits in a query string; the numeric ids
                // go in as they are.
                lcUrl = util.Setup_wsAddress + "/api.php?savePvaHeader&db=" + util.Setup_CryptedDbName + "&Id=" + lnId + "&Date=" + oSQL.D2C(ldDate).replace("'", "") + "&Societe=" + Uri.encode(lcSociete) + "&Depot1=" + lnDepot1 + "&Depot2=" + lnDepot2;
                System.out.println(">>>>> lcUrl : " + lcUrl);
                try {
                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                    con.disconnect();

                    // The reply must be a JSON array whose first object holds a Response string;
                    // llOk is set only after that parse succeeds, so any exception caught below
                    // leaves it false.
                    String lcResult = stringBuilder.toString().trim();
                    jsonArray = new JSONArray(lcResult);
                    lcResponse = jsonArray.getJSONObject(0).getString("Response");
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

                ((Activity) context).runOnUiThread(() -> {
                    // Success needs both a parsed reply and the word "Done" in Response; any other
                    // text is shown as the error message.
                    if (llOk == true && lcResponse.contains("Done")) {
                        Toast.makeText(context, getString(R.string.done), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        OkCmd.setVisibility(View.VISIBLE);
                        CancelCmd.setVisibility(View.VISIBLE);

                        // The wait text stays visible on failure so it can carry the error in red,
                        // while the image is hidden.
                        waitTextView.setVisibility(View.VISIBLE);
                        waitImageView.setVisibility(View.GONE);

                        // An exception message can be null or empty, so a generic message replaces
                        // such a response before it is shown and logged.
                        if (lcResponse == null || lcResponse.isEmpty()) {
                            lcResponse = getString(R.string.unableToUpdateRecord);
                        }

                        // display error message along with the error details
                        Toast.makeText(context, lcResponse, Toast.LENGTH_SHORT).show();
                        oSQL.Add_Log_Error("pva_page_header.saveWeb()", lcResponse);

                        // display message in error message zone
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                    }
                });
            }
        });
        // shutdown lets the queued task run to its end and accepts no further work, so the
        // executor's thread ends after this single request.
        service.shutdown();
    }
}
