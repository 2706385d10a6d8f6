package com.syvobex.rxs.rxsolutionsmobile;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Application class: creates the local rxsSolutions database, reads the settings that
 * SettingsActivity edits, and holds the helpers both screens share.
 */
public class Globals extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Every screen reads these tables, so they are made before any screen starts.
        SQLiteDatabase myDB = openOrCreateDatabase(DBHelper.DATABASE_NAME, MODE_PRIVATE, null);
        for (String sql : new String[]{DBHelper.DL_CREATE_TABLE, DBHelper.OB_CREATE_TABLE,
                DBHelper.GP_CREATE_TABLE, DBHelper.LO_CREATE_TABLE, DBHelper.FI_CREATE_TABLE,
                DBHelper.RF_CREATE_TABLE, DBHelper.DX_CREATE_TABLE, DBHelper.DX_CREATE_IDX,
                DBHelper.SI_CREATE_TABLE, DBHelper.RD_CREATE_TABLE})
            myDB.execSQL(sql);
        myDB.close();
    }

    /**
     * Runs a query on the local database and gives each row as its first two columns joined by a
     * tab, as the list screens show them.
     */
    public List<String> queryRows(String sql, String[] args) {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase myDB = openOrCreateDatabase(DBHelper.DATABASE_NAME, MODE_PRIVATE, null);
        Cursor myCursor = myDB.rawQuery(sql, args);
        while (myCursor.moveToNext())
            rows.add(myCursor.getString(0) + "\t" + myCursor.getString(1));
        myCursor.close();
        myDB.close();
        return rows;
    }

    // Settings, kept in the default SharedPreferences (res/xml/preferences.xml).
    private String getSetting(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defValue);
    }

    public String getWebServiceURL() {
        return getSetting("webServiceURL", "");
    }

    public String getPharmacyID() {
        return getSetting("pharmacyID", "");
    }

    public String getOperID() {
        return getSetting("operID", "");
    }

    public String getGlobalTypeDel() {
        return getSetting("globalTypeDel", "N");
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss". Outbound's sweep key strips the spaces, colons and dashes and
     * reads the first 14 characters back as yyyyMMddHHmmss.
     */
    public String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Splits a DX number into {pharmacyID, facilityID, loc, trackingID}, or returns null when it
     * is not valid. A DX number is "CX-" then fields joined by '+', each a letter and its value:
     * S then the pharmacy ID first, then optionally D with "facilityID-loc", then I with
     * "trackingID-n" or V with the tracking ID. For example "CX-S12+D34-2+I567-0" gives 12, 34,
     * 2 and 567, and "CX-S1122+V1233" gives 1122, "", "" and 1233.
     */
    private String[] parseDXNo(String dxNo) {
        if (!dxNo.startsWith("CX-S"))
            return null;

        String[] fields = dxNo.substring(3).split("\\+");
        String pharmacyID = fields[0].substring(1);
        String facilityID = "";
        String loc = "";
        String trackingID = "";

        for (int i = 1; i < fields.length; i++) {
            if (fields[i].isEmpty())
                continue;
            String value = fields[i].substring(1);
            int dash = value.indexOf('-');
            switch (fields[i].charAt(0)) {
                case 'D':
                    facilityID = (dash < 0) ? value : value.substring(0, dash);
                    loc = (dash < 0) ? "" : value.substring(dash + 1);
                    break;
                case 'I':
                    trackingID = (dash < 0) ? value : value.substring(0, dash);
                    break;
                case 'V':
                    trackingID = value;
                    break;
            }
        }

        if (pharmacyID.isEmpty() || trackingID.isEmpty())
            return null;
        return new String[]{pharmacyID, facilityID, loc, trackingID};
    }

    // Each part of a DX number, or "INVALIDDX" when the number is not valid.
    private String partOfDXNo(String dxNo, int part) {
        String[] parts = parseDXNo(dxNo);
        return (parts == null) ? "INVALIDDX" : parts[part];
    }

    public String getPharmacyIDFromDXNo(String dxNo) {
        return partOfDXNo(dxNo, 0);
    }

    public String getFacilityIDFromDXNo(String dxNo) {
        return partOfDXNo(dxNo, 1);
    }

    public String getLocFromDXNo(String dxNo) {
        return partOfDXNo(dxNo, 2);
    }

    public String getTrackingIDFromDXNo(String dxNo) {
        return partOfDXNo(dxNo, 3);
    }

    public boolean validScan(String dxNo) {
        return parseDXNo(dxNo) != null;
    }

    /**
     * Plays the res/raw sound that the name names; nothing plays when the sound can't be made.
     */
    public void playSound(String name) {
        MediaPlayer player = MediaPlayer.create(this, getResources().getIdentifier(name, "raw", getPackageName()));
        if (player == null)
            return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Titles the action bar with the screen's title and shows the operator ID as its subtitle.
     */
    public void setupActionBar(Activity activity, ActionBar actionBar) {
        actionBar.setTitle(activity.getTitle());
        actionBar.setSubtitle(getOperID());
    }
}
