/*
 * Drives the start screen's buttons and the screens they open: Setup through PinCode, the setup
 * form's checks, save and factory reset, Login through Password to MainMenu, the error log screen,
 * the database backup and Close. Each test builds activities with Robolectric, clicks their views,
 * and then reads toasts, the latest dialog, the next started intent and the local tables through
 * oSQL. The helpers main, fillSetup and type launch MainActivity as the launcher does and fill the
 * form's EditText fields.
 */
package com.qualador.smartcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

/** Jobs 2 to 7: the start screen's Setup (PIN), Login, Error log, Backup and Close buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenJobsTest extends AppTestSupport {

    @Test
    public void setupWithPinSetGoesThroughPinCode() {
        configure(DB_NAME, KEYWORD);
        MainActivity main = main().get();
        main.findViewById(R.id.SetupCmd).performClick();
        PinCode pin = next(main, PinCode.class);

        // A wrong PIN only shows a toast and starts nothing.
        type(pin, R.id.pinText, "201199");
        pin.findViewById(R.id.OkCmd).performClick();
        assertEquals(pin.getString(R.string.Incorrect_PIN_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pin).getNextStartedActivity());

        // The right PIN is the one configure stored, shown decrypted on the setup screen below.
        type(pin, R.id.pinText, "4321");
        pin.findViewById(R.id.OkCmd).performClick();
        assertTrue(pin.isFinishing());
        configurationLocale setup = next(pin, configurationLocale.class);
        // The setup screen shows the stored keys, PIN and keyword decrypted.
        assertEquals("4321", text(setup, R.id.pinEditText));
        assertEquals(address(), text(setup, R.id.addressEditText));
        assertEquals(KEYWORD, text(setup, R.id.keyWordEditText));
    }

    @Test
    public void setupSavedOnScreenThenChainRunsOnReturn() {
        // No configure call: the setup is empty, so the chain that runs first has nothing to
        // connect to.
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        // Waits until the wait image is hidden, so that chain has finished before Setup is opened.
        idleUntil(() -> main.findViewById(R.id.waitImageView).getVisibility() != View.VISIBLE);
        main.findViewById(R.id.SetupCmd).performClick();
        // Pausing main here lets the resume below rerun the start-up chain with the saved setup.
        controller.pause();
        configurationLocale setup = next(main, configurationLocale.class);
        fillSetup(setup);
        ((SwitchCompat) setup.findViewById(R.id.activateLogSwitch)).setChecked(true);
        setup.findViewById(R.id.okCmd).performClick();
        assertEquals(setup.getString(R.string.Done), ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());
        // The PIN is stored encrypted with util.Crypt, while the keyword reads back in plain text
        // through util.Decrypt.
        assertEquals(util.Crypt("4321"), oSQL.GetSetup("PinCode"));
        assertEquals(KEYWORD, util.Decrypt(oSQL.GetSetup("KeyWord"))); // as the reopened setup shows it
        assertEquals("http://", oSQL.GetSetup("Protocol"));
        assertTrue(util.Setup_Activate_Log);

        controller.resume();
        idleUntil(() -> main.findViewById(R.id.waitImageView).getVisibility() != View.VISIBLE);
        assertEquals("Demo Shop", main.getTitle().toString());
        assertEquals(3, oSQL.CountRec("user", "1"));
        // The Error log button shows because the log switch was turned on; without it the button
        // stays GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.LogCmd).getVisibility());
    }

    @Test
    public void setupRefusesEachMissingFieldInOrder() {
        MainActivity main = main().get();
        main.findViewById(R.id.SetupCmd).performClick();
        configurationLocale setup = next(main, configurationLocale.class);
        // Each row gives the field to fill, its value, and the error that the click before filling
        // must show.
        Object[][] steps = {
                {R.id.pinEditText, "4321", R.string.MissingPINcode},
                {R.id.terminalEditText, "1", R.string.MissingTerminalNumber},
                {R.id.addressEditText, "http://" + address(), R.string.MissingWebServiceAddress},
                {R.id.addressEditText, address(), R.string.RemovePrefixHttpFormAddress},
                {R.id.dbNameEditText, DB_NAME, R.string.missingDbName},
                {R.id.keyWordEditText, KEYWORD, R.string.MissingWebServiceKeyword},
                {R.id.symboleEditText, "DT", R.string.MissingCurrencySymbole},
        };
        // Clearing the address first keeps its error in its place in the order.
        type(setup, R.id.addressEditText, "");
        for (Object[] step : steps) {
            setup.findViewById(R.id.okCmd).performClick();
            assertEquals(setup.getString((Integer) step[2]), ShadowToast.getTextOfLatestToast());
            type(setup, (Integer) step[0], (String) step[1]);
        }
        assertFalse(setup.isFinishing());
        // No refused click saves anything, so the PIN setting is still empty.
        assertEquals("", oSQL.GetSetup("PinCode"));
        setup.findViewById(R.id.okCmd).performClick();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setupResetEmptiesTheTablesAfterYes() {
        configure(DB_NAME, KEYWORD);
        // An extra user, so the check below proves the reset empties user as well as setup.
        oSQL.SqlCmd("INSERT INTO user (Login, Nom, Carte) VALUES ('SELLER', 'SAM SELLER', '5678')");
        configurationLocale setup = Robolectric.buildActivity(configurationLocale.class,
                new Intent(context, configurationLocale.class)).setup().get();
        setup.findViewById(R.id.resetCmd).performClick();
        yes();
        assertEquals("Default factory reset done", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());
        assertEquals(0, oSQL.CountRec("setup", "1"));
        assertEquals(0, oSQL.CountRec("user", "1"));
    }

    @Test
    public void loginRefusedUntilSetupAndUsers() {
        MainActivity main = main().get();
        // Without a setup the login is refused by a toast and no screen opens.
        main.findViewById(R.id.OkCmd).performClick();
        assertEquals(main.getString(R.string.Please_configure_app_before), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Configured but not started, so no users have been imported and a dialog is shown
        // instead.
        configure(DB_NAME, KEYWORD);
        main.findViewById(R.id.OkCmd).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.emptyAccess),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginByCardNumberOpensMainMenu() {
        configure(DB_NAME, KEYWORD);
        // startApp imports the users, and card 5678 then logs in SELLER.
        MainActivity main = startApp();
        main.findViewById(R.id.OkCmd).performClick();
        Password password = next(main, Password.class);

        type(password, R.id.pinText, "201199");
        password.findViewById(R.id.OkCmd).performClick();
        assertEquals(password.getString(R.string.IncorrectPassword), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(password).getNextStartedActivity());

        type(password, R.id.pinText, "5678");
        password.findViewById(R.id.OkCmd).performClick();
        assertEquals(password.getString(R.string.Welcome) + " SAM SELLER", ShadowToast.getTextOfLatestToast());
        assertEquals("SELLER", util.Setup_Login);
        Intent menu = shadowOf(password).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), menu.getComponent().getClassName());
        assertTrue(password.isFinishing());

        // Reopening Password and pressing Cancel closes it.
        main.findViewById(R.id.OkCmd).performClick();
        password = next(main, Password.class);
        password.findViewById(R.id.CancelCmd).performClick();
        assertTrue(password.isFinishing());
    }

    @Test
    public void errorLogListsCopiesAndResets() {
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        // The button is hidden before any setup, log option or logged error.
        assertEquals(View.GONE, main.findViewById(R.id.LogCmd).getVisibility());
        configure(DB_NAME, KEYWORD);
        oSQL.Add_Log_Error("first.method()", "first message");
        oSQL.Add_Log_Error("second.method()", "second message");
        // Pause and resume refresh the start screen, so the Log button can be clicked.
        controller.pause().resume();
        main.findViewById(R.id.LogCmd).performClick();
        Error_Log_Activity log = next(main, Error_Log_Activity.class);

        ListView list = log.findViewById(R.id.errorLog_ListView);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second error, which shows the rows are listed in insertion order.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("second.method()", ((TextView) row.findViewById(R.id.methode_textView)).getText().toString());
        EditText message = row.findViewById(R.id.errorLog_EditText);
        assertEquals("second message", message.getText().toString());
        // A click on the message copies it to the clipboard.
        message.performClick();
        ClipboardManager clipboard = log.getSystemService(ClipboardManager.class);
        assertEquals("second message", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        log.findViewById(R.id.ResetCmd).performClick();
        yes();
        assertTrue(log.isFinishing());
        assertEquals(0, oSQL.CountRec("error_log", "1"));
    }

    @Test
    public void backupCopiesTheDatabaseToDownloads() throws Exception {
        configure(DB_NAME, KEYWORD);
        // The backup goes to the public Downloads folder as smartcab.db.
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "smartcab.db");
        MainActivity main = main().get();
        main.findViewById(R.id.BackupCmd).performClick();
        assertTrue(backup.exists());
        // The copy must not be writable by others.
        assertFalse(Files.getPosixFilePermissions(backup.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The copy holds the setup table, which proves it is the configured database.
        try (Cursor cursor = copy.rawQuery("SELECT Value FROM setup WHERE FieldName = ?", new String[]{"dbName"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals(DB_NAME, cursor.getString(0));
        } finally {
            copy.close();
        }
    }

    @Test
    public void closeSaysGoodByeAndHidesTheButtons() {
        MainActivity main = main().get();
        // Close alone is clicked, with no dialog, and the buttons hide at once.
        main.findViewById(R.id.CloseCmd).performClick();
        // The looper is not idled after this: its 2 s exit would end the test JVM.
        assertEquals(main.getString(R.string.GoodBye), ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.OkCmd, R.id.SetupCmd, R.id.LogCmd, R.id.BackupCmd, R.id.CloseCmd}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
    }

    /** MainActivity started as the launcher does; its start-up chain waits until the looper runs 1 s. */
    private ActivityController<MainActivity> main() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.qualador.smartcab");
        // setup() runs create, start and resume, but the chain only begins once the looper has run
        // a further second.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private void fillSetup(Activity setup) {
        type(setup, R.id.pinEditText, "4321");
        type(setup, R.id.terminalEditText, "1");
        type(setup, R.id.addressEditText, address());
        type(setup, R.id.dbNameEditText, DB_NAME);
        type(setup, R.id.keyWordEditText, KEYWORD);
        type(setup, R.id.symboleEditText, "DT");
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

}
