/*
 * Tests MainActivity's start-up chain under Robolectric: each test prepares the local setup,
 * starts the app with startApp, and then checks the window title, the local tables, the colour and
 * text of the status lines, and the rows written to error_log. The server is either the stub from
 * AppTestSupport, which can also be stopped or have tables dropped, or a raw loopback ServerSocket
 * built by useFakeServer. That socket answers each request by matching its request line. It lives
 * in the fake field and is closed after every test.
 */
package com.qualador.smartcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest extends AppTestSupport {
    /**
     * Loopback server opened only by useFakeServer and null in every other test; its accept loop
     * runs on a daemon thread until the socket is closed.
     */
    private ServerSocket fake;

    @After
    public void stopFake() throws IOException {
        // Only two tests open the fake, so this method must also work when fake was never set.
        if (fake != null) {
            // Closing makes the thread's blocked accept throw an IOException, and the loop then
            // returns.
            fake.close();
        }
    }

    @Test
    public void chainFillsTablesAndTitle() {
        configure(DB_NAME, KEYWORD);
        MainActivity activity = startApp();
        assertEquals("Demo Shop", activity.getTitle().toString());
        assertEquals(3, oSQL.CountRec("user", "1"));
        assertEquals(3, oSQL.CountRec("depots", "1"));
        assertEquals(3, oSQL.CountRec("color", "1"));
        assertEquals(3, oSQL.CountRec("size", "1"));
        assertEquals("Demo Shop", oSQL.GetSetup("Setup_Societe"));
    }

    @Test
    public void unsetAddressSaysNotConnectedInRed() {
        // No configure call, so no address is stored and the chain stops at the web-service check.
        MainActivity activity = startApp();
        TextView ws = activity.findViewById(R.id.wsVersionTextView);
        assertEquals(activity.getString(R.string.wsNotConnected), ws.getText().toString());
        assertEquals(Color.RED, ws.getCurrentTextColor());
    }

    @Test
    public void wrongDbNameStopsAtDatabaseCheck() {
        // The keyword matches, but the database name does not, so the chain fails at the database
        // check and imports no users.
        configure("other_db", KEYWORD);
        MainActivity activity = startApp();
        TextView company = activity.findViewById(R.id.companyNameTextView);
        assertEquals(activity.getString(R.string.dbNotConnected), company.getText().toString());
        assertEquals(Color.RED, company.getCurrentTextColor());
        assertEquals(0, oSQL.CountRec("user", "1"));
        assertTrue(!util.is_DbConnected);
        // Each failed database check adds one error_log row, so the second start below brings the
        // count to 2.
        assertEquals(1, oSQL.CountRec("error_log", "Methode = 'ws.is_DbConnected()'"));

        // Once a company name is stored, the failure names it.
        oSQL.PutSetup("Setup_Societe", "Demo Shop");
        activity = startApp();
        company = activity.findViewById(R.id.companyNameTextView);
        assertEquals("(Demo Shop) " + activity.getString(R.string.notConnected), company.getText().toString());
        assertEquals(Color.RED, company.getCurrentTextColor());
        assertEquals(2, oSQL.CountRec("error_log", "Methode = 'ws.is_DbConnected()'"));
    }

    @Test
    public void unreachableServerSaysSoInRedAndLogsIt() {
        configure(DB_NAME, KEYWORD);
        // With the stub stopped, the web-service check fails; the company line still shows the
        // database message.
        stub.stop();
        MainActivity activity = startApp();
        TextView ws = activity.findViewById(R.id.wsVersionTextView);
        assertEquals(Color.RED, ws.getCurrentTextColor());
        assertEquals(activity.getString(R.string.dbNotConnected),
                ((TextView) activity.findViewById(R.id.companyNameTextView)).getText().toString());
        // The logged ErrorMes must equal the text in the red line; util.C2C turns it into the SQL
        // condition's value.
        assertEquals(1, oSQL.CountRec("error_log", "Methode = 'ws.is_WsConnected()' AND ErrorMes = "
                + util.C2C(ws.getText().toString())));
    }

    @Test
    public void wrongWsVersionSaysSoInRedAndLogsIt() throws IOException {
        configure(DB_NAME, KEYWORD);
        // GetVersion answers 2021.0101 rather than the 2022.0505 the toast asks for, so the chain
        // stops at the version check.
        useFakeServer("2021.0101", "");
        MainActivity activity = startApp();
        TextView ws = activity.findViewById(R.id.wsVersionTextView);
        assertTrue(ws.getText().toString().startsWith("Incorrect WebService version !"));
        assertEquals(Color.RED, ws.getCurrentTextColor());
        assertEquals("WS version must be 2022.0505 !", ShadowToast.getTextOfLatestToast());
        assertEquals(1, oSQL.CountRec("error_log", "Methode = 'ws.is_WsConnected()'"));
        assertTrue(!util.is_Webservice_Connected);
    }

    /** A later start whose import gets an error status keeps the stored rows and stops in red. */
    @Test
    public void importErrorKeepsTheTableAndStopsTheChain() throws Exception {
        configure(DB_NAME, KEYWORD);
        startApp();
        // Pairs of a table dropped on the stub's database and the local table it fills. Drops add
        // up across rounds, and each round expects the newly dropped table's error. For example,
        // in round 1 size and color are both gone but errorImportColor is shown, so the chain
        // imports users, depots, colors and sizes in that order and stops at its first failure.
        String[][] steps = {{"size", "size"}, {"color", "color"}, {"depot", "depots"}, {"users", "user"}};
        int[] errors = {R.string.errorImportSize, R.string.errorImportColor, R.string.errorImportDepots,
                R.string.errorImportUser};
        for (int i = 0; i < steps.length; i++) {
            // Locks the stub's connection object, so the DROP cannot interleave with other code
            // that synchronizes on it.
            synchronized (stub.db()) {
                stub.db().createStatement().execute("DROP TABLE " + steps[i][0]);
            }
            MainActivity activity = startApp();
            assertEquals(activity.getString(errors[i]), text(activity, R.id.companyNameTextView));
            // The three rows from the first start stay, because a failed import leaves the local
            // table as it was.
            assertEquals(3, oSQL.CountRec(steps[i][1], "1"));
        }
    }

    /** A reply that is not JSON at the company step: its failure branch must reach the screen. */
    @Test
    public void unreadableCompanyReplyStopsTheChainInRed() throws IOException {
        configure(DB_NAME, KEYWORD);
        // Version and connection checks pass, so the HTML reply first reaches the company step.
        useFakeServer("2022.0505", "<html>oops</html>");
        MainActivity activity = startApp();
        TextView company = activity.findViewById(R.id.companyNameTextView);
        assertEquals(activity.getString(R.string.errorGetCompanyName), company.getText().toString());
        assertEquals(Color.RED, company.getCurrentTextColor());
        assertEquals(1, oSQL.CountRec("error_log", "Methode = 'ws.getCompanyName()'"));
        // The chain stops before the user import, so the local user table stays empty.
        assertEquals(0, oSQL.CountRec("user", "1"));
    }

    /**
     * Points the setup at a raw HTTP server (the db value reaches it unencoded) that answers
     * GetVersion with version, VerifyConnexion with Done and any other call with other.
     */
    private void useFakeServer(String version, String other) throws IOException {
        // Port 0 picks a free port, with a backlog of 50, bound to loopback only.
        fake = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (true) {
                // One connection per loop turn; try-with-resources closes it after the reply,
                // which matches the Connection: close header.
                try (Socket socket = fake.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // String.valueOf turns a null first line into "null", so the contains checks
                    // below cannot throw.
                    String request = String.valueOf(in.readLine());
                    // Reads and discards headers up to the blank line; any request body is never
                    // read.
                    for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) { }
                    String reply = request.contains("GetVersion") ? "[{\"WS_Version\":\"" + version + "\"}]"
                            : request.contains("VerifyConnexion") ? "[{\"Response\":\"Done\"}]" : other;
                    // Content-Length must count the UTF-8 bytes of the reply, not its characters.
                    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                } catch (IOException e) {
                    // Reached once stopFake closes the socket, which ends the thread.
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The address is stored without a protocol prefix, as host:port/path.
        oSQL.PutSetup("Address", "127.0.0.1:" + fake.getLocalPort() + "/SmartCAB");
        // Reloads the in-memory setup so the chain reads the new address.
        util.loadLocalSetup(context);
    }
}
