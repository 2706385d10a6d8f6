/*
 * Robolectric tests that drive the Deliveries screen by typing DX numbers and pressing Enter, then
 * check the facility header, the pending list, toasts, dialogs and the intents it starts. setUp
 * seeds three dxInfo rows for pharmacy 12 and facility 34 under operator OP1, two at loc 2 and one
 * with an empty loc. It also adds one facilityInfo row and sets the pharmacy and operator settings
 * that Globals reads. The tests expect a first scan to load the other items of the same facility
 * and loc as pending, and each later scan to remove one. Once the list is empty, the positive
 * button of the dialog that follows opens Signature Capture.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeliveriesTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so both settings are stored before any activity is built
        // and reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pharmacyID", "12").putString("operID", "OP1").commit();
        SQLiteDatabase db = context.openOrCreateDatabase(DBHelper.DATABASE_NAME, 0, null);
        // The third number has an empty loc field. So it shares facility 34 but not the loc-2
        // group that the first two form.
        for (String dxNo : new String[]{"CX-S12+D34-2+I567-0", "CX-S12+D34-2+I568-0", "CX-S12+D34-+I900-0"}) {
            ContentValues dx = new ContentValues();
            dx.put(DBHelper.DX_COL_DX_NO, dxNo);
            dx.put(DBHelper.DX_COL_PHARMACY_ID, "12");
            dx.put(DBHelper.DX_COL_FACILITY_ID, "34");
            // The loc column follows the number: only the first two numbers contain "-2+", so they
            // get "2" and the third gets "".
            dx.put(DBHelper.DX_COL_LOC, dxNo.contains("-2+") ? "2" : "");
            dx.put(DBHelper.DX_COL_OPER_ID, "OP1");
            db.insert(DBHelper.DX_TABLE, null, dx);
        }
        ContentValues fac = new ContentValues();
        fac.put(DBHelper.FI_COL_PHARMACY_ID, "12");
        fac.put(DBHelper.FI_COL_FACILITY_ID, "34");
        fac.put(DBHelper.FI_COL_NAME, "Oak Manor");
        fac.put(DBHelper.FI_COL_ADDR, "1 Oak St");
        fac.put(DBHelper.FI_COL_CITY, "Springfield");
        fac.put(DBHelper.FI_COL_STATE, "IL");
        fac.put(DBHelper.FI_COL_ZIP, "62701");
        fac.put(DBHelper.FI_COL_HOSPICE, "N");
        db.insert(DBHelper.FI_TABLE, null, fac);
        db.close();
    }

    /**
     * Stands in for a scan: the text is set, then one Enter key-down is dispatched. Idling the
     * main looper lets posted work, such as toasts and dialogs, run before the caller asserts.
     */
    static void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Deliveries activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void deliversAGroupAndOffersSignatureCapture() {
        Deliveries activity = Robolectric.buildActivity(Deliveries.class).setup().get();
        EditText editDXNo = activity.findViewById(R.id.editDXNo);

        // Scanning 567 fills the header from the facilityInfo row and leaves only 568 pending. 900
        // is left out because its loc is empty.
        enter(editDXNo, "CX-S12+D34-2+I567-0");
        assertEquals("Oak Manor", text(activity, R.id.textFacName));
        assertEquals("1 Oak St", text(activity, R.id.textFacAddress));
        // The city line is "city, state" followed by two spaces and the zip code.
        assertEquals("Springfield, IL  62701", text(activity, R.id.textFacCity));
        assertEquals("2", text(activity, R.id.textLoc));
        assertEquals(1, activity.arrDeliverItems.size());
        assertEquals("CX-S12+D34-2+I568-0", activity.arrDeliverItems.get(0));

        // 900 belongs to the same facility but not to loc 2, so within this group it is reported
        // as not found and nothing is added.
        enter(editDXNo, "CX-S12+D34-+I900-0");
        assertEquals("DX# not found:\n\"CX-S12+D34-+I900-0\"", ShadowToast.getTextOfLatestToast());

        // Scanning the last pending item empties the list, shows the all-scanned toast and opens a
        // dialog whose positive button leads on to the signature.
        enter(editDXNo, "CX-S12+D34-2+I568-0");
        assertTrue(activity.arrDeliverItems.isEmpty());
        assertEquals("All items scanned", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The next screen gets both items of the group as "dxNo\ttimestamp" lines, the first scan
        // first, and Deliveries finishes itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignatureCapture.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getStringArrayListExtra("arrDeliveredItems").size());
        assertTrue(next.getStringArrayListExtra("arrDeliveredItems").get(0).startsWith("CX-S12+D34-2+I567-0\t"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanChecks() {
        Deliveries activity = Robolectric.buildActivity(Deliveries.class).setup().get();
        EditText editDXNo = activity.findViewById(R.id.editDXNo);

        enter(editDXNo, "CX-S12+D34");
        assertEquals("Invalid DX# format:\n\"CX-S12+D34\"", ShadowToast.getTextOfLatestToast());

        // An order-entry tracking number is resolved through dxInfo.
        enter(editDXNo, "900");
        // 900 is the only item of facility 34 with an empty loc. So its group is empty at once,
        // the loc line is blank and the all-scanned toast follows.
        assertEquals(0, activity.arrDeliverItems.size());
        assertEquals("", text(activity, R.id.textLoc));
        assertEquals("All items scanned", ShadowToast.getTextOfLatestToast());

        // A typed "+V" number, sent with the keyboard's Done, is widened with the pharmacy ID; no
        // group has it.
        editDXNo.setText("+V1233");
        // The keyboard's Done action goes straight to the field's editor action, not through a key
        // event. Unlike the not-found case in the first test, this miss is reported in a dialog,
        // not a toast.
        editDXNo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("DX# Not Found:\nCX-S12+V1233",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void hospiceGroupFinishesAfterTheFirstScan() {
        // With hospice 'Y' on every facility row, one scan ends the group. The all-scanned toast
        // shows even though 568 is still listed as pending.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(DBHelper.DATABASE_NAME, 0, null);
        db.execSQL("UPDATE facilityInfo SET hospice = 'Y'");
        db.close();
        Deliveries activity = Robolectric.buildActivity(Deliveries.class).setup().get();

        enter((EditText) activity.findViewById(R.id.editDXNo), "CX-S12+D34-2+I567-0");
        assertEquals(1, activity.arrDeliverItems.size());
        assertEquals("All items scanned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alreadyDeliveredNumberIsReported() {
        // A delivery row holding only the dxNo is enough for the scan to be refused and for
        // nothing to be listed.
        OutboundTest.insert(DBHelper.DL_TABLE, DBHelper.DL_COL_DX_NO, "CX-S12+D34-2+I567-0");
        Deliveries activity = Robolectric.buildActivity(Deliveries.class).setup().get();

        enter((EditText) activity.findViewById(R.id.editDXNo), "CX-S12+D34-2+I567-0");
        assertEquals("Already Delivered, Waiting for Sync:\n\"CX-S12+D34-2+I567-0\"", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.arrDeliverItems.isEmpty());
    }

    @Test
    public void dropsAnItemFromThePendingList() {
        Deliveries activity = Robolectric.buildActivity(Deliveries.class).setup().get();
        enter((EditText) activity.findViewById(R.id.editDXNo), "CX-S12+D34-2+I567-0");
        ListView list = activity.findViewById(R.id.listDeliverItems);
        // populateItems lays out the list's child views so that performItemClick can find position
        // 0.
        shadowOf(list).populateItems();

        // Tapping an item asks for confirmation, and accepting it removes the item from the
        // pending list.
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.arrDeliverItems.isEmpty());
    }

    @Test
    public void cameraButtonScansIntoTheDXField() {
        Deliveries activity = Robolectric.buildActivity(Deliveries.class).setup().get();
        // The camera button starts the journeyapps capture activity. The SCAN_RESULT extra it
        // returns is handled like a typed and entered number.
        activity.findViewById(R.id.imgBtnDXNo).performClick();

        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Deliveries.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "CX-S12+D34-2+I567-0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oak Manor", text(activity, R.id.textFacName));
        assertEquals(1, activity.arrDeliverItems.size());
    }

    @Test
    public void rotationKeepsFacilityAndPendingList() {
        ActivityController<Deliveries> controller = Robolectric.buildActivity(Deliveries.class).setup();
        enter((EditText) controller.get().findViewById(R.id.editDXNo), "CX-S12+D34-2+I567-0");

        // recreate() destroys and rebuilds the activity, so the header and pending list shown
        // afterwards must come from saved instance state.
        Deliveries activity = controller.recreate().get();
        assertEquals("Oak Manor", text(activity, R.id.textFacName));
        assertEquals("Springfield, IL  62701", text(activity, R.id.textFacCity));
        assertEquals("[CX-S12+D34-2+I568-0]", activity.arrDeliverItems.toString());

        // The item scanned before the rotation still goes on to Signature Capture.
        enter((EditText) activity.findViewById(R.id.editDXNo), "CX-S12+D34-2+I568-0");
        // Two lines are still handed on after the rebuild, so the item scanned before rotation,
        // with its timestamp, was carried over.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("arrDeliveredItems").size());
    }

    @Test
    public void menuOpensEachScreen() {
        Deliveries activity = Robolectric.buildActivity(Deliveries.class).setup().get();
        // Menu items and screens pair by index: clicking each item must start the screen at the
        // same position.
        int[] items = {R.id.action_settings, R.id.action_ob_wo_del, R.id.action_about};
        Class<?>[] screens = {SettingsActivity.class, ObWoDel.class, About.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
