/*
 * Robolectric tests for the Outbound screen, run against a local Python web service that is
 * started once per class, plus the list and About screens reached from the menus. AsyncTask work
 * is held on a paused executor and released by settle(), which runs queued tasks and idles the
 * main looper in turn so that chained loads and their UI updates finish. Tests seed the shared
 * database with insert(), read it back with rows(), and point webServiceURL at a bad path to make
 * requests fail. The assertions cover spinner contents, scan checks, order-entry posts, Complete's
 * dxInfo rows and sweep-key reuse.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Outbound against the web service stand-in in stubs/, which this class starts on a free port. */
@RunWith(RobolectricTestRunner.class)
public class OutboundTest {

    /**
     * Shared by every test in the class. Besides giving the URL, the reader on the service's
     * stdout is later read for the JSON body of an order-entry post.
     */
    private static Process stub;
    private static BufferedReader stubOut;
    private static String stubURL;

    /**
     * Each test gets a fresh paused executor. setUp installs it for AsyncTask, so no background
     * load runs until the test calls runAll or runNext.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @BeforeClass
    public static void startStub() throws IOException {
        // The argument 0 lets the service pick a free port. readLine blocks until it prints its
        // "listening on host:port" line, and the rest of that line becomes the base URL.
        stub = new ProcessBuilder("python3", "stubs/webservice.py", "0").start();
        stubOut = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        stubURL = "http://" + stubOut.readLine().replace("listening on ", "");
    }

    @AfterClass
    public static void stopStub() {
        // Ends the service process after the last test of the class.
        stub.destroy();
    }

    @Before
    public void setUp() {
        // The executor must be installed before any Outbound is built, or the activity's loads
        // would not be held for settle().
        ShadowPausedAsyncTask.overrideExecutor(executor);
        setting("webServiceURL", stubURL);
        setting("pharmacyID", "12");
        setting("operID", "OP1");
    }

    @After
    public void tearDown() {
        // shutdownNow drops any task still queued, so none carries into the next test.
        executor.shutdownNow();
    }

    private static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key, value).commit();
    }

    private static SQLiteDatabase db() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(DBHelper.DATABASE_NAME, 0, null);
    }

    // Writes one row of the given column and value pairs.
    static void insert(String table, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value. For example, insert(DL_TABLE, DL_COL_DX_NO, "X")
        // writes one row with only dxNo set, and an odd count throws on the last pair.
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        SQLiteDatabase db = db();
        db.insert(table, null, values);
        db.close();
    }

    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = db();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.add(cursor.getString(i));
            // Columns are joined with '|'. String.join writes a null column as "null", which is
            // why the facility check later replaces "null" with empty text.
            rows.add(String.join("|", row));
        }
        cursor.close();
        db.close();
        return rows;
    }

    private void settle() {
        // Three rounds let a task whose result queues another task finish as well. Between rounds,
        // 100 ms of looper time runs posted and delayed UI work.
        for (int i = 0; i < 3; i++) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private Outbound open() {
        Outbound activity = Robolectric.buildActivity(Outbound.class).setup().get();
        settle();
        return activity;
    }

    private void select(Outbound activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        settle();
    }

    private void enter(Outbound activity, String text) {
        DeliveriesTest.enter((EditText) activity.findViewById(R.id.editDXNo), text);
        settle();
    }

    private static String latestToast() {
        // Compares only the text before ":\n", so a toast that appends the scanned number still
        // matches the bare string resource.
        return ShadowToast.getTextOfLatestToast().split(":\n")[0];
    }

    @Test
    public void opensWithRoutesTypesAndRemoteDeliveries() {
        // A stale remoteDel row is seeded first. The two-row result below shows that opening the
        // screen replaced the table with the service's rows.
        insert(DBHelper.RD_TABLE, DBHelper.RD_COL_RX_NO, "OLD");

        Outbound activity = open();
        // Each spinner list begins with its prompt entry, so real choices start at position 1. The
        // tests' select calls with 1 or 2 rely on this.
        assertEquals("[SELECT ROUTE, North, O'Fallon Loop]", activity.arrRoute.toString());
        assertEquals("[SELECT DELIVERY TYPE, Standard, *Controlled]", activity.arrTypeDel.toString());
        assertEquals("[RX1001|D34- I567|20|40|12|34, RX1002|D35- I568|12|34|12|35]",
                rows("SELECT rxNo, dxNo, pkPharmacyID, pkFacilityID, dlPharmacyID, dlFacilityID FROM remoteDel").toString());
    }

    @Test
    public void unreachableWebServiceShowsItsError() {
        // The /nothing path makes every request fail. The URL-error dialog shows and the route
        // list stays empty.
        setting("webServiceURL", stubURL + "/nothing");
        Outbound activity = open();
        assertEquals(activity.getString(R.string.strWebServiceURLError),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.arrRoute.isEmpty());

        // With no delivery types or routes loaded, a scan and Complete are refused.
        enter(activity, "CX-S12+D34-2+I567-0");
        // A scan is refused for the missing delivery type before its format is checked, and
        // Complete is refused for the missing route.
        assertEquals(activity.getString(R.string.strNoTypeDel), latestToast());
        activity.findViewById(R.id.btnComplete).performClick();
        assertEquals(activity.getString(R.string.strNoRoute), latestToast());
    }

    @Test
    public void scansOntoANumberedListUnderTheChosenType() {
        Outbound activity = open();
        select(activity, R.id.spinDelType, 1);
        enter(activity, "CX-S12+D34-2+I567-0");
        // Type 1 keeps the ID field hidden. Type 2, the "*Controlled" entry, shows it, and the
        // field's text becomes the last field of that item's data line.
        assertEquals(View.GONE, activity.findViewById(R.id.editIDNo).getVisibility());

        select(activity, R.id.spinDelType, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editIDNo).getVisibility());
        ((EditText) activity.findViewById(R.id.editIDNo)).setText("ID42");
        enter(activity, "+V1233");

        // Display lines are "n\tdxNo", numbered from 1. Data lines repeat these two, add the type
        // name and further tab fields, and end with the ID text, empty for type 1.
        assertEquals("[1\tCX-S12+D34-2+I567-0, 2\tCX-S12+V1233]", activity.arrOutboundItems.toString());
        assertTrue(activity.arrOutboundItemsData.get(0).startsWith("1\tCX-S12+D34-2+I567-0\tStandard\t"));
        assertTrue(activity.arrOutboundItemsData.get(1).startsWith("2\tCX-S12+V1233\t*Controlled\t"));
        assertTrue(activity.arrOutboundItemsData.get(1).endsWith("\tID42"));
    }

    @Test
    public void scanChecks() {
        // A dxInfo row for I999 marks that number as already sent out. The test expects this to be
        // refused with a message separate from the one for a duplicate within the current list.
        insert(DBHelper.DX_TABLE, DBHelper.DX_COL_DX_NO, "CX-S12+D34-2+I999-0");
        Outbound activity = open();

        enter(activity, "CX-S12+D34-2+I567-0");
        assertEquals(activity.getString(R.string.strNoTypeDel), latestToast());

        select(activity, R.id.spinDelType, 1);
        enter(activity, "CX-S12+D34");
        assertEquals(activity.getString(R.string.strInvalidDXFormat), latestToast());
        enter(activity, "CX-S12+D34-2+I567-0");
        enter(activity, "CX-S12+D34-2+I567-0");
        assertEquals(activity.getString(R.string.strDuplicate), latestToast());
        enter(activity, "CX-S12+D34-2+I999-0");
        assertEquals(activity.getString(R.string.strAlreadyOutbound), latestToast());
        // Only the first valid 567 scan was added; the duplicate, the I999 number and the
        // malformed number were not.
        assertEquals("[1\tCX-S12+D34-2+I567-0]", activity.arrOutboundItems.toString());
    }

    @Test
    public void typedRxNumberAddsItsRemoteDelivery() {
        Outbound activity = open();
        select(activity, R.id.spinDelType, 1);
        // A typed Rx number found in remoteDel adds its built DX number. "D34- I567" becomes
        // "D34-+I567", prefixed with "CX-S12+", giving CX-S12+D34-+I567.
        enter(activity, "RX1001");
        assertEquals("[1\tCX-S12+D34-+I567]", activity.arrOutboundItems.toString());
    }

    @Test
    public void orderEntryPostsTheNumberAndAddsItsBuiltDXNumber() throws IOException {
        Outbound activity = open();
        select(activity, R.id.spinRoute, 1);
        select(activity, R.id.spinDelType, 1);
        // Turning on order entry loads the facility names for the from spinner. The from and to
        // facilities must both be chosen before a number is posted, and a refused number stays in
        // the field.
        activity.findViewById(R.id.switchOrderEntry).performClick();
        settle();
        assertEquals("[SELECT FROM FACILITY, Oak Manor, St. Mary's Hospice]", activity.arrFacFrom.toString());

        enter(activity, "777");
        assertEquals(activity.getString(R.string.strNoFromFac), latestToast());
        assertEquals("777", ((EditText) activity.findViewById(R.id.editDXNo)).getText().toString());
        select(activity, R.id.spinFacFrom, 1);
        enter(activity, "777");
        assertEquals(activity.getString(R.string.strNoToFac), latestToast());
        select(activity, R.id.spinFacTo, 2);
        enter(activity, "777");

        // The body the service printed carries the from facility 34 as pkFacID, the to facility 35
        // as dlFacID, the pharmacy as regID, the route, the type and an empty ID. The added item
        // is built from the to facility as CX-S12+D35-+I777-0.
        assertEquals("{\"dlFacID\": \"35\", \"dxNo\": \"777\", \"id\": \"\", \"operID\": \"OP1\", \"pkFacID\": \"34\", "
                + "\"regID\": \"12\", \"route\": \"North\", \"typeDel\": \"Standard\"}", stubOut.readLine());
        assertEquals("[1\tCX-S12+D35-+I777-0]", activity.arrOutboundItems.toString());

        // The server refuses the same number for the same facility again.
        enter(activity, "777");
        assertEquals(activity.getString(R.string.strEntryRejected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void orderEntryIsRefusedWhileAFacilityOrRouteListFailedToLoad() {
        setting("webServiceURL", stubURL + "/nothing");
        Outbound activity = Robolectric.buildActivity(Outbound.class).setup().get();
        executor.runNext(); // only the route list fails
        setting("webServiceURL", stubURL);
        settle();
        select(activity, R.id.spinDelType, 1);
        // Turning order entry on while the URL is bad leaves the facility lists empty, so the next
        // number is refused for lack of a from facility.
        setting("webServiceURL", stubURL + "/nothing");
        activity.findViewById(R.id.switchOrderEntry).performClick();
        settle();
        enter(activity, "777");
        assertEquals(activity.getString(R.string.strNoFromFac), latestToast());

        setting("webServiceURL", stubURL); // off and on again loads the facilities
        activity.findViewById(R.id.switchOrderEntry).performClick();
        activity.findViewById(R.id.switchOrderEntry).performClick();
        settle();
        select(activity, R.id.spinFacFrom, 1);
        select(activity, R.id.spinFacTo, 2);
        enter(activity, "777");
        // With the facilities loaded but the route list never loaded, order entry is still
        // refused, now for the route, and nothing is added.
        assertEquals(activity.getString(R.string.strNoRoute), latestToast());
        assertTrue(activity.arrOutboundItems.isEmpty());
    }

    @Test
    public void dropsAnItemFromTheList() {
        Outbound activity = open();
        select(activity, R.id.spinDelType, 1);
        enter(activity, "CX-S12+D34-2+I567-0");
        enter(activity, "CX-S12+D34-2+I568-0");
        ListView list = activity.findViewById(R.id.listOutboundItems);
        shadowOf(list).populateItems();

        // Dropping position 0 removes both its display line and its data line. The remaining item
        // is not renumbered, so 568 keeps number 2.
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("[2\tCX-S12+D34-2+I568-0]", activity.arrOutboundItems.toString());
        assertEquals(1, activity.arrOutboundItemsData.size());
    }

    @Test
    public void completeWritesTheItemsUnderOneSweepKey() {
        // The same facility ID in another pharmacy doesn't stand for this one.
        insert(DBHelper.FI_TABLE, DBHelper.FI_COL_PHARMACY_ID, "20", DBHelper.FI_COL_FACILITY_ID, "34",
                DBHelper.FI_COL_NAME, "River Care");
        Outbound activity = open();
        select(activity, R.id.spinDelType, 1);
        enter(activity, "CX-S12+D34-2+I567-0");
        enter(activity, "CX-S12+D34-2+I568-0");

        // Complete with no route selected shows the route toast and leaves the screen open with
        // its items.
        activity.findViewById(R.id.btnComplete).performClick();
        assertEquals(activity.getString(R.string.strNoRoute), latestToast());
        assertFalse(activity.isFinishing());

        select(activity, R.id.spinRoute, 2);
        activity.findViewById(R.id.btnComplete).performClick();
        settle();
        assertTrue(activity.isFinishing());

        // Each item gets pharmacy 12, the route name, facility 34, loc 2, the type, an empty idNo,
        // a delivered flag of 0 and operator OP1, all under one sweep key.
        List<String> dxInfo = rows("SELECT dxNo, pharmacyID, route, facilityID, loc, typeDel, idNo, flgDelivered, operID, sweepKey FROM dxInfo");
        assertEquals(2, dxInfo.size());
        assertTrue(dxInfo.get(0).startsWith("CX-S12+D34-2+I567-0|12|O'Fallon Loop|34|2|Standard||0|OP1|"));
        String sweepKey = dxInfo.get(0).substring(dxInfo.get(0).lastIndexOf('|') + 1);
        // The key is 14 digits of time, then the route name in capitals with its spaces removed,
        // then the operator ID. "O'Fallon Loop" with OP1 gives O'FALLONLOOPOP1, with the
        // apostrophe kept.
        assertTrue(sweepKey.matches("\\d{14}O'FALLONLOOPOP1"));
        assertTrue(dxInfo.get(1).endsWith("|" + sweepKey));
        assertEquals(2, rows("SELECT dxNo FROM outbound WHERE operID = 'OP1'").size());
        // Only the pharmacy 12 row receives the address fields. The pharmacy 20 row keeps its name
        // and null columns, which replace turns into empty text.
        assertEquals("[12|34|Oak Manor|1 Oak St|Springfield|IL|62701|N, 20|34|River Care|||||]",
                rows("SELECT * FROM facilityInfo ORDER BY pharmacyID").toString()
                        .replace("null", ""));
    }

    @Test
    public void completeWithTheFacilityServiceDownClosesWithoutADialog() {
        Outbound activity = open();
        select(activity, R.id.spinRoute, 1);
        select(activity, R.id.spinDelType, 1);
        enter(activity, "CX-S12+D34-2+I567-0");
        // The URL is broken only after the scan, so the only request that fails is Complete's
        // facility lookup.
        setting("webServiceURL", stubURL + "/nothing");

        activity.findViewById(R.id.btnComplete).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // A failed facility lookup still writes the facility row, named "Facility Not Found", and
        // the screen finishes without showing an error dialog.
        assertEquals("[Facility Not Found]", rows("SELECT name FROM facilityInfo").toString());
    }

    /**
     * Seeds an earlier North item with the given sweep key, optionally with a delivery row. It
     * then completes a new North item as OP1 and returns the key that item received.
     */
    private String completeOnNorthAfter(String earlierKey, boolean delivered) {
        insert(DBHelper.DX_TABLE, DBHelper.DX_COL_DX_NO, "CX-S12+D34-2+I100-0", DBHelper.DX_COL_ROUTE, "North",
                DBHelper.DX_COL_SWEEP_KEY, earlierKey);
        if (delivered)
            insert(DBHelper.DL_TABLE, DBHelper.DL_COL_DX_NO, "CX-S12+D34-2+I100-0");
        Outbound activity = open();
        select(activity, R.id.spinRoute, 1);
        select(activity, R.id.spinDelType, 1);
        enter(activity, "CX-S12+D34-2+I567-0");
        activity.findViewById(R.id.btnComplete).performClick();
        settle();
        return rows("SELECT sweepKey FROM dxInfo WHERE dxNo = 'CX-S12+D34-2+I567-0'").get(0);
    }

    private static String keyHoursAgo(int hours) {
        // The long literal makes the product a long. For 7 hours it is 25,200,000 ms, and large
        // hour counts cannot overflow int.
        Date then = new Date(System.currentTimeMillis() - hours * 3600_000L);
        // Built in the same shape Complete uses: yyyyMMddHHmmss, then NORTH, then OP1.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(then) + "NORTHOP1";
    }

    @Test
    public void sweepKeyOfAnUndeliveredItemIsReusedFor8Hours() {
        String earlierKey = keyHoursAgo(7);
        // A 7-hour-old key whose item is not yet delivered, on the same route, is reused
        // unchanged.
        assertEquals(earlierKey, completeOnNorthAfter(earlierKey, false));
    }

    @Test
    public void sweepKeyIsRenewedWhenOldDeliveredOrUnreadable() {
        // A 9-hour-old key and a key whose first 14 characters are not digits are both replaced by
        // a fresh key. dxInfo is cleared between rounds so that the first round's new key can't be
        // reused in the second.
        for (String earlierKey : new String[]{keyHoursAgo(9), "NOTADATEKEY0000NORTH"}) {
            String key = completeOnNorthAfter(earlierKey, false);
            assertNotEquals(earlierKey, key);
            assertTrue(key.matches("\\d{14}NORTHOP1"));
            SQLiteDatabase db = db();
            db.execSQL("DELETE FROM dxInfo");
            db.close();
        }
        // Even a 1-hour-old key is replaced when its item already has a delivery row.
        assertNotEquals(keyHoursAgo(1), completeOnNorthAfter(keyHoursAgo(1), true));
    }

    @Test
    public void rotationKeepsListsFieldsTypeAndFocus() {
        ActivityController<Outbound> controller = Robolectric.buildActivity(Outbound.class).setup();
        settle();
        Outbound activity = controller.get();
        // Before the rebuild: type 2, one listed item, a DX number typed but not sent, ID7, order
        // entry on with only a from facility chosen, and focus on the ID field.
        select(activity, R.id.spinDelType, 2);
        enter(activity, "CX-S12+D34-2+I567-0");
        ((EditText) activity.findViewById(R.id.editDXNo)).setText("CX-S12+D34-2+I568-0");
        EditText editIDNo = activity.findViewById(R.id.editIDNo);
        editIDNo.setText("ID7");
        activity.findViewById(R.id.switchOrderEntry).performClick();
        settle();
        select(activity, R.id.spinFacFrom, 1);
        shadowOf(activity).setCurrentFocus(editIDNo);

        activity = controller.recreate().get();
        settle();
        enter(activity, "777");
        // The refusal now names the to facility, which shows that the from-facility choice
        // survived the rebuild.
        assertEquals(activity.getString(R.string.strNoToFac), latestToast());
        assertEquals("[SELECT ROUTE, North, O'Fallon Loop]", activity.arrRoute.toString());
        assertEquals("[SELECT DELIVERY TYPE, Standard, *Controlled]", activity.arrTypeDel.toString());
        assertEquals("[1\tCX-S12+D34-2+I567-0]", activity.arrOutboundItems.toString());
        assertEquals("ID7", ((EditText) activity.findViewById(R.id.editIDNo)).getText().toString());
        assertTrue(activity.findViewById(R.id.editIDNo).hasFocus());

        // The number typed before rotation is entered afterwards. It takes the restored type
        // "*Controlled" and the ID ID7.
        DeliveriesTest.enter((EditText) activity.findViewById(R.id.editDXNo), "CX-S12+D34-2+I568-0");
        assertTrue(activity.arrOutboundItemsData.get(1).startsWith("2\tCX-S12+D34-2+I568-0\t*Controlled\t"));
        assertTrue(activity.arrOutboundItemsData.get(1).endsWith("\tID7"));
    }

    @Test
    public void cameraButtonsScanIntoTheIDAndDXFields() {
        Outbound activity = open();
        select(activity, R.id.spinDelType, 2);

        activity.findViewById(R.id.imgBtnIDNo).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        assertEquals("Scan ID Number", scan.getStringExtra("PROMPT_MESSAGE"));
        // The ID scan fills the ID field, and focus then moves to the DX field.
        shadowOf(activity).receiveResult(scan, Outbound.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ID9"));
        settle();
        assertTrue(activity.findViewById(R.id.editDXNo).hasFocus());

        activity.findViewById(R.id.imgBtnDXNo).performClick();
        scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("Scan DX Number", scan.getStringExtra("PROMPT_MESSAGE"));
        shadowOf(activity).receiveResult(scan, Outbound.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "CX-S12+D34-2+I567-0"));
        settle();
        // The DX scan is entered at once and carries the ID ID9 scanned before it.
        assertEquals(1, activity.arrOutboundItemsData.size());
        assertTrue(activity.arrOutboundItemsData.get(0).endsWith("\tID9"));
    }

    /**
     * Clicks a menu item and returns the intent it started. The list tests build their screen from
     * that intent.
     */
    private static Intent clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    // Completes a remote delivery and a plain item, then delivers the plain one.
    private void completeRemoteAndDeliverPlain() {
        Outbound activity = open();
        select(activity, R.id.spinRoute, 1);
        select(activity, R.id.spinDelType, 1);
        enter(activity, "RX1001");
        enter(activity, "CX-S12+D34-2+I567-0");
        activity.findViewById(R.id.btnComplete).performClick();
        settle();
        // The delivery row is written straight to the table for the plain item only. So the remote
        // item CX-S12+D34-+I567 is the one left outbound without a delivery.
        insert(DBHelper.DL_TABLE, DBHelper.DL_COL_DX_NO, "CX-S12+D34-2+I567-0");
    }

    @Test
    public void obWoDelListsThisOperatorsUndeliveredOutboundItems() {
        completeRemoteAndDeliverPlain();
        Deliveries deliveries = Robolectric.buildActivity(Deliveries.class).setup().get();
        ObWoDel activity = Robolectric.buildActivity(ObWoDel.class, clickMenu(deliveries, R.id.action_ob_wo_del)).setup().get();
        assertEquals(1, activity.arrItems.size());
        // The remote item appears as its built DX number, then a tab, then its outbound timestamp
        // starting with a four-digit year.
        assertTrue(activity.arrItems.get(0).matches("CX-S12\\+D34-\\+I567\t\\d{4}-.*"));
    }

    @Test
    public void asnNotScannedListsRemoteDeliveriesNotYetOutbound() {
        completeRemoteAndDeliverPlain();
        Outbound outbound = open();
        ASNNotScanned activity = Robolectric.buildActivity(ASNNotScanned.class, clickMenu(outbound, R.id.action_asn_not_scanned)).setup().get();
        // RX1001's built number is now in dxInfo, so only RX1002 is listed. Its "D35- I568" is
        // built into CX-S12+D35-+I568.
        assertEquals("[RX1002\tCX-S12+D35-+I568]", activity.arrItems.toString());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        About activity = Robolectric.buildActivity(About.class, clickMenu(open(), R.id.action_about)).setup().get();
        assertEquals("RxSolutions Mobile\nVersion 1.10.01",
                ((TextView) activity.findViewById(R.id.textAbout)).getText().toString());
    }

    @Test
    public void menuOpensEachScreen() {
        Outbound activity = open();
        // Menu items and screens pair by index, as in the Deliveries menu test, but this menu
        // offers ASN Not Scanned instead of Outbound w/o Delivery.
        int[] items = {R.id.action_asn_not_scanned, R.id.action_settings, R.id.action_about};
        Class<?>[] screens = {ASNNotScanned.class, SettingsActivity.class, About.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
