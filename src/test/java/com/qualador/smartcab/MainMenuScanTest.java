package com.qualador.smartcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 8 (main menu counts) and 9 (item lookup), run as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuScanTest extends AppTestSupport {

    @Test
    public void menuShowsUserAndLocalOverWebCounts() {
        configure(DB_NAME, KEYWORD);
        // These are two FP rows and one BI row for ADMIN, plus a BT row for another user that must
        // not be counted.
        addLocalPva("FP", "ADMIN");
        addLocalPva("FP", "ADMIN");
        addLocalPva("BI", "ADMIN");
        addLocalPva("BT", "SELLER");
        MainMenu menu = login();
        assertEquals("ADMINISTRATOR", text(menu, R.id.loginTextView));
        // Online, the lookup button carries a count as well.
        assertEquals(menu.getString(R.string.FindItems) + " (5)", text(menu, R.id.articleCmd));
        // Local rows of ADMIN over the web ones (FP 1, BC 1); SELLER's BT row is not counted.
        int[] ids = {R.id.FPCmd, R.id.BcCmd, R.id.BlcCmd, R.id.BsiCmd, R.id.BcfCmd, R.id.BeCmd,
                R.id.BeiCmd, R.id.BtCmd, R.id.BiCmd};
        int[] captions = {R.string.ProformaInvoice, R.string.CustomerOrderForm, R.string.DeliveryNote,
                R.string.InternalReleaseVoucher, R.string.PurchaseOrder, R.string.EntryVoucher,
                R.string.InternalEntryVoucher, R.string.TransfertVoucher, R.string.Inventory};
        // Each pair is local/web. FP is 2/1 from the two ADMIN rows and BI is 1/0, while BT stays
        // 0/0 since its only row belongs to SELLER.
        String[] counts = {"2/1", "0/1", "0/0", "0/0", "0/0", "0/0", "0/0", "0/0", "1/0"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(menu.getString(captions[i]) + " (" + counts[i] + ")", text(menu, ids[i]));
        }

        menu.findViewById(R.id.FPCmd).performClick();
        pva_Activity list = next(menu, pva_Activity.class);
        // Opening FP sets util.TypePiece, and the list takes the button's whole caption, counts
        // included, as its title.
        assertEquals("FP", util.TypePiece);
        assertEquals(text(menu, R.id.FPCmd), list.getTitle().toString());
        menu.findViewById(R.id.CloseCmd).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void menuOfflineShowsLocalCountsOnly() {
        // Without configure or startApp, the connection flags stay false and the login is set by
        // hand. The menu then shows single local counts and hides the lookup area.
        addLocalPva("FP", "ADMIN");
        util.Setup_Login = "ADMIN";
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // The wait ends once the last caption carries its count.
        idleUntil(() -> text(menu, R.id.BiCmd).endsWith(")"));
        assertEquals(menu.getString(R.string.ProformaInvoice) + " (1)", text(menu, R.id.FPCmd));
        assertEquals(menu.getString(R.string.Inventory) + " (0)", text(menu, R.id.BiCmd));
        assertEquals(View.GONE, menu.findViewById(R.id.articleLayout).getVisibility());
    }

    @Test
    public void lookupShowsItemStockPerDepotAndPicture() {
        configure(DB_NAME, KEYWORD);
        // Pictures are switched on, so the lookup also fills the image view.
        oSQL.PutSetup("ImageDownload", "Yes");
        MainMenu menu = login();
        menu.findViewById(R.id.articleCmd).performClick();
        ScanArticleActivity scan = next(menu, ScanArticleActivity.class);
        search(scan, "6111234567890");

        assertEquals("6111234567890", text(scan, R.id.barcodeText));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.barcodeLayout).getVisibility());
        assertEquals("TSHIRT-R-M", text(scan, R.id.refText));
        assertEquals("T-shirt red M", text(scan, R.id.itemNameText));
        assertEquals("12.900 DT", text(scan, R.id.ttcText));
        assertEquals("SKU-1001", text(scan, R.id.skuCodeText));
        assertEquals("Red M", text(scan, R.id.itemColorSizeText));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.itemSkuLayout).getVisibility());
        // The heading names the box unit and its size of 12 pieces.
        assertEquals("Stock : (BOX de 12 PCS)", text(scan, R.id.stockLabel_TextView));
        // Box counts are whole boxes: 25 / 12 = 2 and 100 / 12 = 8. The total adds the depots, 125
        // pieces and 10 boxes, and OUTLET has no stock and shows blanks.
        assertEquals(Arrays.asList("Stock|PCS|BOX", "MAIN STORE|25|2", "WAREHOUSE|100|8", "OUTLET||",
                "TOTAL|125|10"), stockRows(scan));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.imageLayout).getVisibility());
        assertNotNull(((ImageView) scan.findViewById(R.id.imageView)).getDrawable());

        // Next finishes this screen and starts a fresh one with an empty input.
        scan.findViewById(R.id.nextCmd).performClick();
        assertTrue(scan.isFinishing());
        ScanArticleActivity fresh = next(scan, ScanArticleActivity.class);
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.inputLayout).getVisibility());
        assertEquals("", text(fresh, R.id.inputBarCodeText));
    }

    @Test
    public void emptyInputAsksForBarcodeAndUnknownItemShowsServerError() {
        configure(DB_NAME, KEYWORD);
        ScanArticleActivity scan = Robolectric.buildActivity(ScanArticleActivity.class).setup().get();
        // An empty search shows the red prompt and keeps next hidden.
        scan.findViewById(R.id.searchCmd).performClick();
        TextView wait = scan.findViewById(R.id.waitTextView);
        assertEquals(scan.getString(R.string.pleaseScanBarCode), wait.getText().toString());
        assertEquals(Color.RED, wait.getCurrentTextColor());
        assertEquals(View.GONE, scan.findViewById(R.id.nextCmd).getVisibility());

        search(scan, "NO-SUCH-ITEM");
        // The server's error text is shown in red and also written to error_log.
        assertEquals("Error : item not found", wait.getText().toString());
        assertEquals(Color.RED, wait.getCurrentTextColor());
        assertTrue(oSQL.CountRec("error_log", "ErrorMes = 'Error : item not found'") > 0);
    }

    @Test
    public void depotDetailOffShowsHeadingAndTotalOnly() {
        configure(DB_NAME, KEYWORD);
        oSQL.PutSetup("DetailDepot", "No");
        // util holds its own copy of the setup, so it is reloaded after the change.
        util.loadLocalSetup(context);
        ScanArticleActivity scan = Robolectric.buildActivity(ScanArticleActivity.class).setup().get();
        // A hardware scanner ends its code with a newline, which starts the search by itself.
        ((EditText) scan.findViewById(R.id.inputBarCodeText)).setText("tshirt-r-m\n");
        idleUntil(() -> scan.findViewById(R.id.nextCmd).getVisibility() == View.VISIBLE);
        assertEquals("TSHIRT-R-M", text(scan, R.id.refText));
        assertEquals(Arrays.asList("Stock|PCS|BOX", "TOTAL|125|10"), stockRows(scan));
    }

    @Test
    public void cameraScannerOpensCameraAreaWithItsDetector() {
        configure(DB_NAME, KEYWORD);
        oSQL.PutSetup("ScannerType", "Camera");
        util.loadLocalSetup(context);
        ActivityController<ScanArticleActivity> controller =
                Robolectric.buildActivity(ScanArticleActivity.class).setup();
        ScanArticleActivity scan = controller.get();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.inputCameraLayout).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.inputBarCodeLayout).getVisibility());
        // No camera here: the surface callbacks are run as Android would run them.
        SurfaceView surface = scan.findViewById(R.id.surface_view);
        // The activity's callback is taken as the last one added to the surface holder.
        List<SurfaceHolder.Callback> callbacks =
                new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks());
        assertTrue(!callbacks.isEmpty());
        SurfaceHolder.Callback callback = callbacks.get(callbacks.size() - 1);
        // The first surfaceCreated runs without camera permission and asks for it. After the grant
        // the same callback runs again, then surfaceDestroyed, and the activity is taken through
        // pause, stop and destroy.
        callback.surfaceCreated(surface.getHolder());
        assertNotNull(shadowOf(scan).getLastRequestedPermission());
        shadowOf(scan.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        callback.surfaceCreated(surface.getHolder());
        callback.surfaceDestroyed(surface.getHolder());
        controller.pause().stop().destroy();
    }

    private MainMenu login() {
        MainActivity main = startApp();
        main.findViewById(R.id.OkCmd).performClick();
        Password password = next(main, Password.class);
        ((EditText) password.findViewById(R.id.pinText)).setText("1234");
        password.findViewById(R.id.OkCmd).performClick();
        MainMenu menu = next(password, MainMenu.class);
        // The menu hides its wait text once its counts are loaded.
        idleUntil(() -> menu.findViewById(R.id.waitTextView).getVisibility() == View.GONE);
        return menu;
    }

    private void addLocalPva(String type, String login) {
        // Only type and login are set, the two columns the menu counts go by.
        oSQL.getWritableDatabase().execSQL("INSERT INTO pva (TypePiece, Login) VALUES (?, ?)",
                new Object[]{type, login});
    }

    private static void search(ScanArticleActivity scan, String code) {
        ((EditText) scan.findViewById(R.id.inputBarCodeText)).setText(code);
        scan.findViewById(R.id.searchCmd).performClick();
        // next becomes visible once an answer is shown, whether an item or a server error.
        idleUntil(() -> scan.findViewById(R.id.nextCmd).getVisibility() == View.VISIBLE);
    }

    private static List<String> stockRows(ScanArticleActivity scan) {
        ListView list = scan.findViewById(R.id.stock_ListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads as title, pieces and boxes, joined by bars.
            rows.add(((TextView) row.findViewById(R.id.titre_textView)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.stock_textView)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.nbrColis_textView)).getText());
        }
        return rows;
    }
}
