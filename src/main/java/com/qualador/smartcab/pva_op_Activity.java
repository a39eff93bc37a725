/*
 * Shows the item lines of one document, chosen by the "Id" intent extra, either from the local
 * pva_op table or from the web server's GetPvaOp call, and lets the user add, edit, delete or send
 * them. onResume rebuilds the whole screen each time the activity comes back, so lines changed in
 * modi_pva_Activity appear on return. Rows are held in pva_op_ArrayList as pva_op_Class objects,
 * and pva_op_CustomAdapter draws them and wires each row's delete button to deletePva_op and its
 * body to the edit screen. Web calls run on a single-thread executor and post their outcome back
 * with runOnUiThread, while local loads and deletes run on the UI thread. Many fields are shared
 * scratch storage that the loaders and getView overwrite row by row.
 */
package com.qualador.smartcab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class pva_op_Activity extends AppCompatActivity {
    /**
     * Local database helper shared by onResume, getView, the send flow and error logging;
     * pva_op_LoadData and deleteLocalPva_Op open their own instances instead.
     */
    MySQL oSQL = new MySQL(this);
    Context context;
    /**
     * Holds the JSON element currently being parsed; both web methods write it from their
     * background threads.
     */
    JSONObject jsonObject;
    ListView listView;
    ImageView waitImageView;
    /**
     * The row view references here are reassigned by getView for every row it draws, so after a
     * redraw they point into the last row bound.
     */
    TextView  refTextView, unitPrice_TextView, totalPrice_TextView, itemName_TextView, colorSize_TextView, qte_TextView, crt_TextView, waitTextView, loginTextView;
    Button CloseCmd, AddCmd, SendCmd;
    ImageButton DeleteCmd;
    LinearLayout pva_op_Layout;
    /**
     * The list the adapter shows; onResume creates a new one on every visit, and loaders, deletes
     * and the adapter all work on this same object.
     */
    ArrayList<pva_op_Class> pva_op_ArrayList;
    pva_op_CustomAdapter pva_op_Adapter;
    /**
     * Scratch values overwritten row by row by the loaders and getView, so they only describe the
     * last row processed; lnId is the document Id taken from the intent extras.
     */
    int lnPosition, lnId, lnColisage, lnQte, lnNbr_Colis, lnId_Color, lnId_Size, lnId_Op;
    Double  lnPU_TTC;
    String  lcRef, lcCAB, lcSKU, lcItemName, lcTotal_TTC, lcQte, lcNbr_Colis, lcPU_TTC, lcUnite, lcUnite_Coli;
    Bundle bundle;
    /**
     * True when lines come from the web server; it selects the load path, hides SendCmd and is
     * forwarded to modi_pva_Activity.
     */
    boolean isWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated again in onResume, which does all view lookups and wiring.
        setContentView(R.layout.activity_pva_op);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting the layout again replaces every view, so each return to this screen starts from
        // a fresh list and wait message before the lookups below.
        setContentView(R.layout.activity_pva_op);
        System.out.println(">>>>>> pva_op_Activity.Setup_Login : " + util.Setup_Login);


        // Init variables
        isWeb = false;
        waitImageView = findViewById(R.id.waitImageView);
        waitTextView = findViewById(R.id.waitTextView);
        loginTextView = findViewById(R.id.loginTextView);
        AddCmd = findViewById(R.id.AddCmd);
        CloseCmd = findViewById(R.id.CloseCmd);
        SendCmd = findViewById(R.id.SendCmd);
        listView = findViewById(R.id.pva_op_ListView);

        // Show current user name
        loginTextView.setText(oSQL.GetValue("user", "Nom", "Login = " + util.C2C(util.Setup_Login)));

        // Read intent extras
        bundle = getIntent().getExtras();
        // The caller must pass these extras; a missing "Id" key reads as 0 and a missing "isWeb"
        // as false.
        lnId = bundle.getInt("Id");
        isWeb = bundle.getBoolean("isWeb");

        // Display a caption on the menu
        setTitle(util.TypePiece + " n° " + lnId + " items detail (" + (isWeb ? "web" : "local") + ")");

        // Create an array list
        pva_op_ArrayList = new ArrayList<>();
        // Kept for the toasts and the local loader, which receive it as their Context.
        context = this;

        // Fetch data from cloud (or local db)
        waitImageView.setVisibility(View.VISIBLE);
        waitTextView.setVisibility(View.VISIBLE);
        // Type and Id are joined without a space, so a type X and Id 12 show as X12 between the
        // two string resources.
        waitTextView.setText(getString(R.string.import_of) + " " + util.TypePiece + lnId + ", " + getString(R.string.pleaseWait));
        waitTextView.setTextColor(Color.rgb(0,168,64));
        Glide.with(this).load(R.drawable.wait_icon).into(waitImageView);
        // In the web path the adapter is attached to the still-empty list and rows arrive later
        // from pva_op_WebLoadData; the local path loads synchronously and shows the list at once.
        // The wait image is hidden at the end of onResume in both cases, while the web path's wait
        // text stays until its result arrives.
        if (isWeb) {
            // Hide SendCmd button
            SendCmd.setVisibility(View.GONE);

            // Store records on an array list
            pva_op_Adapter = new pva_op_CustomAdapter(pva_op_ArrayList);
            listView.setAdapter(pva_op_Adapter);

            // Get data from web db
            pva_op_WebLoadData(this, listView, pva_op_Adapter, pva_op_ArrayList, lnId);
        } else {
            // Disable SendCmd button if table is empty !
            if (util.is_DbConnected) {
                // SendCmd is offered only for a local document that has lines: CountRec counts
                // pva_op rows with this Id and zero hides the button, as does having no database
                // connection.
                int lnMax = oSQL.CountRec("pva_op", "Id = " + lnId);
                if (lnMax == 0) {
                    SendCmd.setVisibility(View.GONE);
                }
            } else {
                SendCmd.setVisibility(View.GONE);
            }

            // Get data
            pva_op_LoadData(context, pva_op_ArrayList, lnId);

            // Add records on an array list
            pva_op_Adapter = new pva_op_CustomAdapter(pva_op_ArrayList);
            listView.setAdapter(pva_op_Adapter);

            // Show Data
            listView.setVisibility(View.VISIBLE);

            // Hide wait message
            waitTextView.setVisibility(View.GONE);
        }

        // Hide waitImageView
        waitImageView.setVisibility(View.GONE);

        // Add a new item
        AddCmd.setOnClickListener(view -> addCmdClick(lnId));

        // Go back to calling Activity
        CloseCmd.setOnClickListener(view -> finish());

        // Send current transaction
        SendCmd.setOnClickListener(view -> {
            System.out.println(">>>>>> pva_Activity.Setup_Login (SendCmd.setOnClickListener): " + util.Setup_Login);

            // Verify if there is records to send
            int lnMax = oSQL.CountRec("pva_op", "Id = " + lnId);
            // Checked again at click time because lines may have been deleted since the screen was
            // built; an empty document shows the isEmpty text in red and stops before any dialog.
            if (lnMax == 0) {
                waitTextView.setText(util.TypePiece + " n° " + lnId + " " + getString(R.string.isEmpty));
                waitTextView.setVisibility(View.VISIBLE);
                waitTextView.setTextColor(Color.RED);
                return;

            }

            // Hide SendCmd button
            SendCmd.setVisibility(View.GONE);

            // Display a message to confirm send operation
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Display confirmation message
            builder.setMessage(getString(R.string.confirmSendToCloud))
                    .setCancelable(false)
                    .setPositiveButton("Yes", (dialog, which) -> {
                        System.out.println(">>>>>> pva_Activity.Setup_Login (builder.setMessage): " + util.Setup_Login);

                        // Show wait message
                        waitImageView.setVisibility(View.VISIBLE);
                        waitTextView.setText(R.string.pleaseWait);
                        waitTextView.setVisibility(View.VISIBLE);
                        waitTextView.setTextColor(Color.rgb(0,128,64));

                        // Send data to the web
                        sendCmdClick(lnId);
                    })
                    .setNegativeButton("No", (dialog, which) -> {

                        // Show back SendCmd
                        SendCmd.setVisibility(View.VISIBLE);

                        // Display the fact
                        Toast.makeText(this, R.string.cancel, Toast.LENGTH_SHORT).show();

                    });

            // The dialog is not cancelable, so it closes only through Yes, which starts the send,
            // or No, which shows SendCmd again and toasts the cancel text.
            AlertDialog alert = builder.create();

            alert.setTitle(R.string.warning);
            alert.show();

        });
    }

    /**
     * Opens modi_pva_Activity in creation mode: Id_op 0 stands for a new line in document lnId,
     * with quantity 1 and every other value blank or zero. The keys match those sent from a row
     * click in getView, so the edit screen gets the same set in both cases.
     */
    @SuppressLint("SetTextI18n")
    private void addCmdClick(int lnId) {
        Toast.makeText(getApplicationContext(), "Add new" ,Toast.LENGTH_SHORT).show();
        Intent intent;
        intent = new Intent(this, modi_pva_Activity.class);
        bundle = new Bundle();
        // The empty bundle adds nothing; the putExtra calls below add every value to the same
        // intent.
        intent.putExtras(bundle);

        intent.putExtra("Id_op", 0);
        intent.putExtra("Id", lnId);
        intent.putExtra("Ref", "");
        intent.putExtra("CAB", "");
        intent.putExtra("SKU", "");
        intent.putExtra("ItemName", "");
        intent.putExtra("Qte", 1);
        intent.putExtra("Nbr_Colis", 0);
        intent.putExtra("Unite", "");
        intent.putExtra("Unite_Coli", "");
        intent.putExtra("Colisage", 0);
        intent.putExtra("PU_TTC", 0.00);
        intent.putExtra("Id_Color", 0);
        intent.putExtra("Id_Size", 0);
        intent.putExtra("TitleCaption", "New item " + util.TypePiece + " n° " + lnId + " (" + (isWeb ? "web" : "Local") + ")");
        intent.putExtra("isWeb", isWeb);

        // Start new activity
        startActivity(intent);
    }


    /**
     * Adapter over the list passed in; since onResume passes pva_op_ArrayList itself, removals
     * from that field and rows added by the web loader show once setAdapter is called again.
     */
    class pva_op_CustomAdapter extends BaseAdapter {
        ArrayList<pva_op_Class> pva_op_ArrayList;
        public pva_op_CustomAdapter(ArrayList<pva_op_Class> pva_op_ArrayList) {
            this.pva_op_ArrayList = pva_op_ArrayList;
        }
        @Override
        public int getCount() {
            return pva_op_ArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem yields the line's Id_Op rather than the row object, and getItemId is just
            // the position.
            return pva_op_ArrayList.get(position).Id_Op;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one row: it reuses convertView when the ListView offers one, fills it from the
         * pva_op_Class at position, and wires the delete button and the row body. The view
         * references it finds are stored in activity fields, not in a per-row holder.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Read intent extras
            bundle = getIntent().getExtras();
            // Reading the extras again resets lnId and isWeb to the values the activity was
            // started with, which the click handlers below then use.
            lnId = bundle.getInt("Id");
            isWeb = bundle.getBoolean("isWeb");

            final LayoutInflater inflater;
            inflater = getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pva_op_row_layout, parent, false);
            }

            pva_op_Layout = convertView.findViewById(R.id.pva_op_Layout);
            DeleteCmd = convertView.findViewById(R.id.DeleteCmd);
            refTextView = convertView.findViewById(R.id.refTextView);
            unitPrice_TextView = convertView.findViewById(R.id.unitPrice_TextView);
            totalPrice_TextView = convertView.findViewById(R.id.totalPrice_TextView);
            itemName_TextView = convertView.findViewById(R.id.itemName_TextView);
            colorSize_TextView = convertView.findViewById(R.id.colorSize_TextView);
            qte_TextView = convertView.findViewById(R.id.qte_TextView);
            crt_TextView = convertView.findViewById(R.id.crt_TextView);

            // Store data
            pva_op_Class temp = pva_op_ArrayList.get(position);

            // Set position
            lnPosition = position;

            // position and temp are captured per row, so each delete or edit click acts on the
            // line this view was bound to, whatever the shared fields hold later.
            DeleteCmd.setOnClickListener(view -> deletePva_op(position, temp.Id_Op, isWeb));

            // allow editing the current content
            pva_op_Layout.setOnClickListener(view -> {
                Intent intent;
                // Same caption format as the activity title, passed on for the edit screen.
                String lcTitleCaption = util.TypePiece + " n° " + lnId + " (" + (isWeb ? "web" : "local") + ")";

                // Go to modi_pva Activity
                intent = new Intent(pva_op_Activity.this, modi_pva_Activity.class);
                // Id_op carries the existing line's Id, which sets this edit apart from the 0 sent
                // by addCmdClick.
                intent.putExtra("Id", lnId);
                intent.putExtra("Id_op", temp.Id_Op);
                intent.putExtra("Ref", temp.Ref);
                intent.putExtra("CAB", temp.CAB);
                intent.putExtra("SKU", temp.SKU);
                intent.putExtra("ItemName", temp.ItemName);
                intent.putExtra("Qte", temp.Qte);
                intent.putExtra("Nbr_Colis", temp.Nbr_Colis);
                intent.putExtra("Unite", temp.Unite);
                intent.putExtra("Unite_Coli", temp.Unite_Coli);
                intent.putExtra("Colisage", temp.Colisage);
                intent.putExtra("PU_TTC", temp.PU_TTC);
                intent.putExtra("Id_Color", temp.Id_Color);
                intent.putExtra("Id_Size", temp.Id_Size);
                intent.putExtra("TitleCaption", lcTitleCaption);
                intent.putExtra("isWeb", isWeb);

                // Start new activity
                startActivity(intent);

            });

            // These copies only feed the display below; the loaders reuse the same fields.
            lcRef = pva_op_ArrayList.get(position).Ref;
            lcCAB = pva_op_ArrayList.get(position).CAB;
            lcSKU = pva_op_ArrayList.get(position).SKU;
            lcItemName = pva_op_ArrayList.get(position).ItemName;
            lnQte = pva_op_ArrayList.get(position).Qte;
            lnNbr_Colis = pva_op_ArrayList.get(position).Nbr_Colis;
            lnColisage = pva_op_ArrayList.get(position).Colisage;
            lcUnite = pva_op_ArrayList.get(position).Unite;
            lcUnite_Coli = pva_op_ArrayList.get(position).Unite_Coli;
            lnPU_TTC = pva_op_ArrayList.get(position).PU_TTC;
            lnId_Color = pva_op_ArrayList.get(position).Id_Color;
            lnId_Size = pva_op_ArrayList.get(position).Id_Size;

            // The total is unit price times quantity: PU_TTC 2.5 and Qte 4 give 10.0, passed
            // through util.M2A and followed by the currency; the unit text reads "4 x " then
            // util.M2A of 2.5.
            lcTotal_TTC = util.M2A(lnPU_TTC * lnQte) + " " + util.Setup_Currency;
            lcQte = String.valueOf(lnQte);
            lcNbr_Colis = String.valueOf(lnNbr_Colis);
            lcPU_TTC = lcQte + " x " + util.M2A(lnPU_TTC);

            // Verify if an item name exists
            if (lcItemName.isEmpty()) {
                // An empty name is replaced by a placeholder so the row never shows a blank title.
                lcItemName = "Item not found !";
            }

            // Update lines list
            refTextView.setText(lcRef);
            unitPrice_TextView.setText(lcPU_TTC);
            totalPrice_TextView.setText(lcTotal_TTC);
            itemName_TextView.setText(lcItemName);

            // Try to retrieve color name from Db
            String lcColorSizeName;
            // Each row queries the local color and size tables by Id; a null result is turned into
            // an empty string before joining.
            String lcColorName = oSQL.GetValue("color", "Libelle", "Id = " + lnId_Color);
            String lcSizeName = oSQL.GetValue("size", "Libelle", "Id = " + lnId_Size);
            lcColorSizeName = "";

            if (lcColorName == null) {
                lcColorName = "";
            }
            if (lcSizeName == null) {
                lcSizeName = "";
            }

            // Try to assemble color and size
            if (! lcColorName.isEmpty()) {
                lcColorSizeName = lcColorSizeName + lcColorName;
            }
            // A space is added only when both names exist: "Red" and "XL" give "Red XL", an empty
            // color and "XL" give "XL", and "Red" with an empty size gives "Red".
            if (! lcSizeName.isEmpty()) {
                lcColorSizeName = lcColorSizeName + (lcColorSizeName.isEmpty() ? "" : " ") + lcSizeName;
            }

            // Display merged color and size
            colorSize_TextView.setText(lcColorSizeName);

            // Display Qty and colisage
            String lcQteName = lnQte + " " + lcUnite;
            // Quantity shows with its unit, so 4 and "pcs" give "4 pcs".
            qte_TextView.setText(lcQteName);

            String lcCrtName;
            // A zero carton count leaves the carton text blank; otherwise 3 with unit "box" shows
            // "3 box".
            if (lnNbr_Colis == 0) {
                lcCrtName = "";
            } else {
                lcCrtName = lnNbr_Colis + " " + lcUnite_Coli;
            }
            crt_TextView.setText(lcCrtName);

            return convertView;

        }
    }

    /**
     * Value holder for one document line; the constructor takes fields in the column order of the
     * SELECT in pva_op_LoadData, and getView and the edit intent read the fields directly.
     */
    public static class pva_op_Class {
        int Id_Op, Colisage, Qte, Nbr_Colis, Id_Color, Id_Size;
        String Ref, CAB, SKU, ItemName, Unite, Unite_Coli;
        Double PU_TTC;

        public pva_op_Class(int lnId_Op, String lcRef, String lcCAB, String lcSKU, String lcItemName, int lnQte, int lnNbr_Colis, int lnColisage, String lcUnite, String lcUnite_Coli, Double lnPU_TTC, int lnId_Color, int lnId_Size) {
            this.Id_Op = lnId_Op;
            this.Ref = lcRef;
            this.CAB = lcCAB;
            this.SKU = lcSKU;
            this.ItemName = lcItemName;
            this.Qte = lnQte;
            this.Nbr_Colis = lnNbr_Colis;
            this.Colisage = lnColisage;
            this.Unite = lcUnite;
            this.Unite_Coli = lcUnite_Coli;
            this.PU_TTC = lnPU_TTC;
            this.Id_Color = lnId_Color;
            this.Id_Size = lnId_Size;
        }

    }

    /**
     * Appends to myArrayList, without clearing it, every pva_op line of document lnId whose parent
     * pva row has the current util.TypePiece, highest Id_Op first; it opens its own database
     * helper and runs on the caller's thread.
     */
    public void pva_op_LoadData(Context context, ArrayList<pva_op_Class> myArrayList, int lnId) {

        // Connect to local sales db
        MySQL oSQL = new MySQL(context);

        // Load data from pva_op table
        String lcSQLCmd = "SELECT     a.Id_Op, a.Ref, a.CAB, a.SKU, a.ItemName, a.Qte, a.Nbr_Colis, a.Colisage, a.Unite, a.Unite_Coli, a.PU_TTC, a.Id_Color, a.Id_Size " +
                "FROM       pva_op AS a " +
                "JOIN       pva AS b ON b.Id = a.Id " +
                "WHERE      b.TypePiece = " + util.C2C(util.TypePiece) + " AND a.Id = " + lnId + " " +
                "ORDER BY   a.id_Op DESC";
        // A null cursor is logged and, like an empty result, ends in the "No data" toast with
        // nothing added.
        Cursor pva_op_Cursor = oSQL.Select(lcSQLCmd);
        int lnMax = 0;
        if (pva_op_Cursor == null) {
            Log.e("pva_op_Activity", "pva_op_LoadData() : pva_op_Cursor is null !");
        } else {
            lnMax = pva_op_Cursor.getCount();
        }

        // Verify if rows are present
        if (lnMax == 0) {
            Toast.makeText(context, "No data" ,Toast.LENGTH_SHORT).show();
        } else {
            // Lines pva_op
            pva_op_Cursor.moveToFirst();
            // moveToFirst is needed because a fresh cursor sits before the first row; the do-while
            // then reads one row per pass until moveToNext returns false. Column indexes follow
            // the SELECT order, from 0 for Id_Op to 12 for Id_Size.
            do {
                // retrieve data
                lnId_Op = pva_op_Cursor.getInt(0);
                lcRef = pva_op_Cursor.getString(1);
                lcCAB = pva_op_Cursor.getString(2);
                lcSKU = pva_op_Cursor.getString(3);
                lcItemName = pva_op_Cursor.getString(4);
                lnQte = pva_op_Cursor.getInt(5);
                lnNbr_Colis = pva_op_Cursor.getInt(6);
                lnColisage = pva_op_Cursor.getInt(7);
                lcUnite = pva_op_Cursor.getString(8);
                lcUnite_Coli = pva_op_Cursor.getString(9);
                lnPU_TTC = pva_op_Cursor.getDouble(10);
                lnId_Color = pva_op_Cursor.getInt(11);
                lnId_Size = pva_op_Cursor.getInt(12);

                // Add records to the arraylist
                myArrayList.add(new pva_op_Class(lnId_Op, lcRef, lcCAB, lcSKU, lcItemName, lnQte, lnNbr_Colis, lnColisage, lcUnite, lcUnite_Coli, lnPU_TTC, lnId_Color, lnId_Size));
            } while (pva_op_Cursor.moveToNext());
        }

        // Clean up
        if (pva_op_Cursor != null) {
            // The null check covers the cursor case logged above.
            pva_op_Cursor.close();
        }
    }

    // Get data through the web server
    @SuppressLint("SetTextI18n")
    public void pva_op_WebLoadData(final Context context, final ListView listView, final pva_op_CustomAdapter pva_op_Adapter, final ArrayList<pva_op_Class> myArrayList, final int lnId) {
        // Prepare request to web server
        ExecutorService service = Executors.newSingleThreadExecutor();
        // The request runs on a new single-thread executor so the network call stays off the UI
        // thread. The task's own fields carry the outcome to the runOnUiThread block at its end,
        // and parsed rows gather in webRows first, so myArrayList, which the adapter reads, is
        // changed only on the UI thread.
        service.execute(new Runnable() {
            boolean llOk = false;
            // Reset to an empty string when run starts; it then holds a server Response or an
            // exception message.
            String lcResponse = "Unable to load data !";
            JSONArray jsonArray = null;
            final ArrayList<pva_op_Class> webRows = new ArrayList<>();

            @Override
            public void run() {
                lcResponse = "";
                // A GET request with the database value and document Id as query parameters; Id 12
                // ends the query with &Id=12.
                String lcUrl = util.Setup_wsAddress +"/api.php?GetPvaOp" +
                        "&db=" + util.Setup_CryptedDbName +
                        "&Id=" + lnId;
                System.out.println(">>>>> lcUrl : " + lcUrl);
                try {
                    // lcUrl Request
                    URL url = new URL(lcUrl);

                    // Open connection
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    // Store the result into a string
                    StringBuilder stringBuilder = new StringBuilder();
                    String String_Json;
                    // For an HTTP error status HttpURLConnection.getInputStream throws
                    // IOException, which lands in the catch below with its message as the
                    // response.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    while ((String_Json = bufferedReader.readLine()) != null) {
                        stringBuilder.append(String_Json).append("\n");
                    }
                    bufferedReader.close();

                    // Close Connexion
                    con.disconnect();

                    // The trimmed reply must be a JSON array; anything else raises JSONException,
                    // and an empty array makes getJSONObject throw too.
                    String lcResult = stringBuilder.toString().trim();

                    //Convert JSONString to JSONArray
                    jsonArray = new JSONArray(lcResult);

                    // Extract Response from json array
                    jsonObject = jsonArray.getJSONObject(0);
                    // A first element whose text contains Response is read as a status reply
                    // rather than data: a Response containing Error leaves llOk false, while any
                    // other Response sets llOk but adds no rows.
                    if (jsonObject.toString().contains("Response")) {
                        lcResponse = jsonObject.getString("Response");
                        llOk = !lcResponse.contains("Error");
                    } else {
                        // Convert JSON Array to Java Array
                        int lnMax = jsonArray.length();

                        // Every element needs all thirteen keys with the right types; a missing or
                        // mistyped one throws JSONException, which leaves llOk false, so webRows
                        // is discarded and no partial list is shown.
                        for (int i = 0; i < lnMax; i++) {

                            // Extract data from json array
                            jsonObject = jsonArray.getJSONObject(i);

                            // Extract the data from the json object
                            lnId_Op = jsonObject.getInt("Id_Op");
                            lcRef = jsonObject.getString("Ref");
                            lcCAB = jsonObject.getString("CAB");
                            lcSKU = jsonObject.getString("SKU");
                            lcItemName = jsonObject.getString("ItemName");
                            lnQte = jsonObject.getInt("Qte");
                            lnNbr_Colis = jsonObject.getInt("Nbr_Colis");
                            lnColisage = jsonObject.getInt("Colisage");
                            lcUnite = jsonObject.getString("Unite");
                            lcUnite_Coli = jsonObject.getString("Unite_Coli");
                            lnPU_TTC = jsonObject.getDouble("PU_TTC");
                            lnId_Color = jsonObject.getInt("Id_Color");
                            lnId_Size = jsonObject.getInt("Id_Size");

                            // Copy rows to the arraylist
                            pva_op_Class pc = new pva_op_Class(lnId_Op, lcRef, lcCAB, lcSKU, lcItemName, lnQte, lnNbr_Colis, lnColisage, lcUnite, lcUnite_Coli, lnPU_TTC, lnId_Color, lnId_Size);
                            webRows.add(pc);

                        }

                        // Set return code
                        llOk = true;

                    }
                } catch (MalformedURLException e) {
                    // Each failure keeps llOk false and stores the exception message, which the UI
                    // block shows, writes to the wait text and logs.
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                }
                ((Activity)context).runOnUiThread(() -> {

                    // Update Listview
                    if (llOk && ! lcResponse.contains("Error")) {
                        // Setting the adapter again makes the ListView pick up the rows just added
                        // to myArrayList.
                        myArrayList.addAll(webRows);
                        listView.setAdapter(pva_op_Adapter);
                        waitTextView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        // An exception message can be null; a generic message replaces it.
                        if (lcResponse == null) {
                            lcResponse = getString(R.string.unableToReadData);
                        }
                        Toast.makeText(context, lcResponse ,Toast.LENGTH_SHORT).show();
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);

                        // Log error to our Log Table
                        oSQL.Add_Log_Error("pva_op_Activity.pva_op_WebLoadData()", lcResponse);
                    }

                    // Hide wait ImageView
                    waitImageView.setVisibility(View.GONE);
                });
            }
        });
        // shutdown accepts no further tasks but lets the submitted one finish, after which the
        // thread ends.
        service.shutdown();

    }

    // Delete record (from local or web)
    public void deletePva_op(final int lnPosition, final int lnId_Op, final boolean isWeb) {

        // Display a message to confirm delete operation
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Display confirmation message
        builder.setMessage(R.string.askDeleteCurrentRecord)
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> {

                    // Show wait message
                    waitImageView.setVisibility(View.VISIBLE);
                    waitTextView.setText(R.string.pleaseWait);
                    waitTextView.setVisibility(View.VISIBLE);
                    waitTextView.setTextColor(Color.rgb(0,128,64));

                    // Work with cloud or local db
                    if (isWeb) {
                        // The isWeb flag captured in getView picks the path; both receive the list
                        // position to remove and the Id_Op to delete.
                        deleteWebPva_Op(lnPosition, lnId_Op);
                    } else {
                        deleteLocalPva_Op(lnPosition, lnId_Op);
                    }
                })
                .setNegativeButton("No", (dialog, which) -> {
                });

        // No does nothing, and the dialog cannot be dismissed any other way, so the list stays
        // unchanged unless Yes is chosen.
        AlertDialog alert = builder.create();

        alert.setTitle(R.string.warning);
        alert.show();

    }

    /**
     * Asks the web server to delete line lnId_Op on a background thread, then removes the row at
     * lnPosition on the UI thread when the reply's Response is exactly "Done". Removal is by
     * index, so lnPosition must still point at that line when the reply arrives.
     */
    @SuppressLint("SetTextI18n")
    private void deleteWebPva_Op(final int lnPosition, final int lnId_Op) {

        // Prepare request to web server
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            boolean llOk = false;
            String lcResponse = "Unable to load data !";
            JSONArray jsonArray = null;

            @Override
            public void run() {
                lcResponse = "";
                // DeletePvaOp takes the line's Id_Op, not the document Id.
                String lcUrl = util.Setup_wsAddress +"/api.php?DeletePvaOp" +
                        "&db=" + util.Setup_CryptedDbName +
                        "&Id_Op=" + lnId_Op;
                System.out.println(">>>>> lcUrl : " + lcUrl);
                try {
                    // lcUrl Request
                    URL url = new URL(lcUrl);

                    // Open connection
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    // Store the result into a string
                    StringBuilder stringBuilder = new StringBuilder();
                    String String_Json;
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    while ((String_Json = bufferedReader.readLine()) != null) {
                        stringBuilder.append(String_Json).append("\n");
                    }
                    bufferedReader.close();

                    // Close Connexion
                    con.disconnect();

                    // Only the first element's Response key is read; a reply without it throws
                    // JSONException and keeps llOk false.
                    String lcResult = stringBuilder.toString().trim();

                    //Convert JSONString to JSONArray
                    jsonArray = new JSONArray(lcResult);

                    // Extract Response from json array
                    jsonObject = jsonArray.getJSONObject(0);

                    // Extract response
                    lcResponse = jsonObject.getString("Response");

                    // Set return code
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
                ((Activity)context).runOnUiThread(() -> {

                    // Show deletion result to User
                    if (llOk && lcResponse.equals("Done")) {
                        // Both conditions are needed: llOk is set whenever the reply parses, but
                        // only an exact "Done" removes the line from the list.
                        pva_op_ArrayList.remove(lnPosition);
                        Toast.makeText(context, getString(R.string.recordDeleted) ,Toast.LENGTH_SHORT).show();
                        // Setting the adapter again redraws the list without the removed row.
                        listView.setAdapter(pva_op_Adapter);
                        waitTextView.setVisibility(View.GONE);
                    } else {
                        // An empty Response or a null exception message falls back to
                        // unableToDeleteRecord so the toast and wait text are never blank.
                        if (lcResponse == null || lcResponse.isEmpty()) {
                            lcResponse = getString(R.string.unableToDeleteRecord);
                        }
                        Toast.makeText(context, lcResponse ,Toast.LENGTH_SHORT).show();
                        waitTextView.setText(lcResponse);
                        waitTextView.setTextColor(Color.RED);

                        // Log error to our Log Table
                        oSQL.Add_Log_Error("pva_op_Activity.deleteWebPva_Op()", lcResponse);
                    }

                    // Hide wait ImageView
                    waitImageView.setVisibility(View.GONE);
                });
            }
        });
        service.shutdown();

    }

    /**
     * Deletes line lnId_Op from the local pva_op table on the UI thread, then removes the row at
     * lnPosition from the shared list and redraws it; it opens and closes its own database helper.
     */
    private void deleteLocalPva_Op(int lnPosition, int lnId_Op) {
        // A fresh lookup of the list view that onResume also stores in the listView field.
        ListView listView = findViewById(R.id.pva_op_ListView);

        // Delete the current record on local Db (from sale operations 'pva_op' Table)
        MySQL oSQL = new MySQL(context);

        // Plus disconnect from db
        oSQL.SqlCmd("DELETE FROM pva_op WHERE Id_op = " + lnId_Op);
        // Closing here releases only this method's helper; the activity's oSQL field stays usable.
        oSQL.close();

        // Remove the record from the table
        pva_op_ArrayList.remove(lnPosition);

        // Display message container
        Toast.makeText(context, "Record deleted" ,Toast.LENGTH_SHORT).show();

        // Reload data
        listView.setAdapter(pva_op_Adapter);

        // Hide wait message
        waitTextView.setVisibility(View.GONE);
        waitImageView.setVisibility(View.GONE);

    }

    // Send data to the web
    private void sendCmdClick(int lnId) {

        // Show wait message
        waitImageView.setVisibility(View.VISIBLE);
        waitTextView.setText(R.string.pleaseWait);
        waitTextView.setTextColor(Color.rgb(0,128,64));
        waitTextView.setVisibility(View.VISIBLE);

        System.out.println(">>>>>> pva_op_Activity.Setup_Login (private void sendCmdClick) : " + util.Setup_Login);

        // Prepare for data transmission
        Ws ws = new Ws();

        // Send this record to the web
        oSQL.SqlCmd("UPDATE pva SET position = 0, State = -1 WHERE 1");
        // The previous update sets every pva row to position 0 and State -1, so after this one
        // this document is the only row with position 1 and State 0 when ws.PostRequest is called
        // with its Id.
        oSQL.SqlCmd("UPDATE pva SET position = 1, State = 0 WHERE Id = " + lnId);
        ws.PostRequest(this, lnId, 1);

        // After delay, verify if data was sent !
        final Handler handler = new Handler();
        // Success is judged 2000 ms later: a row PostRequest marked State 2 (sent) is removed with
        // its lines, and the pva row with this Id having disappeared means done. A send still in
        // progress at that moment is reported as a failure, logged, and SendCmd is shown again.
        handler.postDelayed(() -> {
            // Lines go first because their subquery needs the pva row with State 2 to still exist;
            // deleting the header first would leave its pva_op lines behind.
            oSQL.getWritableDatabase().execSQL("DELETE FROM pva_op WHERE Id IN (SELECT Id FROM pva WHERE Id = ? AND State = 2)", new Object[]{lnId});
            oSQL.getWritableDatabase().execSQL("DELETE FROM pva WHERE Id = ? AND State = 2", new Object[]{lnId});

            // Verify if we still have records to send
            int lnMax = oSQL.CountRec("pva", "Id = " + lnId);
            System.out.println(">>>>> lnMax = " + lnMax);
            // Zero means the header was removed above, so the send counts as done and the activity
            // closes; a remaining header row means its State was not 2 when the delay ran out.
            if (lnMax == 0) {
                waitTextView.setVisibility(View.GONE);
                Toast.makeText(this, R.string.done, Toast.LENGTH_LONG).show();

                // Go back to calling Activity
                finish();
            } else {
                // Log error to our Log Table
                oSQL.Add_Log_Error("pva_op_Activity.sendCmdClick()", getString(R.string.unableToSendData));

                // Show error
                waitTextView.setText(R.string.unableToSendData);
                waitTextView.setTextColor(Color.RED);

                // Show buttons (for user)
                SendCmd.setVisibility(View.VISIBLE);

            }

            // Hide wait message
            waitImageView.setVisibility(View.GONE);
        }, 2000);

    }

}
