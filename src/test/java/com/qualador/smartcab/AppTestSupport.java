package com.qualador.smartcab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.erp.WsStub;

/**
 * What the job tests share: the web-service stand-in on a free port, the setup a user saves, and
 * a main looper that runs while the app's worker threads answer.
 */
public abstract class AppTestSupport {
    static final String DB_NAME = "smartcab_demo";
    static final String KEYWORD = "tide42";
    protected WsStub stub;
    protected Context context;
    protected MySQL oSQL;
    /** The start screen of startApp(). */
    protected ActivityController<MainActivity> app;

    @Before
    public void startStub() throws Exception {
        stub = WsStub.start(0, Paths.get("stubs/seed.sql"), Paths.get("stubs/images"));
        context = RuntimeEnvironment.getApplication();
        oSQL = new MySQL(context);
        // util keeps its state in static fields, which outlive one test in the same class loader.
        util.is_DbConnected = false;
        util.is_Webservice_Connected = false;
        util.Setup_Login = "";
        util.Setup_Societe = "";
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    String address() {
        return "127.0.0.1:" + stub.port() + "/SmartCAB";
    }

    /** Stores the keys as configurationLocale saves them, then reloads util's copy. */
    void configure(String dbName, String keyword) {
        oSQL.PutSetup("PinCode", util.Crypt("4321"));
        oSQL.PutSetup("Terminal", "1");
        oSQL.PutSetup("ActivateStock", "Yes");
        oSQL.PutSetup("DetailDepot", "Yes");
        oSQL.PutSetup("ImageDownload", "No");
        oSQL.PutSetup("ActivateLog", "Yes");
        oSQL.PutSetup("Address", address());
        oSQL.PutSetup("dbName", dbName);
        oSQL.PutSetup("KeyWord", util.Crypt(keyword));
        oSQL.PutSetup("Protocol", "http://");
        oSQL.PutSetup("Symbole", "DT");
        oSQL.PutSetup("Decimal", "3");
        oSQL.PutSetup("ScannerType", "2D Scanner");
        oSQL.PutSetup("ImageAddress", address());
        oSQL.PutSetup("ImageProtocol", "http://");
        util.loadLocalSetup(context);
    }

    /** Runs the main looper, with its clock, until done holds; fails after 20 s of real time. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Opens the screen that from started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app as the launcher does and lets the start-up chain run to its end. */
    MainActivity startApp() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.qualador.smartcab");
        app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = app.get();
        idleUntil(() -> activity.findViewById(R.id.waitImageView).getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers Yes in the latest dialog. */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One value from the stand-in's own tables. */
    String remote(String sql) throws Exception {
        synchronized (stub.db()) {
            try (PreparedStatement ps = stub.db().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
