/*
 * Tests signature capture after a delivery group is finished. A helper scans both items of one
 * group in Deliveries, confirms the prompt and opens SignatureCapture from the intent Deliveries
 * started. One test draws a stroke, names the signer and saves, then checks the stored rows and
 * that a rescan is refused. The other saves an untouched pad and checks that nothing is written.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignatureCaptureTest {

    @Before
    public void setUp() {
        // Reuses the DeliveriesTest fixture, so these tests see the same database state.
        new DeliveriesTest().setUp();
    }

    // Finishes the group of loc 2 in Deliveries and opens Signature Capture as its Yes does.
    private SignatureCapture signFinishedGroup() {
        Deliveries deliveries = Robolectric.buildActivity(Deliveries.class).setup().get();
        DeliveriesTest.enter((EditText) deliveries.findViewById(R.id.editDXNo), "CX-S12+D34-2+I567-0");
        DeliveriesTest.enter((EditText) deliveries.findViewById(R.id.editDXNo), "CX-S12+D34-2+I568-0");
        // Confirms the dialog shown after the second scan. Idling the main looper lets queued work
        // run before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(SignatureCapture.class, shadowOf(deliveries).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signedGroupIsRecordedAsDelivered() {
        SignatureCapture activity = signFinishedGroup();
        SignaturePad pad = activity.findViewById(R.id.padSignature);
        // A down event followed by a move draws a stroke. Without it, the save is rejected, as the
        // second test shows.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 40, 0));
        ((EditText) activity.findViewById(R.id.editSignerName)).setText("Pat Lee");
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(activity.isFinishing());

        List<String> signature = OutboundTest.rows("SELECT id, name, length(image) > 0 FROM signature");
        assertEquals(1, signature.size());
        // The generated id is taken from the first column so the whole row can be matched. The
        // third column is 1 when the stored image is non-empty.
        String sigID = signature.get(0).split("\\|")[0];
        assertEquals(sigID + "|Pat Lee|1", signature.get(0));
        List<String> delivery = OutboundTest.rows("SELECT operID, dxNo, signatureID, timeStamp FROM delivery ORDER BY dxNo");
        assertEquals(2, delivery.size());
        // Both items share one signature id. Only the start of the timestamp is checked.
        assertTrue(delivery.get(0).startsWith("OP1|CX-S12+D34-2+I567-0|" + sigID + "|20"));
        assertTrue(delivery.get(1).startsWith("OP1|CX-S12+D34-2+I568-0|" + sigID + "|20"));
        // Descending order lists the two signed items first. The third row stays null.
        assertEquals("[1, 1, null]", OutboundTest.rows("SELECT flgDelivered FROM dxInfo ORDER BY dxNo DESC").toString());

        Deliveries deliveries = Robolectric.buildActivity(Deliveries.class).setup().get();
        // Scanning a delivered item again in a fresh Deliveries is refused with a toast.
        DeliveriesTest.enter((EditText) deliveries.findViewById(R.id.editDXNo), "CX-S12+D34-2+I568-0");
        assertEquals("Already Delivered, Waiting for Sync:\n\"CX-S12+D34-2+I568-0\"", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyPadSavesNothing() {
        SignatureCapture activity = signFinishedGroup();
        activity.findViewById(R.id.btnSave).performClick();

        assertEquals("Please sign before saving", ShadowToast.getTextOfLatestToast());
        // The activity stays open, and neither table gains a row.
        assertFalse(activity.isFinishing());
        assertTrue(OutboundTest.rows("SELECT * FROM signature").isEmpty());
        assertTrue(OutboundTest.rows("SELECT * FROM delivery").isEmpty());
    }
}
