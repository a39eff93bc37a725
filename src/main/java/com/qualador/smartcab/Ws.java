/*
 * Talks to a remote PHP web service in two ways: it posts one stored pva document with its pva_op
 * lines through a Volley request, and it runs a start-up chain that checks the service, the remote
 * database and the company name, then reloads the local user, depots, color and size tables. Each
 * chain step builds a new MySQL helper, reads one URL on a fresh single-thread executor, and hands
 * the parsed result to a runOnUiThread lambda. That lambda starts the next step only on success,
 * so the order is is_WsConnected, is_DbConnected, GetCompanyName, importUser, importDepots,
 * importColor, importSize. Any failure paints the status text red, hides the wait image and ends
 * the chain. The steps share this object's fields and the static util settings, and the context
 * passed in must be an Activity because every step casts it for runOnUiThread. PostRequest tracks
 * the pva row through State 1 when the body is built, then 2 or 3 from the reply.
 */
package com.qualador.smartcab;

import static android.graphics.Color.RED;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the whole chain: each step rewrites the fields below, and later steps and
 * UI callbacks read what the earlier ones left there.
 */
public class Ws {

    /**
     * Replaced by each chain step. The UI lambdas use whichever helper the latest assignment left,
     * not always the one their own step created.
     */
    MySQL oSQL;
    /**
     * lcResponse holds status text across threads: importUser and importDepots read the last
     * Response text in the background and test it on the UI thread. is_DbConnected and
     * GetCompanyName declare their own lcResponse inside their runnables, so those two steps leave
     * this field untouched.
     */
    String lcUrl, lcErrorMessage, lcResponse;
    /**
     * Looked up again inside each UI lambda. The early-exit branch of GetCompanyName uses them as
     * an earlier step left them, so that branch needs an earlier lookup to have run.
     */
    TextView wsVersionTextView, companyNameTextView;
    ImageView waitImageView;


    /**
     * Sends pva row lnId and all its pva_op lines as form fields to api_post_pva.php and returns
     * at once. The outcome reaches the caller only through pva.State and a toast: 1 while the body
     * is built, 2 on a "Done" reply, 3 on any other reply or a transport error. lnPosition selects
     * the rows set to State 1, while lnId selects the rows read and the row given the final state.
     */
    public void PostRequest(Context context, int lnId, int lnPosition){

        // A new request queue is created for each post, so no queue object is kept between calls.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // This local helper shadows the oSQL field. Both listeners and getParams below use this
        // one, so a chain step running at the same time cannot swap it out.
        MySQL oSQL = new MySQL(context);

        // The address comes from util.Setup_wsAddress as it stands when the request is built, with
        // the endpoint name appended.
        String url = util.Setup_wsAddress + "/api_post_pva.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            System.out.println(">>>>> Ws.PostRequest(1) : response : " + response);
            if (response.equals(null) ){
                response = "Error ! " + context.getString(R.string.unableToSendData);
            }
            // Preset to the "unable to send" text. If the reply cannot be parsed, this text stays,
            // the "Done" test fails, and the toast shows this message.
            lcResponse = context.getString(R.string.unableToSendData);
            JSONArray jsonArray;
            try {
                // The reply must be a JSON array whose first object holds "Response". For example,
                // [{"Response":"Done"}] gives lcResponse "Done", and any other value there takes
                // the else branch.
                jsonArray = new JSONArray(response);
                lcResponse = jsonArray.getJSONObject(0).getString("Response");
                System.out.println(">>>>> lcResponse : " + lcResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the exact reply "Done" marks the local pva row State 2 (sent); the caller then
            // removes it with its pva_op rows. Any other reply, including JSON that cannot be
            // parsed, keeps them for a later send.
            if (lcResponse.equals("Done")){
                // Bound as a parameter, so lnId reaches SQLite as a value rather than as SQL text.
                oSQL.getWritableDatabase().execSQL("UPDATE pva SET State = 2 WHERE Id = ?", new Object[]{lnId});

                Toast.makeText(context, R.string.done, Toast.LENGTH_LONG).show();

                System.out.println(">>>>> Ws.PostRequest(4) : Done");

            } else{
                // State 3 marks a refused post, so a waiting export counts its reply as arrived.
                oSQL.getWritableDatabase().execSQL("UPDATE pva SET State = 3 WHERE Id = ?", new Object[]{lnId});

                // The raw reply is logged, not the parsed text, so the log keeps the exact body
                // the server sent.
                oSQL.Add_Log_Error("Ws.PostRequest(2)", response);
                Toast.makeText(context, lcResponse, Toast.LENGTH_LONG).show();

                // Cleared so that the check after the try logs only a message captured from one of
                // the exceptions below.
                lcResponse = "";
                try {
                    System.out.println(">>>>> Ws.PostRequest(3) : " + response);

                    // util.getCurrentActivity declares these checked reflective exceptions, which
                    // is why the catch list below exists. The views are searched in whatever
                    // activity it returns, not in the context passed in.
                    TextView waitTextView = util.getCurrentActivity().findViewById(R.id.waitTextView);
                    waitImageView = util.getCurrentActivity().findViewById(R.id.waitImageView);
                    // The raw reply is shown in red and the wait image is made visible again, so
                    // the user sees the server's own wording.
                    waitTextView.setText(response);
                    waitTextView.setTextColor(Color.RED);
                    waitImageView.setVisibility(VISIBLE);


                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    lcResponse = e.getMessage();
                }
                // Runs only when getCurrentActivity failed, because lcResponse was emptied just
                // before the try.
                if (!lcResponse.isEmpty()){
                    oSQL.Add_Log_Error("Ws.PostRequest()", lcResponse);
                }
            }
        }, error -> {
            // A transport failure is logged and marked State 3, as a refused post; the rows stay in
            // the table and nothing is shown to the user.
            oSQL.getWritableDatabase().execSQL("UPDATE pva SET State = 3 WHERE Id = ?", new Object[]{lnId});
            // The message is fixed text; the Volley error object is not recorded.
            oSQL.Add_Log_Error("Ws.PostRequest(5)", "Post Data response failed !");
        } ) {
            // Volley calls this when it builds the request body, so the database work here runs at
            // send time rather than when PostRequest is called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String SQLCmd;

                // The row is chosen by Position, not by Id, so every pva row sharing lnPosition is
                // set to State 1.
                SQLCmd = "UPDATE pva SET State = 1 WHERE Position = " + lnPosition;
                oSQL.SqlCmd(SQLCmd);

                // The encrypted database name is sent as "db" and is logged on each post; it is
                // not part of the flag string.
                String lcCryptedDbName = util.Setup_CryptedDbName;
                oSQL.Add_Log_Error("Ws.PostRequest(Map).lcCryptedDbName", lcCryptedDbName);
                // The sub-select counts the pva_op lines of lnId as Nbr; three lines give Nbr 3.
                // The join yields a row only when at least one pva_op line exists, and the loop
                // below reads the first row without checking moveToFirst.
                SQLCmd = "SELECT Date, Societe, Depot1, Depot2, Login, TypePiece, Terminal, b.Nbr" +
                        " FROM pva AS a" +
                        " JOIN (SELECT Id, SUM(1) AS Nbr FROM pva_op WHERE Id = " + lnId  + ") AS b ON b.Id = a.Id" +
                        " WHERE a.Id = " + lnId;
                Cursor pva_Cursor = oSQL.Select(SQLCmd);
                pva_Cursor.moveToFirst();

                // Runs once for each pva row with Id lnId, and each pass writes into the same map,
                // so later rows overwrite earlier keys.
                do{
                    String lcDate, lcSociete, lcDepot1, lcDepot2, lcLogin, lcTypePiece, lcTerminal, lcNbr;
                    String lcRef, lcCAB, lcSKU, lcQte, lcNbr_Colis, lcId_Color, lcId_Size;

                    // The column indexes follow the SELECT order above: Date 0, Societe 1, Depot1
                    // 2, Depot2 3, Login 4, TypePiece 5, Terminal 6, Nbr 7.
                    lcDate = pva_Cursor.getString(0);
                    lcSociete = pva_Cursor.getString(1);
                    lcDepot1 = String.valueOf(pva_Cursor.getInt(2));
                    lcDepot2 = String.valueOf(pva_Cursor.getInt(3));
                    lcLogin = pva_Cursor.getString(4);
                    lcTypePiece = pva_Cursor.getString(5);
                    lcTerminal = String.valueOf(pva_Cursor.getInt(6));
                    lcNbr = String.valueOf(pva_Cursor.getInt(7));

                    // The keyword is read from setup and decrypted on every pass and is used only
                    // to compute lcFlag; it is never put into the params.
                    String lcDecryptedKeyWord = util.Decrypt(oSQL.GetSetup("KeyWord"));

                    // The flag signs the header values with the decrypted keyword
                    String lcFlagString = lcDate + lcSociete + lcDepot1 + lcDepot2 + lcLogin + lcTypePiece + lcNbr;
                    // The prepared string, not the raw concatenation, is both signed and sent as
                    // FlagString, so the two always match.
                    lcFlagString = util.prepareFlagString(lcFlagString);
                    String lcFlag = util.GenerateFlag(lcDecryptedKeyWord, lcFlagString);

                    // These two go into the form body as ordinary fields; the request's
                    // Content-Type header comes from getHeaders below.
                    params.put("Content-Type", "application/json;x-www-form-urlencoded;charset=UTF-8");
                    params.put("Accept-Charset", "UTF-8");

                    params.put("db", lcCryptedDbName);
                    params.put("FlagString", lcFlagString);
                    params.put("Flag", lcFlag);

                    params.put("Date", lcDate);
                    params.put("Societe", lcSociete);
                    params.put("Depot1", lcDepot1);
                    params.put("Depot2", lcDepot2);
                    params.put("Login", lcLogin);
                    params.put("TypePiece", lcTypePiece);
                    params.put("Terminal", lcTerminal);
                    params.put("Nbr", lcNbr);


                    // Line query for the same Id. The do-while below also reads its first row
                    // without checking whether the cursor is empty.
                    SQLCmd = "SELECT Ref, CAB, SKU, Qte, Nbr_Colis, Id_Color, Id_Size FROM pva_op WHERE Id = " + lnId;
                    Cursor pva_op_Cursor = oSQL.Select(SQLCmd);
                    pva_op_Cursor.moveToFirst();

                    // Line fields are numbered from 1. Two lines give Ref1 to Id_Size1 and Ref2 to
                    // Id_Size2, and Nbr above tells the receiver how many suffixes to expect.
                    int i=0;
                    do{
                        i++;

                        lcRef = pva_op_Cursor.getString(0);
                        lcCAB = pva_op_Cursor.getString(1);
                        lcSKU = pva_op_Cursor.getString(2);
                        // The numeric columns are read with getInt and sent as decimal text.
                        lcQte = String.valueOf(pva_op_Cursor.getInt(3));
                        lcNbr_Colis = String.valueOf(pva_op_Cursor.getInt(4));
                        lcId_Color = String.valueOf(pva_op_Cursor.getInt(5));
                        lcId_Size = String.valueOf(pva_op_Cursor.getInt(6));

                        params.put("Ref" + i, lcRef);
                        params.put("CAB" + i, lcCAB);
                        params.put("SKU" + i, lcSKU);
                        params.put("Qte" + i, lcQte);
                        params.put("Nbr_Colis" + i, lcNbr_Colis);
                        params.put("Id_Color" + i, lcId_Color);
                        params.put("Id_Size" + i, lcId_Size);

                    } while (pva_op_Cursor.moveToNext());
                    // Each line cursor is closed before the next header row is read.
                    pva_op_Cursor.close();
                } while (pva_Cursor.moveToNext());
                pva_Cursor.close();

                // The helper is closed once the body is built. The response listeners then call
                // getWritableDatabase on this same object.
                oSQL.close();

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // Queuing returns at once; the listeners above run later on the main thread.
        requestQueue.add(stringRequest);
    }


    /**
     * First chain step. It must be called on the UI thread, because the empty-address branch
     * touches the views directly, and the context must be the Activity for runOnUiThread. An empty
     * address fails at once with no network call; otherwise GetVersion is fetched in the
     * background and compared to util.Setup_Ws_Correct_Version.
     */
    public void is_WsConnected(Context context, Activity activity){

        oSQL = new MySQL(context);
        // With no address, every status view is set at once and the method returns, so no later
        // step runs.
        if (util.Setup_wsAddress.isEmpty()){
            util.is_Webservice_Connected = false;
            oSQL.Add_Log_Error("Ws.is_connected()", "setup_wsAddress is empty !");

            wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
            wsVersionTextView.setText(activity.getString(R.string.wsNotConnected));
            wsVersionTextView.setTextColor(RED);

            companyNameTextView = activity.findViewById(R.id.companyNameTextView);
            companyNameTextView.setText(R.string.dbNotConnected);
            companyNameTextView.setTextColor(RED);

            waitImageView = activity.findViewById(R.id.waitImageView);
            waitImageView.setVisibility(GONE);
            return;
        }

        // A new executor is made for each call, so two calls run their checks on separate threads.
        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {
            // These fields carry the background result to the second UI lambda, which reads them
            // after the network work has finished.
            String lcResult;
            String lcWS_Version;
            JSONArray jsonArray = null;
            boolean llOk=false;

            @Override
            public void run() {

                ((Activity) context).runOnUiThread(()->{
                    wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);

                    wsVersionTextView.setText(R.string.checkForWS);
                    wsVersionTextView.setTextColor(Color.rgb(0,128,64));
                });

                // Emptied so that, later, an empty value means no exception message was captured.
                lcResponse = "";
                lcUrl = util.Setup_wsAddress + "/api.php?GetVersion";

                System.out.println(">>>>> Ws.is_WsConnected(), Url : " + lcUrl );

                try{
                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    // Lines are joined with "\n" and the whole is trimmed, so the JSON parser gets
                    // the body without its trailing newline.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += "\n";
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();
                    con.disconnect();
                    lcResult = stringBuilder.toString().trim();

                    // Expects [{"WS_Version":"..."}]. A missing key throws JSONException, and llOk
                    // stays false.
                    jsonArray = new JSONArray(lcResult);
                    lcWS_Version = jsonArray.getJSONObject(0).getString("WS_Version");
                    llOk = true;

                } catch (MalformedURLException e) {
                    // The exception message becomes the red status text shown below.
                    lcResponse = e.getMessage();
                    e.printStackTrace();
                } catch (IOException e) {
                    lcResponse = e.getMessage();
                    e.printStackTrace();
                } catch (JSONException e) {
                    lcResponse = e.getMessage();
                    e.printStackTrace();
                }

                ((Activity) context).runOnUiThread(()->{
                    wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);

                    // Either a failed request or an empty version counts as not connected. When no
                    // exception text was captured, the generic "not connected" string is shown
                    // instead.
                    if (!llOk || (lcWS_Version == null || lcWS_Version.isEmpty())) {
                        if (lcResponse.isEmpty()){
                            lcResponse = activity.getString(R.string.wsNotConnected);
                        }
                        util.is_Webservice_Connected = false;
                        wsVersionTextView.setText(lcResponse);
                        wsVersionTextView.setTextColor(RED);

                        companyNameTextView.setText(R.string.dbNotConnected);
                        companyNameTextView.setTextColor(RED);

                        waitImageView.setVisibility(GONE);
                        oSQL.Add_Log_Error("ws.is_WsConnected()", lcResponse);

                    } else{

                        // The remote version must match util.Setup_Ws_Correct_Version exactly.
                        if (!lcWS_Version.equals(util.Setup_Ws_Correct_Version)) {
                            // The message shows both the remote version and the expected one, so
                            // the user can tell which side differs.
                            lcErrorMessage = "Incorrect WebService version !\n\nRemonte version : "
                                    + lcWS_Version
                                    + "\nProgram version : " + util.Setup_Ws_Correct_Version
                                    + "\n\nPlease install last version of Orbis Scanner® or install new WebService.";
                            wsVersionTextView.setText(lcErrorMessage);
                            wsVersionTextView.setTextColor(RED);
                            Toast.makeText(context, "WS version must be " + util.Setup_Ws_Correct_Version + " !", Toast.LENGTH_SHORT).show();
                            oSQL.Add_Log_Error("ws.is_WsConnected()", lcErrorMessage);
                            util.is_Webservice_Connected = false;
                            waitImageView.setVisibility(GONE);

                        } else{
                            // Web service is up: go on with the database check
                            util.is_Webservice_Connected = true;
                            // On a match the version line is hidden, and the database check starts
                            // from this UI lambda on its own executor.
                            wsVersionTextView.setVisibility(GONE);
                            is_DbConnected(context, activity);
                        }
                    }
                });
            }
        });
    }

    /**
     * Second chain step: it asks VerifyConnexion whether the encrypted database name is reachable,
     * sets util.is_DbConnected, and on success calls GetCompanyName.
     */
    public void is_DbConnected(Context context, Activity activity){

        oSQL = new MySQL(context);

        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {
            // This lcResponse belongs to the runnable and shadows the class field, so this step
            // never changes the shared status text.
            String lcResult, lcResponse;
            boolean llOk=false;
            JSONArray jsonArray = null;

            @Override
            public void run() {

                ((Activity) context).runOnUiThread(()->{
                    wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);

                    companyNameTextView.setText(R.string.checkForDb);
                    companyNameTextView.setTextColor(Color.rgb(0,128,64));

                    if (util.Setup_dbName.isEmpty()){
                        waitImageView.setVisibility(GONE);

                        companyNameTextView.setText(R.string.dbNotConnected);
                        companyNameTextView.setTextColor(RED);

                        return;
                    }
                });
                // The encrypted name is appended as the db query value.
                lcUrl = util.Setup_wsAddress + "/api.php?VerifyConnexion&db=" + util.Setup_CryptedDbName;

                System.out.println(">>>>> Ws.is_DbConnected(), Url : " + lcUrl );
                try{

                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    StringBuilder stringBuilder = new StringBuilder();

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += "\n";
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();

                    con.disconnect();

                    lcResult = stringBuilder.toString().trim();

                    // A reply such as [{"Response":"Done"}] counts as connected. Any other text is
                    // logged below and stops the chain.
                    jsonArray = new JSONArray(lcResult);
                    lcResponse = jsonArray.getJSONObject(0).getString("Response");

                    llOk = true;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((Activity) context).runOnUiThread(()-> {

                    // Any exception leaves llOk false, so is_DbConnected is set false and a fixed
                    // message naming Setup_dbName is logged.
                    if (!llOk){
                        util.is_DbConnected = false;
                        oSQL.Add_Log_Error("ws.importUser()", activity.getString(R.string.unableToConnectOnDatabase)
                                + " " + util.C2C(util.Setup_dbName) + " !");
                    } else{
                        // The database counts as connected only when Response is exactly "Done".
                        // Any other reply stops the chain at this step and is logged.
                        util.is_DbConnected = lcResponse.equals("Done");
                        if (!util.is_DbConnected) oSQL.Add_Log_Error("ws.is_DbConnected()", lcResponse);
                    }

                    if (!util.is_DbConnected) {
                        String lcCompanyName;
                        // With a stored company name X, the text reads "(X) " followed by the "not
                        // connected" string; with none, it shows only the "database not connected"
                        // string.
                        if (util.Setup_Societe.isEmpty()){
                            lcCompanyName = context.getString(R.string.dbNotConnected);
                        } else{
                            lcCompanyName = "(" + util.Setup_Societe + ") " + context.getString(R.string.notConnected);
                        }

                        companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                        companyNameTextView.setText(lcCompanyName);
                        companyNameTextView.setTextColor(RED);

                        waitImageView = activity.findViewById(R.id.waitImageView);
                        waitImageView.setVisibility(GONE);

                    } else{
                        // Called from the UI thread, as is_DbConnected itself was.
                        GetCompanyName(context, activity);
                    }
                });
            }
        });
    }

    /**
     * Third chain step. It loads the cached company name from setup first, so every failure path
     * can still show it. When the service is down it stops at once; otherwise it fetches
     * GetCompany, stores a valid name in setup and the title, and starts importUser when the
     * request parsed.
     */
    public void GetCompanyName(Context context, Activity activity){

        oSQL = new MySQL(context);
        // Read before any network call, so the offline branch and the failure branches below
        // always have the last stored name.
        util.Setup_Societe = oSQL.GetSetup("Setup_Societe");


        // This branch uses companyNameTextView and waitImageView as an earlier step left them,
        // since it does no lookup of its own.
        if (!util.is_Webservice_Connected){

            if (!util.Setup_Societe.isEmpty()){
                activity.setTitle("(" + util.Setup_Societe + ")");
            }

            companyNameTextView.setText(R.string.dbNotConnected);
            companyNameTextView.setTextColor(RED);
            waitImageView.setVisibility(GONE);
            return;
        }

        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {
            // Shadows the class lcResponse, as in is_DbConnected; here it holds the company name
            // itself.
            String lcResult, lcResponse;
            JSONArray jsonArray = null;
            boolean llOk=false;

            @Override
            public void run() {

                ((Activity) context).runOnUiThread(()-> {
                    wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);

                    companyNameTextView.setText(R.string.checkForCompanyName);
                    companyNameTextView.setTextColor(Color.rgb(0,128,64));
                });

                // The company name is requested for the same encrypted database name used by the
                // other steps.
                lcUrl = util.Setup_wsAddress + "/api.php?GetCompany&db=" + util.Setup_CryptedDbName;
                System.out.println(">>>>> Ws.GetCompanyName(), Url : " + lcUrl );
                try{

                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += "\n";
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();

                    con.disconnect();
                    lcResult = stringBuilder.toString().trim();
                    jsonArray = new JSONArray(lcResult);

                    // On success, the "Response" value is the company name, not a status word.
                    lcResponse = jsonArray.getJSONObject(0).getString("Response");
                    llOk = true;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This block runs on the UI thread, before the UI update below.
                ((Activity) context).runOnUiThread(() -> { if (!llOk) {

                    waitImageView = activity.findViewById(R.id.waitImageView);
                    waitImageView.setVisibility(GONE);

                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    oSQL.Add_Log_Error("ws.getCompanyName()", activity.getString(R.string.errorGetCompanyName));

                    // When the request failed, the cached name is shown with the "not connected"
                    // suffix, or the "database not connected" text when none is stored.
                    if (util.Setup_Societe.isEmpty()){
                        companyNameTextView.setText(R.string.dbNotConnected);
                    } else{
                        companyNameTextView.setText("(" + util.Setup_Societe + ") "
                                + activity.getString(R.string.notConnected));
                    }
                } });

                ((Activity) context).runOnUiThread(() -> {
                    // A fresh helper is made here; the oSQL field now points to it for the steps
                    // that follow.
                    oSQL = new MySQL(context);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);


                    // A null, empty or "Error"-containing reply is not taken as a name. Null
                    // happens when the request failed before lcResponse was set, so on failure
                    // both lambdas change the text.
                    if (lcResponse == null || lcResponse.isEmpty() || lcResponse.contains("Error")){
                        String lcWsError = "";
                        if (lcResponse != null && lcResponse.contains("Error")){
                            lcWsError = "\n" + lcResponse;
                        }
                        oSQL.Add_Log_Error("Ws.Traitement_GetCompanyName()","Unable to read company name !"
                                + lcWsError);

                        // Read again from setup, so the text shows the stored name and not the
                        // rejected reply.
                        util.Setup_Societe = oSQL.GetSetup("Setup_Societe");

                        String lcCompanyNameValue;
                        if (util.Setup_Societe.isEmpty()){
                            lcCompanyNameValue = activity.getString(R.string.dbNotConnected);
                        } else{
                            lcCompanyNameValue = "(" + util.Setup_Societe + ") "
                                    + activity.getString(R.string.notConnected);
                        }
                        companyNameTextView.setText(lcCompanyNameValue);
                        companyNameTextView.setTextColor(RED);

                    }
                    else{

                        // Only a reply that passed the test above is saved, both in
                        // util.Setup_Societe and in the setup table, and it becomes the activity
                        // title.
                        util.Setup_Societe = lcResponse;
                        oSQL.PutSetup("Setup_Societe", util.Setup_Societe);
                        activity.setTitle(util.Setup_Societe);

                        companyNameTextView.setText(util.Setup_Societe);
                        companyNameTextView.setTextColor(Color.BLUE);
                    }

                    // Only llOk decides whether the chain goes on. A parsed reply such as
                    // [{"Response":"Error ..."}] sets llOk true, so importUser still runs after
                    // the red text.
                    if (!llOk){
                        companyNameTextView.setText(R.string.errorGetCompanyName);
                        companyNameTextView.setTextColor(RED);
                        waitImageView.setVisibility(GONE);
                    } else{
                        importUser(context, activity);
                    }
                });
            }
        });
    }

    /** The text of the reply's last status object ("Response"), empty when it has none. */
    private String importStatus(JSONArray jsonArray) throws JSONException {
        String lcStatus = "";
        // Every object is scanned and the last one holding "Response" wins. For
        // [{"Login":"A"},{"Response":"Error x"}], the result is "Error x".
        for (int i=0; i<jsonArray.length();i++){
            if (jsonArray.getJSONObject(i).has("Response")) lcStatus = jsonArray.getJSONObject(i).getString("Response");
        }
        return lcStatus;
    }

    /**
     * Fourth chain step: it replaces the local user table with the GetUser rows and calls
     * importDepots when at least one object was read and no status contains "Error".
     */
    public void importUser(Context context, Activity activity){

        oSQL = new MySQL(context);

        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {
            String lcResult;
            JSONArray jsonArray=null;
            boolean llOk=false;

            @Override
            public void run() {

                ((Activity) context).runOnUiThread(()-> {
                    wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);

                    companyNameTextView.setText(R.string.import_users_access);
                    companyNameTextView.setTextColor(Color.rgb(0,128,64));


                });

                // The URL is built in the background thread, after the UI lambda above has been
                // posted.
                lcUrl = util.Setup_wsAddress + "/api.php?GetUser&db=" + util.Setup_CryptedDbName;
                System.out.println(">>>>> Ws.importUser(), Url : " + lcUrl );
                // Replaces the helper made at the start of this method; the inserts below use this
                // one.
                oSQL = new MySQL(context);

                try{

                    String lcLogin, lcNom, lcCarte;
                    int lnMax;
                    // The nine integer columns are copied from the reply as they are, by key name.
                    int a1, a2, b1, b2, b3, b4, b5, b6, b7;

                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += "\n";
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();

                    con.disconnect();
                    lcResult = stringBuilder.toString().trim();
                    jsonArray = new JSONArray(lcResult);
                    lnMax = jsonArray.length();
                    String SQLCmd;

                    // An error status stops the import here, before the table is dropped, so the
                    // rows already stored stay.
                    lcResponse = importStatus(jsonArray);
                    // Throwing here jumps to the catch, which leaves llOk false. The UI check
                    // below then sees "Error" in lcResponse and logs the server text.
                    if (lcResponse.contains("Error")) throw new JSONException(lcResponse);

                    // The table is dropped and recreated only after the status check, so from here
                    // on the old rows are gone even if an insert fails.
                    oSQL.DropCreateTable("user");

                    for (int i=0; i<lnMax;i++){

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // A status object is logged and skipped. Any object whose JSON text
                        // contains "Response" anywhere is treated this way.
                        if (jsonObject.toString().contains("Response")) {
                            lcResponse = jsonObject.getString("Response");
                            oSQL.Add_Log_Error("ws.getUser()", lcResponse);
                            Log.e("ws()", "getUser() : " + lcResponse);
                        } else{
                            // Login and Nom are trimmed and upper-cased, so " jdoe " is stored as
                            // "JDOE"; Carte is only trimmed.
                            lcLogin = jsonObject.getString("Login").trim().toUpperCase();
                            lcNom = jsonObject.getString("Nom").trim().toUpperCase();
                            lcCarte = jsonObject.getString("Carte").trim();

                            a1 = jsonObject.getInt("a1");
                            a2 = jsonObject.getInt("a2");
                            b1 = jsonObject.getInt("b1");
                            b2 = jsonObject.getInt("b2");
                            b3 = jsonObject.getInt("b3");
                            b4 = jsonObject.getInt("b4");
                            b5 = jsonObject.getInt("b5");
                            b6 = jsonObject.getInt("b6");
                            b7 = jsonObject.getInt("b7");

                            // String values pass through util.C2C and integers are appended as
                            // they are; the values are built into the SQL text, not bound as
                            // parameters.
                            SQLCmd = "INSERT INTO user (Login, Nom, Carte, a1, a2, b1, b2, b3, b4, b5, b6, b7) " +
                                    "VALUES (" +
                                    util.C2C(lcLogin) + ", " +
                                    util.C2C(lcNom) + ", " +
                                    util.C2C(lcCarte) + ", " +
                                    a1 + ", " +
                                    a2 + ", " +
                                    b1 + ", " +
                                    b2 + ", " +
                                    b3 + ", " +
                                    b4 + ", " +
                                    b5 + ", " +
                                    b6 + ", " +
                                    b7 + ")";

                            oSQL.SqlCmd(SQLCmd);
                        }
                        // Set inside the loop, so an empty array leaves llOk false and the step
                        // reports failure, with the user table already recreated empty.
                        llOk = true;
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((Activity)context).runOnUiThread(()-> {

                    // lcResponse is the class field. When the request failed before importStatus
                    // ran, it still holds whatever the previous step left there.
                    if ( !llOk || lcResponse.contains("Error") ) {
                        companyNameTextView.setText(R.string.errorImportUser);
                        companyNameTextView.setTextColor(RED);
                        waitImageView.setVisibility(GONE);
                        if (lcResponse.contains("Error")){
                            oSQL.Add_Log_Error("ws.importUser()", lcResponse);
                        } else{
                            oSQL.Add_Log_Error("ws.importUser()", activity.getString(R.string.errorImportUser));
                        }

                    }else{
                        // Reached only with llOk true and no "Error" in the status.
                        importDepots(context, activity);
                    }
                });
            }
        });
    }


    /**
     * Fifth chain step: it replaces the local depots table with the GetDepots Id and Titre pairs,
     * then calls importColor.
     */
    public void importDepots(Context context, Activity activity){

        oSQL = new MySQL(context);

        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {
            JSONArray jsonArray=null;
            boolean llOk=false;

            @Override
            public void run() {

                ((Activity) context).runOnUiThread(()->{
                    wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);

                    companyNameTextView.setText(R.string.importDepots);
                    companyNameTextView.setTextColor(Color.rgb(0,128,64));
                });

                // Replaces the helper from the start of this method; the drop and the inserts
                // below use it.
                oSQL = new MySQL(context);
                lcUrl = util.Setup_wsAddress + "/api.php?GetDepots&db=" + util.Setup_CryptedDbName;
                System.out.println(">>>>> Ws.importDepots(), Url : " + lcUrl );
                try{

                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += "\n";
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();

                    con.disconnect();

                    String lcResult = stringBuilder.toString().trim();

                    int lnMax, lnId;
                    String lcTitre, SQLCmd;

                    jsonArray = new JSONArray(lcResult);
                    // lnMax counts every object, status objects included; the loop tells them
                    // apart by their text.
                    lnMax = jsonArray.length();

                    // Only a status object from this reply can stop the chain below. An error status
                    // stops the import here, before the table is dropped, so the rows already stored
                    // stay.
                    lcResponse = importStatus(jsonArray);
                    if (lcResponse.contains("Error")) throw new JSONException(lcResponse);

                    oSQL.DropCreateTable("depots");

                    for (int i=0; i<lnMax;i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // A status object only updates lcResponse. Unlike importUser, it is not
                        // logged here.
                        if (jsonObject.toString().contains("Response")) {
                            lcResponse = jsonObject.getString("Response");

                        } else{
                            lnId = jsonObject.getInt("Id");
                            // Titre is trimmed but kept in its case.
                            lcTitre = jsonObject.getString("Titre").trim();
                            SQLCmd = "INSERT INTO depots (Id, Titre) VALUES (" + lnId + ", " + util.C2C(lcTitre) + ")";
                            oSQL.SqlCmd(SQLCmd);
                        }
                    }
                    // Set after the loop, so an empty array counts as success here, unlike
                    // importUser.
                    llOk = true;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((Activity) context).runOnUiThread(()-> {

                    // A failed request shows the depots error and logs either the server's "Error"
                    // text or the fixed message.
                    if ( !llOk || lcResponse.contains("Error") ) {
                        companyNameTextView.setText(R.string.errorImportDepots);
                        companyNameTextView.setTextColor(RED);
                        waitImageView.setVisibility(GONE);
                        if (lcResponse.contains("Error")){
                            oSQL.Add_Log_Error("ws.importDepots()", lcResponse);
                        } else{
                            oSQL.Add_Log_Error("ws.importDepots()", activity.getString(R.string.errorImportDepots));
                        }

                    } else{
                        importColor(context, activity);
                    }
                });
            }
        });
    }

    /**
     * Sixth chain step: it replaces the local color table with the GetColor Id and Libelle pairs,
     * then calls importSize.
     */
    public void importColor(Context context, Activity activity){

        oSQL = new MySQL(context);

        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {
            JSONArray jsonArray=null;
            boolean llOk=false;

            @Override
            public void run() {

                ((Activity) context).runOnUiThread(()->{
                    wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);

                    companyNameTextView.setText(R.string.importColor);
                    companyNameTextView.setTextColor(Color.rgb(0,128,64));
                });

                oSQL = new MySQL(context);
                // Emptied first, so text left by an earlier step cannot trip the "Error" test
                // below when this request fails.
                lcResponse = "";
                lcUrl = util.Setup_wsAddress + "/api.php?GetColor&db=" + util.Setup_CryptedDbName;
                System.out.println(">>>>> Ws.importColor(), Url :" + lcUrl);
                try{

                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += "\n";
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();

                    con.disconnect();

                    String lcResult = stringBuilder.toString().trim();

                    int lnId, lnMax;
                    String lcLibelle, SQLCmd;

                    jsonArray = new JSONArray(lcResult);
                    // lnMax counts every object in the reply, status objects included.
                    lnMax = jsonArray.length();

                    // An error status stops the import here, before the table is dropped, so the
                    // rows already stored stay.
                    lcResponse = importStatus(jsonArray);
                    if (lcResponse.contains("Error")) throw new JSONException(lcResponse);

                    // The table is recreated only after the status check has passed.
                    oSQL.DropCreateTable("color");

                    for (int i=0; i<lnMax;i++){

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        if (jsonObject.toString().contains("Response")) {
                            lcResponse = jsonObject.getString("Response");
                            // The status text is printed to standard output, not logged in the
                            // database.
                            System.out.println(">>>>> Ws.importColor(), Url : " + lcResponse);
                        } else{
                            lnId = jsonObject.getInt("Id");
                            // Libelle is trimmed and upper-cased, so " red " is stored as "RED".
                            lcLibelle = jsonObject.getString("Libelle").trim().toUpperCase();
                            SQLCmd = "INSERT INTO color (Id, Libelle) VALUES (" + lnId + ", " + util.C2C(lcLibelle) + ")";
                            oSQL.SqlCmd(SQLCmd);
                        }
                    }
                    // Set after the loop, so an empty array counts as success.
                    llOk = true;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((Activity)context).runOnUiThread(()->{
                    // Any status containing "Error" stops the chain here, as for users and depots.
                    if (!llOk || lcResponse.contains("Error") ){
                        companyNameTextView.setText(R.string.errorImportColor);
                        companyNameTextView.setTextColor(RED);
                        waitImageView.setVisibility(GONE);

                        if (lcResponse.contains("Error")){
                            oSQL.Add_Log_Error("ws.importColor()", lcResponse);
                        } else{
                            oSQL.Add_Log_Error("ws.importColor()", activity.getString(R.string.errorImportColor));
                        }
                        
                    } else{
                        // Reached only when the color table was reloaded and no status contained
                        // "Error".
                        importSize(context, activity);
                    }
                });
            }
        });
    }

    /**
     * Last chain step: it replaces the local size table with the GetSize Id and Libelle pairs. On
     * success it hides the company status text, and it hides the wait image in every case.
     */
    public void importSize(Context context, Activity activity){

        oSQL = new MySQL(context);

        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(new Runnable() {
            JSONArray jsonArray=null;
            boolean llOk=false;

            @Override
            public void run() {

                ((Activity) context).runOnUiThread(()->{
                    wsVersionTextView = activity.findViewById(R.id.wsVersionTextView);
                    companyNameTextView = activity.findViewById(R.id.companyNameTextView);
                    waitImageView = activity.findViewById(R.id.waitImageView);

                    companyNameTextView.setText(R.string.importSize);
                    companyNameTextView.setTextColor(Color.rgb(0,128,64));
                });

                // A fresh helper is used for the drop and the inserts below.
                oSQL = new MySQL(context);
                lcUrl = util.Setup_wsAddress + "/api.php?GetSize&db=" + util.Setup_CryptedDbName;
                System.out.println(">>>>> Ws.importSize(), Url : " + lcUrl);
                // Emptied so that a failed request shows only the generic size error.
                lcResponse = "";

                try{

                    URL url = new URL(lcUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String string_Json;
                    while ((string_Json = bufferedReader.readLine()) != null) {
                        string_Json += "\n";
                        stringBuilder.append(string_Json);
                    }
                    bufferedReader.close();

                    con.disconnect();

                    String lcResult = stringBuilder.toString().trim();

                    int lnId, lnMax;
                    String lcLibelle, SQLCmd;

                    jsonArray = new JSONArray(lcResult);
                    // lnMax counts every object, status objects included.
                    lnMax = jsonArray.length();
                    // An error status stops the import here, before the table is dropped, so the
                    // rows already stored stay.
                    lcResponse = importStatus(jsonArray);
                    if (lcResponse.contains("Error")) throw new JSONException(lcResponse);
                    // Reached only when no status contains "Error".
                    oSQL.DropCreateTable("size");

                    for (int i=0; i<lnMax;i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        if (jsonObject.toString().contains("Response")) {
                            lcResponse = jsonObject.getString("Response");
                        } else{
                            lnId = jsonObject.getInt("Id");
                            // Libelle is stored trimmed and upper-cased, as for colors.
                            lcLibelle = jsonObject.getString("Libelle").trim().toUpperCase();
                            SQLCmd = "INSERT INTO size (Id, Libelle) VALUES (" + lnId + ", " + util.C2C(lcLibelle) + ")";
                            oSQL.SqlCmd(SQLCmd);
                        }
                    }
                    // Set after the loop, so an empty array counts as success.
                    llOk = true;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((Activity)context).runOnUiThread(()->{

                    // This is the same rule as importColor: a status such as "Error: ..." stops here.
                    if (!llOk || lcResponse.contains("Error")){
                        companyNameTextView.setText(R.string.errorImportSize);
                        companyNameTextView.setTextColor(RED);
                        waitImageView.setVisibility(GONE);
                        if (lcResponse.contains("Error")){
                            oSQL.Add_Log_Error("ws.importSize()", lcResponse);
                        } else{
                            oSQL.Add_Log_Error("ws.importSize()", activity.getString(R.string.errorImportSize));
                        }

                    } else{
                        // Success hides the company line, leaving only the activity title set by
                        // GetCompanyName.
                        companyNameTextView.setVisibility(GONE);
                    }
                    // The chain ends here, so the wait image is hidden on both outcomes.
                    waitImageView.setVisibility(GONE);
                });
            }
        });
    }

}
