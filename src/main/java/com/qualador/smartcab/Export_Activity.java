/*
 * Exports pva records one request per Id, then removes those that were accepted, reporting
 * progress per document type. onCreate counts pva rows per TypePiece, keeps the totals in
 * typePiece_map and writes "(0/total)" labels; 500 ms later ExportPva numbers each Id that has
 * pva_op lines through the Position column, sets its State to 0 and posts it with Ws.
 * ExportPvaWait then polls pva by Position, rescheduling itself every 500 ms, until each numbered
 * row has State 2 or 3, values this class never writes itself. Finally rows with State 2 are
 * deleted from pva and pva_op, while State 3 and unnumbered rows stay.
 */
package com.qualador.smartcab;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a count per document type of pva records and posts each record through Ws. It then waits
 * until every posted record has its reply (State 2 sent, 3 refused) and deletes the exported rows
 * from pva and pva_op.
 */
public class Export_Activity extends AppCompatActivity {
    /**
     * Set to 10 at start, then to the percentage of Ids posted and later of rows deleted.
     */
    ProgressBar progressBar;
    /**
     * Shared counter: ExportPva uses it to assign positions 1..n, and each ExportPvaWait pass
     * resets it to count them again.
     */
    int lnPosition;
    /**
     * Holds the Id most recently posted, then the Id most recently deleted.
     */
    int lnId;
    TextView message_TextView;
    TextView fp_TextView;
    TextView bc_TextView;
    TextView blc_TextView;
    TextView bsi_TextView;
    TextView bcf_TextView;
    TextView be_TextView;
    TextView bei_TextView;
    TextView bt_TextView;
    TextView bi_TextView;
    Button CancelCmd;
    /**
     * Maps each TypePiece found at start to its row total in pva; it is filled once in onCreate
     * and later supplies the totals shown in the finished labels.
     */
    Map<String, Integer> typePiece_map = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        setTitle("Export data...");

        MySQL oSQL = new MySQL(this);
        CancelCmd = findViewById(R.id.CancelCmd);
        // Hidden while work runs; shown again when there is nothing to export, nothing was
        // accepted, or the export ends.
        CancelCmd.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(10);
        message_TextView = findViewById(R.id.message_TextView);
        message_TextView.setTextColor(Color.GRAY);
        message_TextView.setText(R.string.processing_please_wait);
        fp_TextView = findViewById(R.id.fp_TextView);
        bc_TextView = findViewById(R.id.bc_TextView);
        blc_TextView = findViewById(R.id.blc_TextView);
        bsi_TextView = findViewById(R.id.bsi_TextView);
        bcf_TextView = findViewById(R.id.bcf_TextView);
        be_TextView = findViewById(R.id.be_TextView);
        bei_TextView = findViewById(R.id.bei_TextView);
        bt_TextView = findViewById(R.id.bt_TextView);
        bi_TextView = findViewById(R.id.bi_TextView);

        // SUM(1) counts rows per TypePiece. typePiece_map keeps these totals for the labels drawn
        // during export. An empty pva gives no row and no label.
        Cursor SQLResult = oSQL.Select("SELECT TypePiece, SUM(1) AS Nbr FROM pva GROUP BY TypePiece");
        if (SQLResult.moveToFirst()) do {
            String lcTypePiece = SQLResult.getString(0);
            int lnNbr = SQLResult.getInt(1);

            typePiece_map.put(lcTypePiece, lnNbr);

            int lnCase;
            // Maps the type code to a label index; any other code gets -1 and no label, though its
            // total is still stored in typePiece_map.
            switch (lcTypePiece) {
                case "FP":
                    lnCase = 0;
                    break;
                case "BC":
                    lnCase = 1;
                    break;
                case "BLC":
                    lnCase = 2;
                    break;
                case "BSI":
                    lnCase = 3;
                    break;
                case "BCF":
                    lnCase = 4;
                    break;
                case "BE":
                    lnCase = 5;
                    break;
                case "BEI":
                    lnCase = 6;
                    break;
                case "BT":
                    lnCase = 7;
                    break;
                case "BI":
                    lnCase = 8;
                    break;
                default:
                    lnCase = -1;
                    break;
            }

            switch (lnCase) {
                case 0: {
                    // For example, 3 FP rows give the ProformaInvoice text followed by " (0/3)".
                    String lcTextView = getString(R.string.ProformaInvoice) + " (0/" + lnNbr + ")";
                    fp_TextView.setText(lcTextView);
                    break;
                }
                case 1: {
                    String lcTextView = getString(R.string.CustomerOrderForm) + " (0/" + lnNbr + ")";
                    bc_TextView.setText(lcTextView);
                    break;
                }
                case 2: {
                    String lcTextView = getString(R.string.DeliveryNote) + " (0/" + lnNbr + ")";
                    blc_TextView.setText(lcTextView);
                    break;
                }
                case 3: {
                    String lcTextView = getString(R.string.InternalReleaseVoucher) + " (0/" + lnNbr + ")";
                    bsi_TextView.setText(lcTextView);
                    break;
                }
                case 4: {
                    String lcTextView = getString(R.string.PurchaseOrder) + " (0/" + lnNbr + ")";
                    bcf_TextView.setText(lcTextView);
                    break;
                }
                case 5: {
                    String lcTextView = getString(R.string.EntryVoucher) + " (0/" + lnNbr + ")";
                    be_TextView.setText(lcTextView);
                    break;
                }
                case 6: {
                    String lcTextView = getString(R.string.InternalEntryVoucher) + " (0/" + lnNbr + ")";
                    bei_TextView.setText(lcTextView);
                    break;
                }
                case 7: {
                    String lcTextView = getString(R.string.TransfertVoucher) + " (0/" + lnNbr + ")";
                    bt_TextView.setText(lcTextView);
                    break;
                }
                case 8: {
                    String lcTextView = getString(R.string.Inventory) + " (0/" + lnNbr + ")";
                    bi_TextView.setText(lcTextView);
                    break;
                }
            }
        } while (SQLResult.moveToNext());
        SQLResult.close();

        Handler handler = new Handler();
        // ExportPva runs 500 ms after onCreate returns, on the same looper, so the whole export
        // work happens on the UI thread, where Volley also delivers the replies.
        handler.postDelayed(() -> ExportPva(this, typePiece_map), 500);

        CancelCmd.setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Queues every pva_op Id, then ExportPvaWait waits for all of them to reach State 2 or 3,
     * deletes the exported rows and updates the per-type labels.
     */
    private void ExportPva(Context context, Map<String, Integer> TypePiece_map) {

        CancelCmd = findViewById(R.id.CancelCmd);
        message_TextView = findViewById(R.id.message_TextView);
        Ws ws = new Ws();
        MySQL oSQL = new MySQL(context);

        // Resets every row first, since WHERE 1 matches all rows: Ids chosen below get a new
        // Position and State 0, while the rest keep Position 0 and State -1 and are never polled.
        oSQL.SqlCmd("UPDATE pva SET position = 0, State = -1 WHERE 1");

        // Gives one row per distinct Id that has a pva header, in ascending Id order. lnMax is the
        // number of records to send; lines without a header cannot be sent or marked State 2.
        String lcSQLCmd = "SELECT Id, SUM(1) AS Nbr FROM pva_op WHERE Id IN (SELECT Id FROM pva) GROUP BY Id ORDER BY Id";
        Cursor SQLResultPva = oSQL.Select(lcSQLCmd);
        oSQL.close();
        // lnMax is the number of distinct Ids to post and the divisor for the progress percentage.
        int lnMax = SQLResultPva.getCount();
        lnPosition = 0;
        // With nothing to send the cursor is closed, the user is told and the Cancel button is
        // shown; no wait loop starts.
        if (lnMax == 0) {
            SQLResultPva.close();
            Toast.makeText(context, "No data to export !", Toast.LENGTH_LONG).show();
            message_TextView.setText("No data to export !");
            message_TextView.setTextColor(Color.RED);
            CancelCmd.setVisibility(View.VISIBLE);
            return;
        }

        SQLResultPva.moveToFirst();
        do {
            lnPosition += 1;
            lnId = SQLResultPva.getInt(0);
            // Positions follow the ascending Id order, for example Ids 12, 15 and 20 get positions
            // 1, 2 and 3; ExportPvaWait finds each row again through this number.
            oSQL.SqlCmd("UPDATE pva SET position = " + lnPosition + ", State = 0 WHERE Id = " + lnId);

            // Integer percentage: with lnMax = 3 the bar goes to 33, 66 and 100.
            progressBar.setProgress(lnPosition * 100 / lnMax);

            // This loop does not read the reply; ExportPvaWait learns the outcome only from the
            // State column.
            ws.PostRequest(this, lnId, lnPosition);
        } while (SQLResultPva.moveToNext());

        // The cursor stays open and is passed on only so its row count can drive the position
        // check.
        ExportPvaWait(TypePiece_map, SQLResultPva, oSQL);
    }

    /**
     * Receives the open cursor and MySQL object from ExportPva and hands the same ones to each
     * retry; the cursor is closed only once every position is settled.
     */
    private void ExportPvaWait(Map<String, Integer> TypePiece_map, Cursor SQLResultPva, MySQL oSQL) {
        int i;
        // Wait until every queued record reports its reply: State 2 (sent) or 3 (refused)
        boolean llDone = true;
        // The cursor is walked again only to count positions 1..lnMax. Until every one of those
        // positions reads State 2 or 3, the check is run again 500 ms later through the Handler, so
        // the replies can arrive meanwhile; there is no time limit.
        SQLResultPva.moveToFirst();
        lnPosition = 0;
        do {
            lnPosition += 1;
            // State 0, set when posting, keeps llDone false until the row reaches 2 or 3.
            Integer lnState = oSQL.GetValue("pva", "State", "Position = " + lnPosition);
            if (lnState == null || lnState < 2) llDone = false;
        } while (SQLResultPva.moveToNext());
        if (!llDone) {
            // Each retry uses a new Handler on this thread's looper, so polling never blocks the
            // UI and stops only when every position is settled.
            new Handler().postDelayed(() -> ExportPvaWait(TypePiece_map, SQLResultPva, oSQL), 500);
            return;
        }

        SQLResultPva.close();
        // Only State 2 counts as sent; refused rows with State 3 are kept in pva and pva_op.
        int lnSent = oSQL.CountRec("pva", "State = 2");
        // If every reply was State 3, no rows are deleted and the labels keep their start values.
        if (lnSent == 0) {
            Toast.makeText(this, "No data exported !", Toast.LENGTH_LONG).show();
            message_TextView.setText("No data exported !");
            message_TextView.setTextColor(Color.RED);
            CancelCmd.setVisibility(View.VISIBLE);
            return;
        }

        String lcTypePiece;
        Cursor SQLResultSent = oSQL.Select("SELECT Id, TypePiece FROM pva WHERE State = 2");
        // lnSent > 0 guarantees a first row here.
        SQLResultSent.moveToFirst();
        i = 0;
        int lnFP = 0;
        int lnBC = 0;
        int lnBLC = 0;
        int lnBSI = 0;
        int lnBCF = 0;
        int lnBE = 0;
        int lnBEI = 0;
        int lnBT = 0;
        int lnBI = 0;
        do {
            i += 1;
            // With lnSent = 4 the bar shows 25, 50, 75 and 100.
            progressBar.setProgress(i * 100 / lnSent);
            lnId = SQLResultSent.getInt(0);
            lcTypePiece = SQLResultSent.getString(1);

            // Removes the header and all its lines through the shared Id.
            oSQL.SqlCmd("DELETE FROM pva WHERE id = " + lnId);
            oSQL.SqlCmd("DELETE FROM pva_op WHERE id = " + lnId);

            int lnCase;
            // Same type-to-index mapping as in onCreate; a type outside the nine codes is deleted
            // but counted in no label.
            switch (lcTypePiece) {
                case "FP":
                    lnCase = 0;
                    break;
                case "BC":
                    lnCase = 1;
                    break;
                case "BLC":
                    lnCase = 2;
                    break;
                case "BSI":
                    lnCase = 3;
                    break;
                case "BCF":
                    lnCase = 4;
                    break;
                case "BE":
                    lnCase = 5;
                    break;
                case "BEI":
                    lnCase = 6;
                    break;
                case "BT":
                    lnCase = 7;
                    break;
                case "BI":
                    lnCase = 8;
                    break;
                default:
                    lnCase = -1;
                    break;
            }

            switch (lnCase) {
                case 0:
                    // Unlike the start label, the total comes first and the sent count second:
                    // with 3 FP rows, the first one sent shows " (3/1)".
                    lnFP += 1;
                    fp_TextView.setText(
                            getString(R.string.ProformaInvoice) + " (" + String.valueOf(TypePiece_map.get("FP")) + "/" + lnFP + ")");
                    break;
                case 1:
                    lnBC += 1;
                    bc_TextView.setText(
                            getString(R.string.CustomerOrderForm) + " (" + String.valueOf(TypePiece_map.get("BC")) + "/" + lnBC + ")");
                    break;
                case 2:
                    lnBLC += 1;
                    blc_TextView.setText(
                            getString(R.string.DeliveryNote) + " (" + String.valueOf(TypePiece_map.get("BLC")) + "/" + lnBLC + ")");
                    break;
                case 3:
                    lnBSI += 1;
                    bsi_TextView.setText(
                            getString(R.string.InternalReleaseVoucher) + " (" + String.valueOf(TypePiece_map.get("BSI")) + "/" + lnBSI + ")");
                    break;
                case 4:
                    lnBCF += 1;
                    bcf_TextView.setText(
                            getString(R.string.PurchaseOrder) + " (" + String.valueOf(TypePiece_map.get("BCF")) + "/" + lnBCF + ")");
                    break;
                case 5:
                    lnBE += 1;
                    be_TextView.setText(
                            getString(R.string.EntryVoucher) + " (" + String.valueOf(TypePiece_map.get("BE")) + "/" + lnBE + ")");
                    break;
                case 6:
                    lnBEI += 1;
                    bei_TextView.setText(
                            getString(R.string.InternalEntryVoucher) + " (" + String.valueOf(TypePiece_map.get("BEI")) + "/" + lnBEI + ")");
                    break;
                case 7:
                    lnBT += 1;
                    bt_TextView.setText(
                            getString(R.string.TransfertVoucher) + " (" + String.valueOf(TypePiece_map.get("BT")) + "/" + lnBT + ")");
                    break;
                case 8:
                    lnBI += 1;
                    bi_TextView.setText(
                            getString(R.string.Inventory) + " (" + String.valueOf(TypePiece_map.get("BI")) + "/" + lnBI + ")");
                    break;
            }

        } while (SQLResultSent.moveToNext());

        SQLResultSent.close();
        oSQL.close();

        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>> DONE >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // The summary reports lnSent, the rows deleted in the loop above.
        Toast.makeText(this, lnSent + " record(s) send", Toast.LENGTH_LONG).show();
        message_TextView.setText(lnSent + " record(s) send. Processing completed");
        message_TextView.setTextColor(Color.BLUE);
        CancelCmd.setVisibility(View.VISIBLE);
        // The button keeps its finish listener; only its text changes to mark the end.
        CancelCmd.setText("Close");
    }
}
