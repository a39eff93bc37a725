/*
 * Shows the current user's documents of the selected piece type as a list and lets the user add,
 * open, modify or delete them. On each resume it queries the local database into one ArrayList
 * that backs the adapter. When util.is_DbConnected is set, it then starts a background HTTP call
 * that parses a JSON array and appends those rows to the same list on the UI thread. Each row
 * keeps an IsWeb flag. The flag decides whether the row can be deleted and whether its header is
 * read from the local table or from the web API before the header screen opens. Shared static
 * settings in util (TypePiece, Setup_Login, service address and database name) drive both loads.
 */
package com.qualador.smartcab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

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
import org.json.JSONObject;

/**
 * Activity hosting the document list. All loading happens in onResume, so returning from the
 * header or detail screens rebuilds the list from scratch.
 */
public class pva_Activity extends AppCompatActivity {

    /**
     * Views looked up again on every resume, because onResume re-sets the content view.
     */
    TextView loginTextView, waitTextView;
    ImageView waitImageView;
    ListView listView;
    /**
     * Overwritten by every getView call with the position just drawn, so it holds the last row
     * rendered rather than a selected row.
     */
    int lnPosition;
    /**
     * Database helper, recreated in onResume, DeletePva and ModifyPva_Header instead of being kept
     * open.
     */
    MySQL oSQL;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pva);
        // Only logs the current login. Views and data are set up in onResume.
        System.out.println(">>>>>> pva_Activity.Setup_Login (onCreat): " + util.Setup_Login);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        super.onResume();
        // Setting the layout again gives a fresh view hierarchy on each resume, so the list, wait
        // views and button handlers below are always bound to new views.
        setContentView(R.layout.activity_pva);
        setTitle(util.PvaTitle);

        // Show user name into activity header
        // -------------------------------------------------------------
        oSQL = new MySQL(this);
        loginTextView = findViewById(R.id.loginTextView);
        // The header shows the Nom column of the user table for the row whose Login matches the
        // current login, passed through util.C2C before it is put into the condition.
        loginTextView.setText(oSQL.GetValue("user", "Nom", "Login = " + util.C2C(util.Setup_Login)));

        // Local SqLite data Loading
        // ---------------------------------------
        ArrayList<pva_Class> pva_ArrayList = new ArrayList<>();
        // Local rows are read synchronously before the adapter exists, so they are on screen
        // first; web rows are appended after them later.
        pva_LoadData(pva_Activity.this, pva_ArrayList);
        System.out.println(">>>>>> pva_Activity.Setup_Login (onResume): " + util.Setup_Login);
        // The adapter wraps this same list instance, so rows added to it later show once the
        // ListView is refreshed.
        pva_CustomAdapter pva_Adapter = new pva_CustomAdapter(pva_ArrayList);

        // Web data Loading
        // -------------------------
        waitImageView = findViewById(R.id.waitImageView);
        waitTextView = findViewById(R.id.waitTextView);
        listView = findViewById(R.id.pvaListView);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(pva_Adapter);

        // The web load only runs when a connection has been flagged. Otherwise the spinner and
        // wait text stay hidden and only local rows are listed.
        if (util.is_DbConnected) {
            waitImageView.setVisibility(View.VISIBLE);
            waitTextView.setVisibility(View.VISIBLE);
            Glide.with(pva_Activity.this).load(R.drawable.wait_icon).into(waitImageView);
            // This activity is passed as both the Context and the Activity, because the static
            // loader needs a Context for runOnUiThread and an Activity for findViewById and
            // getString.
            pva_WebLoadData(pva_Activity.this, pva_Activity.this, listView, pva_Adapter, pva_ArrayList);
        } else {
            waitImageView.setVisibility(View.GONE);
            waitTextView.setVisibility(View.GONE);
        }

        // AddCmd Button Click Event Handler
        // ----------------------------------------------
        Button AddCmd = findViewById(R.id.AddCmd);
        // Opens the header screen for a new local document. Id 0, today's date formatted by
        // util.DTOC, an empty company, Depot1 1 and Depot2 0 are the defaults it receives.
        AddCmd.setOnClickListener(v -> {
            String Date;
            Toast.makeText(getApplicationContext(), "Add new", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(pva_Activity.this, pva_page_header.class);
            Bundle bundle = new Bundle();
            // The bundle is empty, so this adds no extras; all values go in through the putExtra
            // calls that follow.
            intent.putExtras(bundle);
            intent.putExtra("isWeb", false); // pickup the data from local database
            intent.putExtra("Id", 0);
            Date = util.DTOC(util.Date());
            intent.putExtra("Date", Date); // Current date by default
            intent.putExtra("Societe", "");
            intent.putExtra("Login", util.Setup_Login);
            // Passed as an int extra, whereas list rows hold Total_TTC as a Double.
            intent.putExtra("Total_TTC", 0);
            intent.putExtra("Depot1", 1);
            intent.putExtra("Depot2", 0);
            intent.putExtra("TitleCaption", "New " + util.TypePiece + " header");
            startActivity(intent);
        });


        // Close Button Click Event Handler
        // -----------------------------------------
        Button CloseCmd = findViewById(R.id.CloseCmd);
        // Closing finishes the activity without saving anything, since nothing on this screen
        // holds unsaved edits.
        CloseCmd.setOnClickListener(v -> finish());
    }

    /**
     * Fills myArrayList with the local headers of the current piece type and login, newest id
     * first, and marks each one as local. The list is appended to, not cleared, so callers pass a
     * fresh list. A null cursor is treated the same as no rows: a toast and no entries.
     */
    public static void pva_LoadData(Context context, ArrayList<pva_Class> myArrayList) {
        MySQL oSQL = new MySQL(context);
        int Id;
        Date Date;
        String lcSQLCmd;
        String Societe, Login, Depot1, Depot2;
        Double Total_TTC;
        int lnNbr;
        boolean IsWeb;

        lcSQLCmd = "SELECT a.Id, a.Date, a.Societe, a.Login, IFNULL(b.Total_TTC, 0) AS Total_TTC, IFNULL(c.Titre, '') AS Depot1, IFNULL(d.Titre, '') AS Depot2, IFNULL(b.Nbr, 0) AS Nbr " +
                "FROM       pva AS a " +
                "LEFT JOIN (SELECT Id, SUM(1) AS Nbr, SUM(Qte * PU_TTC) AS Total_TTC FROM pva_Op GROUP BY Id) AS b ON b.Id = a.Id " +
                "LEFT JOIN  depots AS c ON c.Id = a.Depot1 " +
                "LEFT JOIN  depots AS d ON d.Id = a.Depot2 " +
                "WHERE      TypePiece = " + util.C2C(util.TypePiece) + " AND Login = " + util.C2C(util.Setup_Login) + "ORDER BY  a.id DESC";
        Cursor pvaCursor = oSQL.Select(lcSQLCmd);
        int lnMax;
        if (pvaCursor == null) {
            Log.e("pva_Activity", ">>>>> pva_LoadData() : pvaCursor is null !");
            lnMax = 0;
        }
        else
            lnMax = pvaCursor.getCount();
        // The toast is shown for both an empty result and a null cursor.
        if (lnMax == 0)
            Toast.makeText(context, "No local data", Toast.LENGTH_SHORT).show();

        else {
            // A do-while after moveToFirst is valid here because this branch runs only when the
            // count is above zero.
            pvaCursor.moveToFirst();
            do {
                // Populate list with data retrieved from database
                // ------------------------------------------------------------
                Id = pvaCursor.getInt(0);
                // The stored date text is turned into a Date through the helper's C2D, and the
                // adapter formats it back for display.
                Date = oSQL.C2D(pvaCursor.getString(1));
                Societe = pvaCursor.getString(2);
                Login = pvaCursor.getString(3);
                Total_TTC = pvaCursor.getDouble(4);
                Depot1 = pvaCursor.getString(5);
                Depot2 = pvaCursor.getString(6);
                lnNbr = pvaCursor.getInt(7);
                // Local rows get false, which keeps their delete button visible and sends Modify
                // to ModifyPva_Header.
                IsWeb = false;

                myArrayList.add(new pva_Class(Id, Date, Societe, Login, Total_TTC, Depot1, Depot2, lnNbr, IsWeb));
            } while (pvaCursor.moveToNext());
        }
        // The close is guarded because the cursor can be null when the select failed.
        if (pvaCursor != null)
            pvaCursor.close();
    }

    /**
     * Fetches the same kind of list from the web API on one worker thread and then updates the UI.
     * The anonymous Runnable's fields carry the state from the background part to the UI lambda.
     * Rows are gathered in webRows and only moved into myArrayList on the UI thread. On failure or
     * an error response, the message is toasted, logged locally and shown in red in the wait text.
     */
    public static void pva_WebLoadData(Context context, Activity activity, ListView listView, pva_CustomAdapter pva_Adapter, ArrayList<pva_Class> myArrayList) {
        // Variables Creation
        // ---------------------------
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            // These field initialisers run when the Runnable is created, which happens on the
            // calling UI thread, so the lookups are not made from the worker.
            final ImageView waitImageView = activity.findViewById(R.id.waitImageView);
            final TextView waitTextView = activity.findViewById(R.id.waitTextView);
            JSONArray jsonArray = null;
            boolean llOk = false;
            // A separate buffer means the adapter's list is never changed from the worker thread,
            // and rows parsed before a failure are dropped.
            final ArrayList<pva_Class> webRows = new ArrayList<>();

            String lcUrl, lcResult;
            // Default message used if no exception and no Response element change it.
            String lcResponse = "Unable to load data !";
            String Line;

            int Id;
            Date Date;
            String Societe, Login, Depot1, Depot2;
            Double Total_TTC;
            int Nbr;

            @Override
            public void run() {
                ((Activity) context).runOnUiThread(() -> waitTextView.setText(activity.getString(R.string.import_of) + " " + util.TypePiece + ", " + activity.getString(R.string.pleaseWait)));

                // Data Loading from web server
                // ---------------------------------------------
                lcUrl = util.Setup_wsAddress.concat("/api.php?" + "GetPva").concat("&db=").concat(util.Setup_CryptedDbName).concat("&typePiece=").concat(util.TypePiece).concat("&login=").concat(util.Setup_Login);
                System.out.println(">>>>> lcUrl : " + lcUrl);

                try {
                    // JSON Data Loading
                    // -------------------------------
                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    // The whole response body is read line by line into one string before any
                    // parsing.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    while ((Line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(Line + "\n");
                    }
                    bufferedReader.close();
                    con.disconnect();
                    lcResult = stringBuilder.toString().trim();

                    // Create JSONArray from string data loaded
                    // -------------------------------------------------------------------------
                    jsonArray = new JSONArray(lcResult);

                    // Store data in Array list
                    // -----------------------------------
                    int lnMax = jsonArray.length();
                    for (int i = 0; i < lnMax; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // The test is on the element's whole JSON text, so any object mentioning
                        // Response becomes a status message instead of a row. For example,
                        // [{"Response":"Error ..."}] adds no rows, and the "Error" check below
                        // then takes the failure path.
                        if (json.toString().contains("Response")) {
                            lcResponse = json.getString("Response");
                            System.out.println(">>>>> " + lcResponse);
                        } else {
                            Id = json.getInt("Id");
                            Date = util.C2D(json.getString("Date"));
                            Depot1 = json.getString("Depot1Name");
                            Depot2 = json.getString("Depot2Name");
                            Nbr = json.getInt("Nbr");
                            Total_TTC = json.getDouble("Total_TTC");
                            Societe = json.getString("Societe").trim();
                            // Logins from the web are trimmed and upper-cased before display.
                            Login = json.getString("Login").trim().toUpperCase();

                            // The true flag marks web rows: their delete button is hidden and
                            // Modify fetches the header from the API.
                            webRows.add(new pva_Class(Id, Date, Societe, Login, Total_TTC, Depot1, Depot2, Nbr, true));
                        }
                    }
                    // Set once every row is read, so an empty array is a success and a failure
                    // part way leaves it false.
                    llOk = true;

                } catch (MalformedURLException e) {
                    // On any of these failures lcResponse holds the exception message. Rows parsed
                    // before the failure are not shown.
                    lcResponse = e.getMessage();
                    e.printStackTrace();
                } catch (IOException e) {
                    lcResponse = e.getMessage();
                    e.printStackTrace();
                } catch (JSONException e) {
                    lcResponse = e.getMessage();
                    e.printStackTrace();
                }
                ((Activity) context).runOnUiThread(() -> {
                    String lcErrorSource = "pva_Activity.pva_WebLoadData()";

                    // Refresh ListView
                    // ---------------------------
                    if (!llOk || lcResponse.contains("Error")) {
                        if (lcResponse == null || lcResponse.isEmpty())
                            lcResponse = activity.getString(R.string.unableToReadData);
                        Toast.makeText(context, lcResponse, Toast.LENGTH_SHORT).show();
                        MySQL oSQL = new MySQL(context);
                        // The failure is recorded locally through Add_Log_Error, tagged with this
                        // method's name as the source.
                        oSQL.Add_Log_Error(lcErrorSource, lcResponse);
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                    } else {
                        // On success the wait text is hidden; on failure it stays visible, in red,
                        // carrying the message.
                        waitTextView.setVisibility(View.GONE);
                        // Attaching the adapter again makes the ListView show the web rows just
                        // appended.
                        myArrayList.addAll(webRows);
                        listView.setAdapter(pva_Adapter);
                    }
                    // The spinner image is hidden on both paths.
                    waitImageView.setVisibility(View.GONE);
                });
            }
        });
        // shutdown does not cancel the submitted task. It lets it run to the end and then lets the
        // worker thread stop.
        service.shutdown();
    }

    /** Delete command */
    // ========================================
    public void DeletePva(final int lnPosition, final int lnId, ArrayList<pva_Class> pva_ArrayList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sur that you want to delete \n" + util.TypePiece + " n\u00b0 " + lnId + " ?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> {
                    listView = findViewById(R.id.pvaListView);
                    // The new adapter wraps the same list, so after the removal below it shows the
                    // list without the deleted row.
                    pva_CustomAdapter pva_Adapter = new pva_CustomAdapter(pva_ArrayList);
                    oSQL = new MySQL(pva_Activity.this);
                    // Header and lines share the same Id, so both tables are cleared by that key.
                    oSQL.SqlCmd("DELETE FROM pva WHERE Id = " + lnId);
                    oSQL.SqlCmd("DELETE FROM pva_op WHERE Id = " + lnId);
                    oSQL.close();
                    // remove(int) drops by index, so lnPosition must still point at the row with
                    // lnId; later rows shift up by one.
                    pva_ArrayList.remove(lnPosition);
                    Toast.makeText(pva_Activity.this, util.TypePiece + " n\u00b0 " + lnId + " deleted", Toast.LENGTH_SHORT).show();
                    listView.setAdapter(pva_Adapter);
                })
                .setNegativeButton("No", (dialog, id) -> {
                    // Declining only logs; nothing in the database or the list changes.
                    System.out.println("Annuler la suppression...");
                });

        AlertDialog alert = builder.create();
        alert.setTitle("Warning question ?");
        alert.show();
    }

    /** Local pva header modification */
    // ==================================================================================================
    public void ModifyPva_Header(int lnPosition, int lnId) {
        Date ldDate;
        String lcSociete, lcLogin;
        int lnDepot1, lnDepot2;
        String lcSQLCmd;

        // Create SqLite database connector
        // -------------------------------------------
        oSQL = new MySQL(pva_Activity.this);
        lcSQLCmd = "SELECT Date, Societe, Login, Depot1, Depot2 FROM pva WHERE id = " + lnId;
        Cursor pvaHeaderCursor = oSQL.Select(lcSQLCmd);
        pvaHeaderCursor.moveToFirst();
        ldDate = util.C2D(pvaHeaderCursor.getString(0));
        // Company and login are trimmed before they are handed to the header screen.
        lcSociete = pvaHeaderCursor.getString(1).trim();
        lcLogin = pvaHeaderCursor.getString(2).trim();
        lnDepot1 = pvaHeaderCursor.getInt(3);
        lnDepot2 = pvaHeaderCursor.getInt(4);

        pvaHeaderCursor.close();
        oSQL.close();

        /* Open pva page_header activity
         *---------------------------------------*/
        Intent intent = new Intent(pva_Activity.this, pva_page_header.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.putExtra("lnPosition", lnPosition);
        intent.putExtra("Id", lnId);
        // The Date read through util.C2D is passed on as text through util.DTOC, the same way the
        // Add button passes its date.
        intent.putExtra("Date", util.DTOC(ldDate));
        intent.putExtra("Societe", lcSociete);
        intent.putExtra("Login", lcLogin);
        intent.putExtra("Depot1", lnDepot1);
        intent.putExtra("Depot2", lnDepot2);
        String TitleCaption = util.TypePiece + " n\u00b0 " + lnId + " (Local)";
        intent.putExtra("TitleCaption", TitleCaption);
        intent.putExtra("isWeb", false);
        startActivity(intent);
    }

    /** Web pva header loading via API call, then header activity opening */
    // ---------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private void ModifyWebPva_Header(Context context, int lnPosition, int lnId) {
        // Variables Creation
        // ------------------------------------
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            ImageView waitImageView = findViewById(R.id.waitImageView);
            TextView waitTextView = findViewById(R.id.waitTextView);

            JSONArray jsonArray = null;
            boolean llOk = false;

            String lcUrl, lcResult;
            // Starting empty lets a missing message be replaced by unableToLoadHeader on the
            // failure path.
            String lcResponse = "";
            String Line;

            Date ldDate;
            String lcSociete, lcLogin;
            int lnDepot1, lnDepot2;

            @Override
            public void run() {
                ((Activity) context).runOnUiThread(() -> waitTextView.setText(getString(R.string.import_of) + " " + util.TypePiece + ", " + getString(R.string.pleaseWait)));

                // Data Loading from web server
                // ------------------------------------------------
                lcUrl = util.Setup_wsAddress.concat("/api.php?" + "GetPvaHeader").concat("&db=").concat(util.Setup_CryptedDbName).concat("&Id=" + lnId);
                System.out.println(">>>>> lcUrl : " + lcUrl);

                try {
                    // JSON Data Loading
                    // -------------------------------
                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    while ((Line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(Line + "\n");
                    }
                    bufferedReader.close();
                    con.disconnect();
                    lcResult = stringBuilder.toString().trim();

                    // Create JSONArray from string data loaded
                    // -------------------------------------------------------------------------
                    jsonArray = new JSONArray(lcResult);

                    // Store header data in fields
                    // -----------------------------------
                    JSONObject json = jsonArray.getJSONObject(0);
                    if (json.toString().contains("Response")) {
                        lcResponse = json.getString("Response");
                        System.out.println(">>>>> " + lcResponse);
                    } else {
                        ldDate = util.C2D(json.getString("Date"));
                        lcSociete = json.getString("Societe").trim();
                        lcLogin = json.getString("Login").trim().toUpperCase();
                        lnDepot1 = json.getInt("Depot1");
                        lnDepot2 = json.getInt("Depot2");

                        // llOk is set only after every header field parsed, so a Response element
                        // or a missing key leaves it false.
                        llOk = true;
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (IOException e) {
                    lcResponse = e.getMessage();
                    e.printStackTrace();
                } catch (JSONException e) {
                    lcResponse = e.getMessage();
                    e.printStackTrace();
                }
                ((Activity) context).runOnUiThread(() -> {
                    // Open pva page_header activity
                    // ---------------------------------------------
                    if (!llOk || lcResponse.contains("Error")) {
                        if (lcResponse == null || lcResponse.isEmpty())
                            lcResponse = getString(R.string.unableToLoadHeader);
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);
                        // Made visible again because a successful list load earlier may have
                        // hidden the wait text.
                        waitTextView.setVisibility(View.VISIBLE);
                    } else {
                        waitTextView.setVisibility(View.GONE);
                        Intent intent = new Intent(context, pva_page_header.class);
                        Bundle bundle = new Bundle();
                        intent.putExtras(bundle);
                        intent.putExtra("lnPosition", lnPosition);
                        intent.putExtra("Id", lnId);
                        intent.putExtra("Date", util.DTOC(ldDate));
                        intent.putExtra("Societe", lcSociete);
                        intent.putExtra("Login", lcLogin);
                        intent.putExtra("Depot1", lnDepot1);
                        intent.putExtra("Depot2", lnDepot2);
                        String TitleCaption = util.TypePiece + " n\u00b0 " + lnId + " (web)";
                        intent.putExtra("TitleCaption", TitleCaption);
                        intent.putExtra("isWeb", true);
                        // The screen is started from the passed context, which is this activity
                        // when called from the adapter.
                        context.startActivity(intent);
                    }
                });
            }
        });
        service.shutdown();
    }


    // pva_Class
    // =====================
    public static class pva_Class {
        int Id;
        Date Date;
        String Societe, Login, Depot1, Depot2;
        Double Total_TTC;
        int Nbr;
        boolean IsWeb;

        // Constructor
        // -----------------
        public pva_Class(int id, Date date, String societe, String login, Double total_TTC, String depot1, String depot2, int nbr, boolean isWeb) {
            this.Id = id;
            this.Date = date;
            this.Societe = societe;
            this.Login = login;
            this.Total_TTC = total_TTC;
            this.Depot1 = depot1;
            this.Depot2 = depot2;
            this.Nbr = nbr;
            this.IsWeb = isWeb;
        }
    }


    // ---------------------------------------------
    // pva CustomAdapter class
    // ---------------------------------------------
    class pva_CustomAdapter extends BaseAdapter {
        ArrayList<pva_Class> pva_ArrayList;

        public pva_CustomAdapter(ArrayList<pva_Class> pva_ArrayList) {
            this.pva_ArrayList = pva_ArrayList;
        }

        @Override
        public int getCount() {
            return pva_ArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the document Id of the row, boxed, rather than the row object.
            return pva_ArrayList.get(position).Id;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change when rows are removed.
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Variables Declarations
            // -----------------------------
            LayoutInflater layoutInflater = getLayoutInflater();
            View row = view;
            TextView Id_TextView;
            TextView Date_TextView, nbr_TextView, Depot_TextView, TTC_TextView;
            TextView Societe_TextView, Login_TextView;
            String lcDepot, lcDepot1, lcDepot2, lcId, lcDate, lcTTC, lcSociete, lcLogin, lcNbr;
            ImageButton DeleteCmd, ModiCmd;
            LinearLayout principalLayout;
            final pva_Class temp;
            boolean IsWeb;
            ImageView isWebImageView;

            // Inflates row layout (only if null)
            // -----------------------------------------------------
            if (row == null) {
                row = layoutInflater.inflate(R.layout.pva_row_layout, viewGroup, false);
            }

            // Set reference on View components
            // ----------------------------------------------
            Id_TextView = row.findViewById(R.id.id_textView);
            Date_TextView = row.findViewById(R.id.date_textView);
            Depot_TextView = row.findViewById(R.id.depot_textView);
            nbr_TextView = row.findViewById(R.id.nbr_textView);
            TTC_TextView = row.findViewById(R.id.ttc_textView);
            Societe_TextView = row.findViewById(R.id.societe_textView);
            Login_TextView = row.findViewById(R.id.login_textView);
            isWebImageView = row.findViewById(R.id.isWebImageView);
            DeleteCmd = row.findViewById(R.id.DeleteCmd);
            ModiCmd = row.findViewById(R.id.ModiCmd);
            principalLayout = row.findViewById(R.id.principalLayout);
            // The handlers below capture temp and position, so each click acts on the row drawn in
            // this call.
            temp = pva_ArrayList.get(position);
            lnPosition = position;

            // Delete Button ImageButton Click Event Handler
            // -------------------------------------------------------------------
            DeleteCmd.setOnClickListener(v -> DeletePva(position, temp.Id, pva_ArrayList));

            // Modification Button ImageButton Click Event Handler
            // -------------------------------------------------------------------
            ModiCmd.setOnClickListener(v -> {
                System.out.println(">>>>> Id = " + temp.Id);
                // Web rows must fetch their header over the network; local rows read it from the
                // database.
                if (temp.IsWeb)
                    ModifyWebPva_Header(pva_Activity.this, position, temp.Id);
                else
                    ModifyPva_Header(position, temp.Id);
            });

            // Select Layout ClickEvent Handler
            // ---------------------------------------------------
            principalLayout.setOnClickListener(v -> {
                Intent intent = new Intent(pva_Activity.this, pva_op_Activity.class);
                intent.putExtra("isWeb", temp.IsWeb);
                intent.putExtra("Id", temp.Id);
                intent.putExtra("Position", position);
                intent.putExtra("TitleCaption", util.TypePiece + " n\u00b0 " + temp.Id + " items details (" + (temp.IsWeb ? "Web" : "Local") + ")");
                startActivity(intent);
            });

            // Set components value (ListView row)
            // --------------------------------------------------------
            lcDepot1 = pva_ArrayList.get(position).Depot1;
            lcDepot2 = pva_ArrayList.get(position).Depot2;
            lcId = "N\u00b0 " + pva_ArrayList.get(position).Id;
            lcDate = util.DTOC(pva_ArrayList.get(position).Date);
            // The amount is formatted through util.M2A, followed by the configured currency.
            lcTTC = util.M2A(pva_ArrayList.get(position).Total_TTC) + " " + util.Setup_Currency;
            lcSociete = pva_ArrayList.get(position).Societe;
            lcLogin = pva_ArrayList.get(position).Login;
            lcNbr = String.valueOf(pva_ArrayList.get(position).Nbr);
            IsWeb = pva_ArrayList.get(position).IsWeb;
            // For the BT piece type both depots are shown as "Depot1->Depot2". For any other type
            // only Depot1 is shown.
            if (util.TypePiece.equals("BT"))
                lcDepot = lcDepot1 + "->" + lcDepot2;
            else
                lcDepot = lcDepot1;

            Id_TextView.setText(lcId);
            Date_TextView.setText(lcDate);
            Depot_TextView.setText(lcDepot);
            TTC_TextView.setText(lcTTC);
            Societe_TextView.setText(lcSociete);
            Login_TextView.setText(lcLogin);
            nbr_TextView.setText(lcNbr);
            // Masquer le bouton supprimer pour les données Web
            if (IsWeb) {
                // Ids are grey for web rows and red for local ones, and the web icon is shown only
                // for web rows.
                Id_TextView.setTextColor(Color.GRAY);
                isWebImageView.setVisibility(View.VISIBLE);
                DeleteCmd.setVisibility(View.GONE);   // On cache le bouton
            } else {
                // The local branch also sets every property explicitly, because a recycled view
                // may still show a web row's state.
                Id_TextView.setTextColor(Color.RED);
                isWebImageView.setVisibility(View.GONE);
                DeleteCmd.setVisibility(View.VISIBLE);   // On affiche le bouton
            }

            return row;
        }
    }
}
