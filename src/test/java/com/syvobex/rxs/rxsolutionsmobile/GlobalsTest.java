/*
 * Checks Globals' DX-number parsing through its four part getters and validScan, and checks that
 * the preference screen writes the keys Globals reads. parts() joins pharmacy, facility, loc and
 * tracking ID with '|', so a rejected number shows as INVALIDDX four times.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

    private final Globals globals = (Globals) RuntimeEnvironment.getApplication();

    private String parts(String dxNo) {
        return globals.getPharmacyIDFromDXNo(dxNo) + "|" + globals.getFacilityIDFromDXNo(dxNo) + "|"
                + globals.getLocFromDXNo(dxNo) + "|" + globals.getTrackingIDFromDXNo(dxNo);
    }

    @Test
    public void dxParsersReadEachForm() {
        assertEquals("12|34|2|567", parts("CX-S12+D34-2+I567-0"));
        // An empty loc after the dash, and a missing "-n" after the tracking ID, both still parse.
        // Only the text before a dash is kept.
        assertEquals("12|34||567", parts("CX-S12+D34-+I567-0"));
        assertEquals("12|34||567", parts("CX-S12+D34-+I567"));
        assertEquals("1122|||1233", parts("CX-S1122+V1233"));
        assertTrue(globals.validScan("CX-S1122+V1233"));
    }

    @Test
    public void dxParsersRejectBadNumbers() {
        String invalid = "INVALIDDX|INVALIDDX|INVALIDDX|INVALIDDX";
        for (String dxNo : new String[]{"567", "", "CX-S12+D34-2", "CX-S+D34-2+I567-0", "CX-D34-2+I567-0", "CX-S12+I-0"}) {
            // The number itself is the assertion message, so a failure names the case that broke.
            assertEquals(dxNo, invalid, parts(dxNo));
            assertFalse(dxNo, globals.validScan(dxNo));
        }
    }

    @Test
    public void settingsScreenEditsWhatGlobalsReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("webServiceURL")).setText("http://127.0.0.1:8080");
        ((EditTextPreference) settings.findPreference("pharmacyID")).setText("12");
        ((EditTextPreference) settings.findPreference("operID")).setText("OP1");
        ((ListPreference) settings.findPreference("globalTypeDel")).setValue("Y");

        // The values set through the screen's own preference objects are persisted to the default
        // SharedPreferences, so the Globals getters return them directly.
        assertEquals("http://127.0.0.1:8080", globals.getWebServiceURL());
        assertEquals("12", globals.getPharmacyID());
        assertEquals("OP1", globals.getOperID());
        assertEquals("Y", globals.getGlobalTypeDel());
    }
}
