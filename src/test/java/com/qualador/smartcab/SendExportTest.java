package com.qualador.smartcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Job 12's Send (pva_op_Activity) and job 14's Export (Export_Activity, opened from MainMenu). */
@RunWith(RobolectricTestRunner.class)
public class SendExportTest extends AppTestSupport {

    @Test
    public void sendPostsTheDocumentAndClosesWithDone() throws Exception {
        configure(DB_NAME, KEYWORD);
        startApp();
        int id = localDocument("FP", "TSHIRT-R-M", "CAP-01");
        pva_op_Activity screen = openLines("FP", id);
        confirmSendAndAwaitReply(screen);
        idleUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertEquals(0, oSQL.CountRec("pva", "1") + oSQL.CountRec("pva_op", "1"));
        assertEquals("FP ADMIN 2", remote("SELECT p.TypePiece || ' ' || p.Login || ' ' || COUNT(o.Id_Op)"
                + " FROM p41_pva p JOIN p41_pva_op o ON o.Id = p.Id WHERE p.Societe = 'Shop FP'"));
    }

    @Test
    public void refusedSendKeepsTheDocumentAndOffersSendAgain() throws Exception {
        configure(DB_NAME, "wrong"); // the Flag no longer matches the server's keyword
        startApp();
        int id = localDocument("BC", "JEANS-BK-S");
        pva_op_Activity screen = openLines("BC", id);
        confirmSendAndAwaitReply(screen);
        idleUntil(() -> screen.findViewById(R.id.SendCmd).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.unableToSendData),
                ((TextView) screen.findViewById(R.id.waitTextView)).getText().toString());
        assertTrue(!screen.isFinishing());
        assertEquals(1, oSQL.CountRec("pva", "Id = " + id));
        assertEquals(1, oSQL.CountRec("pva_op", "Id = " + id));
        assertEquals("4", remote("SELECT COUNT(*) FROM p41_pva"));
    }

    @Test
    public void exportFromMainMenuSendsEveryDocumentWithLines() throws Exception {
        configure(DB_NAME, KEYWORD);
        startApp();
        localDocument("FP", "TSHIRT-R-M", "CAP-01");
        localDocument("BT", "SOCKS 3P");
        Export_Activity export = openExport();
        TextView message = export.findViewById(R.id.message_TextView);
        idleUntil(() -> message.getText().toString().endsWith("Processing completed"));
        assertEquals("2 record(s) send. Processing completed", message.getText().toString());
        assertEquals(export.getString(R.string.ProformaInvoice) + " (1/1)", text(export, R.id.fp_TextView));
        assertEquals(export.getString(R.string.TransfertVoucher) + " (1/1)", text(export, R.id.bt_TextView));
        assertEquals("Close", text(export, R.id.CancelCmd));
        assertEquals(0, oSQL.CountRec("pva", "1") + oSQL.CountRec("pva_op", "1"));
        assertEquals("2 1", remote("SELECT (SELECT COUNT(*) FROM p41_pva_op o JOIN p41_pva p ON p.Id = o.Id"
                + " WHERE p.Societe = 'Shop FP' AND p.TypePiece = 'FP') || ' ' ||"
                + " (SELECT COUNT(*) FROM p41_pva_op o JOIN p41_pva p ON p.Id = o.Id"
                + " WHERE p.Societe = 'Shop BT' AND p.TypePiece = 'BT')"));
    }

    @Test
    public void refusedExportEndsAndKeepsTheDocument() throws Exception {
        configure(DB_NAME, "wrong"); // the server refuses the post
        startApp();
        int id = localDocument("BC", "JEANS-BK-S");
        app.pause().stop().destroy(); // the refused reply is shown on a screen with a wait line, as in openLines
        Export_Activity export = openExport();
        idleUntil(() -> export.findViewById(R.id.CancelCmd).getVisibility() == View.VISIBLE);
        assertEquals("No data exported !", text(export, R.id.message_TextView));
        assertEquals(1, oSQL.CountRec("pva_op", "Id = " + id));
    }

    @Test
    public void nothingToExport() throws Exception {
        configure(DB_NAME, KEYWORD);
        startApp();
        // No local document at all, then a header without lines and lines without a header: none is sent.
        for (int round = 0; round < 2; round++) {
            if (round == 1) oSQL.getWritableDatabase().execSQL("INSERT INTO pva (Date, Societe, Depot1, Login,"
                    + " TypePiece, Terminal) VALUES ('2024-05-02', 'Empty', 1, 'ADMIN', 'BI', 1)");
            if (round == 1) oSQL.getWritableDatabase().execSQL("INSERT INTO pva_op (Id, Ref) VALUES (99, 'LOST')");
            Export_Activity export = openExport();
            TextView message = export.findViewById(R.id.message_TextView);
            idleUntil(() -> export.findViewById(R.id.CancelCmd).getVisibility() == View.VISIBLE);
            assertEquals("No data to export !", message.getText().toString());
        }
        assertEquals(1, oSQL.CountRec("pva", "1"));
        assertEquals("4", remote("SELECT COUNT(*) FROM p41_pva"));
    }

    /** A local header of ADMIN with one line per reference, as the header and line screens store them. */
    private int localDocument(String typePiece, String... refs) {
        oSQL.getWritableDatabase().execSQL("INSERT INTO pva (Date, Societe, Depot1, Depot2, Login, TypePiece,"
                + " Terminal) VALUES ('2024-05-01', ?, 1, ?, 'ADMIN', ?, 1)",
                new Object[]{"Shop " + typePiece, typePiece.equals("BT") ? 2 : 0, typePiece});
        int id = oSQL.<Integer>GetValue("pva", "MAX(Id)", "1");
        for (String ref : refs) {
            oSQL.getWritableDatabase().execSQL("INSERT INTO pva_op (Id, Ref, ItemName, qte, Colisage, PU_TTC,"
                    + " Id_Color, Id_Size) VALUES (?, ?, ?, 3, 1, 10, 1, 2)", new Object[]{id, ref, ref});
        }
        return id;
    }

    /** pva_op_Activity as pva_Activity's row tap opens it for a local row, the user logged in. */
    private pva_op_Activity openLines(String typePiece, int id) {
        // util.getCurrentActivity, which shows a refused post, takes the first activity that
        // ActivityThread holds as not paused; Robolectric marks none paused, so the start screen
        // is closed and the lines screen is the only one.
        app.pause().stop().destroy();
        util.Setup_Login = "ADMIN";
        util.TypePiece = typePiece;
        Intent intent = new Intent(context, pva_op_Activity.class);
        intent.putExtra("isWeb", false);
        intent.putExtra("Id", id);
        intent.putExtra("Position", 0);
        intent.putExtra("TitleCaption", typePiece + " n\u00b0 " + id + " items details (Local)");
        return Robolectric.buildActivity(pva_op_Activity.class, intent).setup().get();
    }

    /** MainMenu as Password opens it for ADMIN, then its Export button. */
    private Export_Activity openExport() {
        util.Setup_Login = "ADMIN";
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.ExportCmd).performClick();
        return next(menu, Export_Activity.class);
    }

    /**
     * Send, then Yes. sendCmdClick judges the send 2 s later on the looper's clock, which idleUntil
     * runs faster than real time: the clock is held until the post's reply (its toast) has arrived,
     * as it does within 2 s on a phone.
     */
    private void confirmSendAndAwaitReply(pva_op_Activity screen) throws InterruptedException {
        screen.findViewById(R.id.SendCmd).performClick();
        int toasts = ShadowToast.shownToastCount();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.shownToastCount() == toasts) {
            if (System.currentTimeMillis() > end) fail("no reply to the post");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
