package com.qualador.smartcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 10-13: the document list, header, lines and line editor, from MainMenu's type buttons. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends AppTestSupport {

    @Test
    public void listShowsLocalRowsNewestFirstThenWebRowsAndDeletesLocal() {
        MainMenu menu = onlineMenu();
        // There are four local documents, but only the two FP rows of ADMIN belong in the FP list.
        // The BC row and SELLER's row are there to be filtered out, which, with the one web FP
        // row, gives the count of 3.
        long older = localPva("2024-04-01", "Old Client", 1, 0, "ADMIN", "FP");
        long newer = localPva("2024-04-02", "New Client", 2, 0, "ADMIN", "FP");
        localPva("2024-04-03", "Other type", 1, 0, "ADMIN", "BC");
        localPva("2024-04-03", "Other user", 1, 0, "SELLER", "FP");
        // Only the older document gets lines: 2 x 12.9 + 1 x 7.5 = 33.3, shown as 33.300 DT with
        // the three decimals and DT symbol that configure stores. Its line count reads 2.
        localLine(older, "TSHIRT-R-M", 2, 0, 12, "BOX", 12.9, 1, 2);
        localLine(older, "CAP-01", 1, 0, 24, "CTN", 7.5, 0, 0);
        pva_Activity list = documents(menu, R.id.FPCmd);
        ListView lv = list.findViewById(R.id.pvaListView);
        assertEquals(3, lv.getAdapter().getCount());
        // Local rows come first, newest date first, then the web row. Depot 1 reads Main Store and
        // depot 2 Warehouse. The last flag means the web icon shows and the delete button is
        // hidden, the reverse of a local row.
        assertRow(row(lv, 0), "N\u00b0 " + newer, "New Client", "Warehouse", "0", "0.000 DT", false);
        assertRow(row(lv, 1), "N\u00b0 " + older, "Old Client", "Main Store", "2", "33.300 DT", false);
        assertRow(row(lv, 2), "N\u00b0 1", "Client Alpha", "Main Store", "2", "332.100 DT", true);

        // Opening the web row starts the lines screen with the service's document Id 1 and isWeb
        // true in its intent.
        row(lv, 2).findViewById(R.id.principalLayout).performClick();
        Intent lines = shadowOf(list).getNextStartedActivity();
        assertEquals(pva_op_Activity.class.getName(), lines.getComponent().getClassName());
        assertEquals(1, lines.getIntExtra("Id", 0));
        assertTrue(lines.getBooleanExtra("isWeb", false));

        // After the Yes answer, deleting a local row removes both its header and its lines, and
        // the adapter drops to the two rows left.
        row(lv, 1).findViewById(R.id.DeleteCmd).performClick();
        yes();
        assertEquals(0, oSQL.CountRec("pva", "Id = " + older));
        assertEquals(0, oSQL.CountRec("pva_op", "Id = " + older));
        assertEquals(2, lv.getAdapter().getCount());

        // With the service stopped, the list still hides its wait image when it gives up, but
        // leaves the wait text visible.
        stub.stop(); // the server no longer answers: the list says so instead of hiding the wait text
        pva_Activity offline = documents(menu, R.id.FPCmd);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.waitTextView).getVisibility());
    }

    @Test
    public void headerAddsAndEditsLocalAndEditsWeb() throws Exception {
        MainMenu menu = onlineMenu();
        long id = localPva("2024-04-01", "Old Client", 1, 0, "ADMIN", "FP");
        pva_Activity list = documents(menu, R.id.FPCmd);
        ListView lv = list.findViewById(R.id.pvaListView);

        // A new header starts with today's date in util.DTOC form and MAIN STORE preselected.
        list.findViewById(R.id.AddCmd).performClick();
        pva_page_header add = next(list, pva_page_header.class);
        assertEquals(util.DTOC(util.Date()), text(add, R.id.date_EditTextDate));
        assertEquals("MAIN STORE", ((Spinner) add.findViewById(R.id.depot1_Spinner)).getSelectedItem());
        ((EditText) add.findViewById(R.id.company_EditText)).setText("New Client");
        pick(add, R.id.depot1_Spinner, "WAREHOUSE");
        // Saving finishes the screen and inserts a row whose login, type and terminal come from
        // the session and setup, not the form. WAREHOUSE becomes Depot1 2, the hidden second depot
        // stays 0, and terminal 1 is the value configure stores; Id > ? picks the row added after
        // the seeded one.
        add.findViewById(R.id.OkCmd).performClick();
        assertTrue(add.isFinishing());
        assertEquals("New Client|2|0|ADMIN|FP|1", local("SELECT Societe||'|'||Depot1||'|'||Depot2||'|'||Login||'|'||TypePiece"
                + "||'|'||Terminal FROM pva WHERE Id > ?", id));

        // Editing shows the stored ISO date 2024-04-01 as 01/04/2024 and writes 05/04/2024 back as
        // 2024-04-05. OUTLET becomes depot 3, and the count of 2 shows the edit updated the row
        // instead of adding one.
        row(lv, 0).findViewById(R.id.ModiCmd).performClick();
        pva_page_header edit = next(list, pva_page_header.class);
        assertEquals("01/04/2024", text(edit, R.id.date_EditTextDate));
        assertEquals("Old Client", text(edit, R.id.company_EditText));
        ((EditText) edit.findViewById(R.id.date_EditTextDate)).setText("05/04/2024");
        ((EditText) edit.findViewById(R.id.company_EditText)).setText("Changed");
        pick(edit, R.id.depot1_Spinner, "OUTLET");
        edit.findViewById(R.id.OkCmd).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("2024-04-05|Changed|3", local("SELECT Date||'|'||Societe||'|'||Depot1 FROM pva WHERE Id = ?", id));
        assertEquals(2, oSQL.CountRec("pva", "1"));

        // A web header is fetched from the service before its screen starts, so the test waits for
        // the start instead of reading the intent at once.
        row(lv, 1).findViewById(R.id.ModiCmd).performClick();
        idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        pva_page_header web = next(list, pva_page_header.class);
        assertEquals("01/03/2024", text(web, R.id.date_EditTextDate));
        assertEquals("Client Alpha", text(web, R.id.company_EditText));
        assertEquals("MAIN STORE", ((Spinner) web.findViewById(R.id.depot1_Spinner)).getSelectedItem());
        ((EditText) web.findViewById(R.id.company_EditText)).setText("Client Beta & Co");
        pick(web, R.id.depot1_Spinner, "OUTLET");
        web.findViewById(R.id.OkCmd).performClick();
        // Saving a web header goes through the service on another thread, so the test waits for
        // the screen to finish before reading p41_pva. The ampersand in the company checks that
        // the text reaches the service unchanged.
        idleUntil(web::isFinishing);
        assertEquals("2024-03-01|Client Beta & Co|3", remote("SELECT Date||'|'||Societe||'|'||Depot1 FROM p41_pva WHERE Id = 1"));

        // A Depot1 that matches no spinner item leaves the spinner on None rather than on some
        // other depot.
        oSQL.getWritableDatabase().execSQL("UPDATE pva SET Depot1 = 9 WHERE Id = " + id); // a depot since removed
        row(lv, 0).findViewById(R.id.ModiCmd).performClick();
        assertEquals("None", ((Spinner) next(list, pva_page_header.class).findViewById(R.id.depot1_Spinner)).getSelectedItem());
    }

    @Test
    public void headerChecksRunInOrder() {
        MainMenu menu = onlineMenu();
        // A transfer (BT) header labels its first depot as the source and shows a second spinner
        // for the destination.
        pva_Activity transfers = documents(menu, R.id.BtCmd);
        transfers.findViewById(R.id.AddCmd).performClick();
        pva_page_header bt = next(transfers, pva_page_header.class);
        assertEquals(bt.getString(R.string.source_depot), text(bt, R.id.depot1_TextView));
        assertEquals(View.VISIBLE, bt.findViewById(R.id.depot2_Spinner).getVisibility());
        // Each ok() call refills date and company and presses OK, so one message is read at a
        // time. The checks come in this order: empty date, dates not in dd/MM/yyyy form such as
        // 12/3 or ISO, empty company, then the unset destination.
        assertEquals("Missing date !", ok(bt, "", "Transfer"));
        assertEquals("Incorrect date !", ok(bt, "12/3", "Transfer"));
        assertEquals("Incorrect date !", ok(bt, "2024-03-01", "Transfer"));
        assertEquals("Missing company !", ok(bt, "01/03/2024", ""));
        assertEquals("Missing destination depot !", ok(bt, "01/03/2024", "Transfer"));
        // The destination is picked before the source is set to None, so the source check is
        // reached only once the destination passes.
        pick(bt, R.id.depot2_Spinner, "OUTLET");
        pick(bt, R.id.depot1_Spinner, "None");
        assertEquals("Missing source depot !", ok(bt, "01/03/2024", "Transfer"));

        // An FP header hides the second spinner and calls its single depot just depot in the
        // message. A refused OK saves nothing.
        pva_Activity invoices = documents(menu, R.id.FPCmd);
        invoices.findViewById(R.id.AddCmd).performClick();
        pva_page_header fp = next(invoices, pva_page_header.class);
        assertEquals(View.GONE, fp.findViewById(R.id.depot2_Spinner).getVisibility());
        pick(fp, R.id.depot1_Spinner, "None");
        assertEquals("Missing depot !", ok(fp, "01/03/2024", "Client"));
        assertEquals(0, oSQL.CountRec("pva", "1"));
        // Once OUTLET is chosen, the same OK saves depot 3 and 0 for the hidden destination. The
        // query needs no WHERE since this is the only pva row.
        pick(fp, R.id.depot1_Spinner, "OUTLET");
        ok(fp, "01/03/2024", "Client");
        assertEquals("3|0", local("SELECT Depot1||'|'||Depot2 FROM pva"));
    }

    @Test
    public void linesShowTotalsAndDeleteLocalAndWeb() throws Exception {
        MainMenu menu = onlineMenu();
        long id = localPva("2024-04-01", "Old Client", 1, 0, "ADMIN", "FP");
        // The shirt line has 24 pieces in 2 boxes of 12, with colour 1 and size 2. The cap line
        // has 3 pieces and no boxes.
        localLine(id, "TSHIRT-R-M", 24, 2, 12, "BOX", 12.9, 1, 2);
        long cap = localLine(id, "CAP-01", 3, 0, 24, "CTN", 7.5, 0, 0);
        pva_Activity list = documents(menu, R.id.FPCmd);
        ListView lv = list.findViewById(R.id.pvaListView);

        // Row 0 of the list is the only local document and row 1 the web one.
        pva_op_Activity local = lines(list, row(lv, 0));
        ListView ol = local.findViewById(R.id.pva_op_ListView);
        assertEquals(2, ol.getAdapter().getCount());
        // CAP-01 is listed first. Totals are quantity times price: 3 x 7.5 = 22.500 and 24 x 12.9
        // = 309.600 DT. Colour and size read RED M for ids 1 and 2 and stay empty for ids 0, and
        // the box column is empty when Nbr_Colis is 0.
        assertLine(row(ol, 0), "CAP-01", "3 x 7.500", "22.500 DT", "", "3 PCS", "");
        assertLine(row(ol, 1), "TSHIRT-R-M", "24 x 12.900", "309.600 DT", "RED M", "24 PCS", "2 BOX");
        // Tapping a line starts the editor with its box count passed as Nbr_Colis.
        row(ol, 1).findViewById(R.id.pva_op_Layout).performClick();
        Intent edit = shadowOf(local).getNextStartedActivity();
        assertEquals(2, edit.getIntExtra("Nbr_Colis", -1));
        // Deleting the cap line removes its pva_op row and leaves one line.
        row(ol, 0).findViewById(R.id.DeleteCmd).performClick();
        yes();
        assertEquals(0, oSQL.CountRec("pva_op", "Id_op = " + cap));
        assertEquals(1, ol.getAdapter().getCount());

        // The web document's lines come from the service. Its delete runs there on another thread,
        // so the test waits for the adapter to shrink before counting the service's rows.
        pva_op_Activity web = lines(list, row(lv, 1));
        ListView wl = web.findViewById(R.id.pva_op_ListView);
        assertEquals(2, wl.getAdapter().getCount());
        assertLine(row(wl, 0), "TSHIRT-R-M", "24 x 12.900", "309.600 DT", "RED M", "24 PCS", "2 BOX");
        row(wl, 1).findViewById(R.id.DeleteCmd).performClick();
        yes();
        idleUntil(() -> wl.getAdapter().getCount() == 1);
        assertEquals("1", remote("SELECT COUNT(*) FROM p41_pva_op WHERE Id = 1"));
    }

    @Test
    public void lineEditorAddsAddsToReplacesAndEditsLocally() {
        MainMenu menu = onlineMenu();
        long id = localPva("2024-04-01", "Old Client", 1, 0, "ADMIN", "FP");
        pva_Activity list = documents(menu, R.id.FPCmd);
        pva_op_Activity op = lines(list, row(list.findViewById(R.id.pvaListView), 0));

        // The barcode resolves to TSHIRT-R-M. Entering 2 boxes fills the quantity as 2 x 12 = 24
        // and the total as 24 x 12.9 = 309.600 DT, and OK stores it all as one line.
        modi_pva_Activity add = editor(op);
        search(add, "6111234567890");
        assertEquals("TSHIRT-R-M", text(add, R.id.ref_TextView));
        assertEquals("T-shirt red M", text(add, R.id.itemName_TextView));
        enter(add, R.id.crt_EditText, "2");
        assertEquals("24", text(add, R.id.qty_EditText));
        assertEquals("309.600 DT", text(add, R.id.totalPrice_TextView));
        add.findViewById(R.id.OkCmd).performClick();
        assertTrue(add.isFinishing());
        assertEquals("TSHIRT-R-M|24|2|12|12.9", local("SELECT Ref||'|'||Qte||'|'||Nbr_Colis||'|'||Colisage||'|'||PU_TTC"
                + " FROM pva_op WHERE Id = ?", id));

        // Searching a reference already on the document shows the alert and swaps OK for add and
        // replace. Adding 6 gives 24 + 6 = 30 and keeps 2 boxes.
        modi_pva_Activity more = editor(op);
        search(more, "TSHIRT-R-M");
        assertEquals(View.VISIBLE, more.findViewById(R.id.alertLayout).getVisibility());
        enter(more, R.id.qty_EditText, "6");
        assertEquals(View.GONE, more.findViewById(R.id.OkCmd).getVisibility());
        more.findViewById(R.id.AddCmd).performClick();
        assertEquals("30|2", local("SELECT Qte||'|'||Nbr_Colis FROM pva_op WHERE Id = ?", id));

        // Replacing sets the quantity to 5, and the box count falls to 0 since 5 is less than one
        // box of 12.
        modi_pva_Activity replace = editor(op);
        search(replace, "TSHIRT-R-M");
        enter(replace, R.id.qty_EditText, "5");
        replace.findViewById(R.id.ReplaceCmd).performClick();
        assertEquals("5|0", local("SELECT Qte||'|'||Nbr_Colis FROM pva_op WHERE Id = ?", id));

        // Editing the existing line to 36 recomputes 36 / 12 = 3 boxes and keeps a single row, as
        // the COUNT shows.
        pva_op_Activity again = lines(list, row(list.findViewById(R.id.pvaListView), 0));
        row(again.findViewById(R.id.pva_op_ListView), 0).findViewById(R.id.pva_op_Layout).performClick();
        modi_pva_Activity edit = next(again, modi_pva_Activity.class);
        assertEquals("5", text(edit, R.id.qty_EditText));
        enter(edit, R.id.qty_EditText, "36");
        edit.findViewById(R.id.OkCmd).performClick();
        assertEquals("36|3|1", local("SELECT Qte||'|'||Nbr_Colis||'|'||COUNT(*) FROM pva_op WHERE Id = ?", id));
    }

    @Test
    public void lineEditorAddsToTheScannedColourAndSizeOnly() {
        MainMenu menu = onlineMenu();
        long id = localPva("2024-04-01", "Old Client", 1, 0, "ADMIN", "FP");
        // Both lines share the reference but differ in colour, 1 and 2.
        localLine(id, "TSHIRT-R-M", 24, 2, 12, "BOX", 12.9, 1, 2);
        localLine(id, "TSHIRT-R-M", 4, 0, 12, "BOX", 12.9, 2, 2);
        pva_Activity list = documents(menu, R.id.FPCmd);
        modi_pva_Activity more = editor(lines(list, row(list.findViewById(R.id.pvaListView), 0)));
        // The barcode is the RED M item, colour 1 and size 2, so adding 6 lands on that line only.
        // The result, read in Id_Color order, is 24 becoming 30 while the colour 2 line stays at
        // 4.
        search(more, "6111234567890");
        enter(more, R.id.qty_EditText, "6");
        more.findViewById(R.id.AddCmd).performClick();
        assertEquals("30,4", local("SELECT GROUP_CONCAT(Qte) FROM (SELECT Qte FROM pva_op WHERE Id = ? ORDER BY Id_Color)", id));
    }

    @Test
    public void lineEditorSavesWebLinesThroughTheService() throws Exception {
        MainMenu menu = onlineMenu();
        pva_Activity list = documents(menu, R.id.FPCmd);
        // With no local FP rows, row 0 is the web document. Its editor saves through the service,
        // so each OK is followed by a wait for the screen to finish.
        pva_op_Activity op = lines(list, row(list.findViewById(R.id.pvaListView), 0));

        modi_pva_Activity add = editor(op);
        // This barcode's item is not yet on the document, so no alert shows and OK adds a new
        // remote line with quantity 2.
        search(add, "6111234567906");
        assertEquals(View.GONE, add.findViewById(R.id.alertLayout).getVisibility());
        enter(add, R.id.qty_EditText, "2");
        add.findViewById(R.id.OkCmd).performClick();
        idleUntil(add::isFinishing);
        assertEquals("2", remote("SELECT Qte FROM p41_pva_op WHERE Id = 1 AND Ref = 'TSHIRT-B-L'"));

        // The shirt line, Id_Op 1, goes from 24 to 30 through the add button.
        modi_pva_Activity more = editor(op);
        search(more, "6111234567890");
        assertEquals(View.VISIBLE, more.findViewById(R.id.alertLayout).getVisibility());
        enter(more, R.id.qty_EditText, "6");
        more.findViewById(R.id.AddCmd).performClick();
        idleUntil(more::isFinishing);
        assertEquals("30", remote("SELECT Qte FROM p41_pva_op WHERE Id_Op = 1"));

        // Row 1 of the lines list is CAP-01, line Id_Op 2, whose quantity is rewritten to 48.
        row(op.findViewById(R.id.pva_op_ListView), 1).findViewById(R.id.pva_op_Layout).performClick();
        modi_pva_Activity edit = next(op, modi_pva_Activity.class);
        assertEquals("CAP-01", text(edit, R.id.ref_TextView));
        enter(edit, R.id.qty_EditText, "48");
        edit.findViewById(R.id.OkCmd).performClick();
        idleUntil(edit::isFinishing);
        assertEquals("48", remote("SELECT Qte FROM p41_pva_op WHERE Id_Op = 2"));

        // With pictures on, the check and the download run together; a missing picture shows its own message.
        modi_pva_Activity cap = editor(op);
        cap.findViewById(R.id.imageSwitch).performClick();
        search(cap, "CAP-01");
        idleUntil(() -> text(cap, R.id.waitTextView).equals(cap.getString(R.string.unableToDownloadImage)));
    }

    @Test
    public void offlineEditorTakesTheTextAsReferenceAndRefusesVoidValues() {
        // There is no startApp call here, so the connection flags cleared in startStub stay false
        // and the screens run offline. The local user row lets the PIN entered in menu() log in.
        configure(DB_NAME, KEYWORD);
        oSQL.getWritableDatabase().execSQL("INSERT INTO user (Login, Carte, Nom) VALUES ('ADMIN', '1234', 'Administrator')");
        long id = localPva("2024-04-01", "Old Client", 1, 0, "ADMIN", "FP");
        MainMenu menu = menu(Robolectric.buildActivity(Password.class).setup().get());
        pva_Activity list = documents(menu, R.id.FPCmd);
        modi_pva_Activity add = editor(lines(list, row(list.findViewById(R.id.pvaListView), 0)));

        // OK with no reference is the first thing refused.
        add.findViewById(R.id.OkCmd).performClick();
        assertEquals("Void reference !", ShadowToast.getTextOfLatestToast());
        // Offline, the typed text itself becomes the reference, in upper case.
        search(add, "abc-1");
        assertEquals("ABC-1", text(add, R.id.ref_TextView));
        // 100000 is refused as soon as Enter is pressed. The following OK then reports a void
        // quantity, so the refused value was not kept, and nothing is saved until a valid 3 is
        // entered.
        enter(add, R.id.qty_EditText, "100000");
        assertEquals("Invalid quantity !", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.OkCmd).performClick();
        assertEquals("Void quantity !", ShadowToast.getTextOfLatestToast());
        assertEquals(0, oSQL.CountRec("pva_op", "1"));
        enter(add, R.id.qty_EditText, "3");
        add.findViewById(R.id.OkCmd).performClick();
        assertEquals("ABC-1|3", local("SELECT Ref||'|'||Qte FROM pva_op WHERE Id = ?", id));
    }

    // ---------------------------------------------------------------- helpers

    private MainMenu onlineMenu() {
        configure(DB_NAME, KEYWORD);
        MainActivity main = startApp();
        main.findViewById(R.id.OkCmd).performClick();
        return menu(next(main, Password.class));
    }

    /** Logs in as ADMIN and waits for the menu's counts. */
    private MainMenu menu(Password password) {
        ((EditText) password.findViewById(R.id.pinText)).setText("1234");
        password.findViewById(R.id.OkCmd).performClick();
        MainMenu menu = next(password, MainMenu.class);
        // The captions get their counts once loading ends, so a bracket in the last button's
        // caption means every count is in.
        idleUntil(() -> text(menu, R.id.BiCmd).contains("("));
        return menu;
    }

    private pva_Activity documents(MainMenu menu, int button) {
        menu.findViewById(button).performClick();
        pva_Activity list = next(menu, pva_Activity.class);
        // The list hides its wait image when loading ends, which also happens when the service is
        // down.
        idleUntil(() -> list.findViewById(R.id.waitImageView).getVisibility() == View.GONE);
        return list;
    }

    private pva_op_Activity lines(pva_Activity list, View row) {
        row.findViewById(R.id.principalLayout).performClick();
        pva_op_Activity op = next(list, pva_op_Activity.class);
        // The lines screen hides its wait text once its lines are loaded.
        idleUntil(() -> op.findViewById(R.id.waitTextView).getVisibility() == View.GONE);
        return op;
    }

    private modi_pva_Activity editor(pva_op_Activity op) {
        op.findViewById(R.id.AddCmd).performClick();
        modi_pva_Activity editor = next(op, modi_pva_Activity.class);
        // Gives the editor time to lay out before the test types into it.
        settle();
        return editor;
    }

    private void search(modi_pva_Activity editor, String code) {
        ((EditText) editor.findViewById(R.id.inputBarCode_EditText)).setText(code);
        editor.findViewById(R.id.searchCmd).performClick();
        // The editor moves focus to the quantity once a lookup has filled the item, which marks
        // the search as done.
        idleUntil(() -> editor.findViewById(R.id.qty_EditText).isFocused());
    }

    private static void enter(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        field.setText(value);
        // Sending Enter runs the field's key handling, as when a user confirms the value; this is
        // how crt fills qty above.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Fills the header's date and company, presses OK and returns the toast. */
    private static String ok(pva_page_header header, String date, String company) {
        // Clearing the toasts first makes the result null when OK shows none, instead of returning
        // an earlier message.
        ShadowToast.reset();
        settle();
        ((EditText) header.findViewById(R.id.date_EditTextDate)).setText(date);
        ((EditText) header.findViewById(R.id.company_EditText)).setText(company);
        header.findViewById(R.id.OkCmd).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void pick(Activity activity, int spinnerId, String title) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The last item equal to title wins, and with no match the selection stays as it was.
            if (spinner.getItemAtPosition(i).equals(title)) spinner.setSelection(i);
        }
        settle();
    }

    /** Lets the screen lay out and draw, as it has by the time the user acts. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(ListView list, int position) {
        // A fresh row view is built from the adapter with nothing to reuse, so it reflects the
        // adapter's data whether or not the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertRow(View row, String id, String company, String depot, String nbr, String ttc, boolean web) {
        // All fields are joined into one string so that a failure shows the whole row. web true
        // means the web icon is visible and the delete button is not.
        assertEquals(id + "|" + company + "|" + depot + "|" + nbr + "|" + ttc + "|" + web + "|" + !web,
                text(row, R.id.id_textView) + "|" + text(row, R.id.societe_textView) + "|" + text(row, R.id.depot_textView)
                        + "|" + text(row, R.id.nbr_textView) + "|" + text(row, R.id.ttc_textView)
                        + "|" + (row.findViewById(R.id.isWebImageView).getVisibility() == View.VISIBLE)
                        + "|" + (row.findViewById(R.id.DeleteCmd).getVisibility() == View.VISIBLE));
    }

    private static void assertLine(View row, String ref, String qtyPrice, String total, String colorSize, String qty, String crt) {
        assertEquals(ref + "|" + qtyPrice + "|" + total + "|" + colorSize + "|" + qty + "|" + crt,
                text(row, R.id.refTextView) + "|" + text(row, R.id.unitPrice_TextView) + "|" + text(row, R.id.totalPrice_TextView)
                        + "|" + text(row, R.id.colorSize_TextView) + "|" + text(row, R.id.qte_TextView) + "|" + text(row, R.id.crt_TextView));
    }

    private long localPva(String date, String company, int depot1, int depot2, String login, String type) {
        SQLiteDatabase db = oSQL.getWritableDatabase();
        db.execSQL("INSERT INTO pva (Date, Societe, Depot1, Depot2, Login, TypePiece, Terminal) VALUES (?, ?, ?, ?, ?, ?, 1)",
                new Object[]{date, company, depot1, depot2, login, type});
        // Returns the highest Id, which is read back as the new document's key.
        return Long.parseLong(local("SELECT MAX(Id) FROM pva"));
    }

    private long localLine(long id, String ref, int qte, int colis, int colisage, String unitColi, double price, int color, int size) {
        // ItemName repeats the reference, and the unit is always PCS.
        oSQL.getWritableDatabase().execSQL("INSERT INTO pva_op (Id, Ref, ItemName, Qte, Nbr_Colis, Colisage, Unite, Unite_Coli,"
                + " PU_TTC, Id_Color, Id_Size) VALUES (?, ?, ?, ?, ?, ?, 'PCS', ?, ?, ?, ?)",
                new Object[]{id, ref, ref, qte, colis, colisage, unitColi, price, color, size});
        return Long.parseLong(local("SELECT MAX(Id_op) FROM pva_op"));
    }

    private String local(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        try (Cursor c = oSQL.getReadableDatabase().rawQuery(sql, values)) {
            // Returns the first column of the first row, or null when the query finds none.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
