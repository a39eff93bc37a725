package com.qualador.smartcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest extends AppTestSupport {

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
        MainActivity activity = startApp();
        TextView ws = activity.findViewById(R.id.wsVersionTextView);
        assertEquals(activity.getString(R.string.wsNotConnected), ws.getText().toString());
        assertEquals(Color.RED, ws.getCurrentTextColor());
    }

    @Test
    public void wrongDbNameStopsAtDatabaseCheck() {
        configure("other_db", KEYWORD);
        MainActivity activity = startApp();
        TextView company = activity.findViewById(R.id.companyNameTextView);
        assertEquals(activity.getString(R.string.dbNotConnected), company.getText().toString());
        assertEquals(Color.RED, company.getCurrentTextColor());
        assertEquals(0, oSQL.CountRec("user", "1") > 0 ? 1 : 0);
        assertTrue(!util.is_DbConnected);
    }
}
