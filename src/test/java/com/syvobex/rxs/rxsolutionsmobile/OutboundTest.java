package com.syvobex.rxs.rxsolutionsmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OutboundTest {

    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("webServiceURL", "http://127.0.0.1:1").putString("pharmacyID", "12")
                .putString("operID", "OP1").commit();
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private Outbound open() {
        Outbound activity = Robolectric.buildActivity(Outbound.class).setup().get();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void unreachableWebServiceShowsItsError() {
        Outbound activity = open();
        assertEquals(activity.getString(R.string.strWebServiceURLError),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, activity.arrRoute.size());
    }

    @Test
    public void menuOpensEachScreen() {
        Outbound activity = open();
        int[] items = {R.id.action_asn_not_scanned, R.id.action_settings, R.id.action_about};
        Class<?>[] screens = {ASNNotScanned.class, SettingsActivity.class, About.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cameraButtonsStartTheScanner() {
        Outbound activity = open();
        activity.findViewById(R.id.imgBtnDXNo).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        assertEquals("Scan DX Number", scan.getStringExtra("PROMPT_MESSAGE"));
    }
}
