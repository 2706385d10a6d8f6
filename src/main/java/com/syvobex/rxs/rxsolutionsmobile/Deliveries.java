/*
 * Runs the delivery-confirmation screen, where the user scans or types DX numbers. The first valid
 * entry loads a group: every dxInfo row with the same pharmacy, facility and loc as the entry,
 * owned by the current operator, and not yet in the delivery table. The same entry also fills in
 * the facility's name, address and location. Each later entry moves its number from the to-deliver
 * list to the delivered list, stamped with the current time. When the to-deliver list is empty, or
 * the facility is marked hospice, the user is asked whether to open SignatureCapture, which
 * receives the delivered list. Scanner results re-enter through a synthetic Enter key, so every
 * entry takes the same path through deliveryActionListener. That path shares the haveGroup and
 * hospiceFac flags with the helper methods.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Dedicated Lookup Activity for Deliveries Functionality
 *
 * Takes in a dxNo and determines what to display
 * to show what items need to be delivered as well as
 * Facility Name, Address and Location
 * into the Facility
 * Asks to continue to Signature Capture once all items
 * of the group have been scanned
 */

public class Deliveries extends AppCompatActivity {
    /**
     * Bare DX numbers still waiting to be scanned. The adapter displays this same list object, so
     * each change must be followed by notifyDataSetChanged.
     */
    List<String> arrDeliverItems = new ArrayList<String>();
    /**
     * Each entry is "dxNo<TAB>timestamp". Entries are never cleared when a new group loads, so
     * numbers delivered across several groups build up here until SignatureCapture is opened.
     */
    List<String> arrDeliveredItems = new ArrayList<String>();
    ArrayAdapter arradaptDeliverItems;
    ListView listDeliverItems;
    Globals globals;
    TextView textFacName;
    TextView textFacAddress;
    TextView textFacCity;
    TextView textLoc;
    EditText editDXNo;
    ImageButton btnImgDXNo;

    /**
     * Set only by getFacilityInfo. While true, checkIfDone ends the group after the first
     * delivered scan, whatever items remain.
     */
    private boolean hospiceFac;
    /**
     * True from a successful getItemsInGroup until checkIfDone ends the group. While it is false,
     * the next valid entry loads a new group.
     */
    private boolean haveGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deliveries);

        editDXNo = findViewById(R.id.editDXNo);
        btnImgDXNo = findViewById(R.id.imgBtnDXNo);
        textFacName = findViewById(R.id.textFacName);
        textFacAddress = findViewById(R.id.textFacAddress);
        textFacCity = findViewById(R.id.textFacCity);
        textLoc = findViewById(R.id.textLoc);
        listDeliverItems = findViewById(R.id.listDeliverItems);

        // The cast needs the app's Application class to be Globals. Globals supplies DX parsing,
        // sounds, timestamps and the operator ID.
        globals = (Globals)getApplication();
        globals.setupActionBar(this, getSupportActionBar());
        arradaptDeliverItems = new ArrayAdapter(getApplicationContext(),R.layout.white_text,arrDeliverItems);
        listDeliverItems.setAdapter(arradaptDeliverItems);
        // Both focus targets point back at this field, so every entry can be followed by the next
        // without the user moving focus by hand.
        editDXNo.setNextFocusForwardId(R.id.editDXNo);    //Keeps focus on the DX# field after the return key
        editDXNo.setNextFocusDownId(R.id.editDXNo);
        btnImgDXNo.setOnClickListener(mScan);
        haveGroup = false;
        hospiceFac = false;

        /* Returning to this activity via orientation change or other */
        if (savedInstanceState != null) {
            // The facility text and both lists are restored. haveGroup and hospiceFac start false
            // again, so the next scan reloads the group from the database, less the delivered items.
            textFacName.setText(savedInstanceState.getString("textFacName"));
            textFacAddress.setText(savedInstanceState.getString("textFacAddress"));
            textFacCity.setText(savedInstanceState.getString("textFacCity"));
            textLoc.setText(savedInstanceState.getString("textLoc"));
            // onSaveInstanceState always writes both list keys, so neither lookup comes back
            // missing on a restore.
            arrDeliverItems.addAll(savedInstanceState.getStringArrayList("arrDeliverItems"));
            arrDeliveredItems.addAll(savedInstanceState.getStringArrayList("arrDeliveredItems"));
            arradaptDeliverItems.notifyDataSetChanged();
        }

        editDXNo.setOnEditorActionListener(deliveryActionListener);
        // Tapping an item asks whether to drop it from the to-deliver list. A dropped item is not
        // added to the delivered list, so it never reaches SignatureCapture. Because the dialog
        // cannot be cancelled, the captured position still matches the list when Yes is pressed.
        listDeliverItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                final TextView txtView = (TextView) view;
                new AlertDialog.Builder(Deliveries.this)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.strVerifyDelete) + "\n\"" + txtView.getText().toString() + "\"?")
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                arrDeliverItems.remove(position);
                                arradaptDeliverItems.notifyDataSetChanged();
                                Toast.makeText(Deliveries.this, "\"" + txtView.getText().toString() + "\"\n " + getString(R.string.strDeleted) + "!", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.strNo), null)
                        .show();
            }
        });
    }

    /**
     * Starts the ZXing scan screen. Its result comes back through onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    public void turnOnScanner(String prompt)
    {
        IntentIntegrator zxing = new IntentIntegrator(this);
        zxing.setPrompt(prompt);
        zxing.setBeepEnabled(true);
        zxing.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Cancelled scans and results for other request codes are ignored.
        if ((requestCode==IntentIntegrator.REQUEST_CODE) && (resultCode==RESULT_OK))
        {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            // mScan gives the DX field focus before it starts the scanner. A result that arrives
            // when the field no longer has focus is dropped.
            if (editDXNo.hasFocus())
            {
                editDXNo.setText(result.getContents());
                // The synthetic Enter press reaches deliveryActionListener as an event with
                // IME_NULL. The scanned text is then handled exactly like a typed entry.
                editDXNo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The facility texts and both lists are saved, but haveGroup and hospiceFac are not.
        savedInstanceState.putString("textFacName", textFacName.getText().toString());
        savedInstanceState.putString("textFacAddress", textFacAddress.getText().toString());
        savedInstanceState.putString("textFacCity", textFacCity.getText().toString());
        savedInstanceState.putString("textLoc", textLoc.getText().toString());
        // The casts hold because both lists are only ever assigned an ArrayList.
        savedInstanceState.putStringArrayList("arrDeliverItems", (ArrayList<String>) arrDeliverItems);
        savedInstanceState.putStringArrayList("arrDeliveredItems", (ArrayList<String>) arrDeliveredItems);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_deliveries, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intSettings = new Intent(this, SettingsActivity.class);
            intSettings.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intSettings);
            return true;
        }else if(id == R.id.action_ob_wo_del) {
            Intent intObWoDel = new Intent(this, ObWoDel.class);
            intObWoDel.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intObWoDel);
            return true;
        }else if(id == R.id.action_about) {
            Intent intAbout = new Intent(Deliveries.this, About.class);
            intAbout.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intAbout);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The only view given this listener is btnImgDXNo. It moves focus to the DX field and then
     * starts the scanner, but only if the field actually took focus.
     */
    public View.OnClickListener mScan = new View.OnClickListener() {
        public void onClick(View v) {
            if (v==btnImgDXNo)
                editDXNo.requestFocus();

            if (editDXNo.hasFocus())
                turnOnScanner("Scan DX Number");
        }
    };
    /**
     * Handles every DX entry, whether typed or scanned. A "+V" prefix is expanded first, then a
     * remote delivery number is looked up, then the format is checked, and only then is the entry
     * delivered.
     */
    TextView.OnEditorActionListener deliveryActionListener = new TextView.OnEditorActionListener(){
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
            // Soft keyboard actions arrive with a null event and an IME action id. A hardware or
            // dispatched Enter arrives with an event and action id IME_NULL.
            if ((((event==null)&& ((actionId==EditorInfo.IME_ACTION_GO)||(actionId==EditorInfo.IME_ACTION_NEXT)||(actionId==EditorInfo.IME_ACTION_SEND)||(actionId==EditorInfo.IME_ACTION_DONE))) ||
                    (event!=null && actionId==EditorInfo.IME_NULL &&(event.getAction()==KeyEvent.KEYCODE_ENTER || event.getAction()==KeyEvent.ACTION_DOWN)))
                    && v.getId()==R.id.editDXNo)
            {
                //Check for DX+V# entry
                if (editDXNo.getText().toString().startsWith("+V"))
                            editDXNo.setText("CX-S"+ globals.getPharmacyID() + editDXNo.getText().toString());
                //Check for Remote Delivery
                String remoteDelDXNo = remoteDelivery(editDXNo.getText().toString());
                // A non-null result is the full stored dxInfo number, which replaces the entry
                // before validation. For example, an entry of "ABC" can be replaced by a stored
                // "X-+IABC-0".
                if (remoteDelDXNo!=null)
                    editDXNo.setText(remoteDelDXNo);
                // On an invalid format, validFormat has already cleared the field and shown a
                // warning; the group and both lists stay as they were.
                if (validFormat(editDXNo.getText().toString()))
                {
                    // getItemsInGroup sets haveGroup only when it finds rows. Facility info is
                    // therefore loaded only for an entry that actually starts a group.
                    if (!haveGroup)
                    {
                        getItemsInGroup(editDXNo.getText().toString());
                        if (haveGroup)
                            getFacilityInfo(editDXNo.getText().toString());
                    }
                    // The entry that loads a group is delivered at once. It counts as found only
                    // if the group query returned it, meaning it is in dxInfo for this operator
                    // and not yet in the delivery table.
                    if (haveGroup)
                    {
                        deliverItem(editDXNo.getText().toString());
                        checkIfDone();
                    }
                }
                // The field is cleared after every accepted action, valid or not, ready for the
                // next entry.
                editDXNo.setText("");

                // Returning true consumes the action, so the keyboard does not move focus or
                // handle Enter again.
                return true;
            }

            return false;
        }
    };

    //Checks format of DX number
    private Boolean validFormat(String dxNo)
    {
        // The entry is rejected when any one of the four Globals parsers returns the marker
        // "INVALIDDX".
        if (globals.getPharmacyIDFromDXNo(dxNo).equals("INVALIDDX") ||
                globals.getFacilityIDFromDXNo(dxNo).equals("INVALIDDX") ||
                globals.getLocFromDXNo(dxNo).equals("INVALIDDX") ||
                globals.getTrackingIDFromDXNo(dxNo).equals("INVALIDDX"))
        {
            Toast.makeText(Deliveries.this, getString(R.string.strInvalidDXFormat) + ":\n\"" + dxNo + "\"", Toast.LENGTH_LONG).show();
            globals.playSound(getString(R.string.sndInvalidFormat));
            editDXNo.setText("");
            return false;
        }
        return true;
    }

    //Checks if DX# is a Remote Delivery
    private String remoteDelivery(String dxNo)
    {
        // Stays null when no dxInfo number matches, and the caller then keeps the entry as typed.
        String dxNoRet = null;
        SQLiteDatabase dbDxInfo = openOrCreateDatabase(DBHelper.DATABASE_NAME, MODE_PRIVATE, null);
        // The entry is wrapped in a LIKE pattern, "%-+I" + entry + "-0". Any "%" or "_" in the
        // entry therefore also acts as a wildcard.
        Cursor curDxNo = dbDxInfo.rawQuery("SELECT "+ DBHelper.DX_COL_DX_NO+" FROM "+ DBHelper.DX_TABLE+" WHERE "+ DBHelper.DX_COL_DX_NO+" LIKE ? ", new String[]{"%-+I" + dxNo + "-0"});
        // If several rows match, only the first one the cursor returns is used.
        if (curDxNo.getCount() > 0)
        {
            curDxNo.moveToNext();
            dxNoRet = curDxNo.getString(curDxNo.getColumnIndex(DBHelper.DX_COL_DX_NO));
        }
        curDxNo.close();
        dbDxInfo.close();

        return dxNoRet;
    }

    //Checks for complete DX Array or Hospice Facility
    private void checkIfDone()
    {
        // A hospice facility counts as done after its first delivered scan, even if items remain
        // in the list.
        if (hospiceFac || arrDeliverItems.isEmpty())
        {
            // Cleared before the dialog appears. If the user answers No, the next entry loads a
            // fresh group while the delivered list is kept.
            haveGroup = false;
            Toast.makeText(Deliveries.this, "All items scanned", Toast.LENGTH_LONG).show();
            globals.playSound(getString(R.string.sndGood));
            new AlertDialog.Builder(Deliveries.this)
                    .setTitle(R.string.app_name)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.strDelComplete))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intSignature = new Intent(Deliveries.this, SignatureCapture.class);
                            intSignature.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // The cast holds because arrDeliveredItems is only ever assigned an
                            // ArrayList.
                            intSignature.putStringArrayListExtra("arrDeliveredItems", (ArrayList<String>) arrDeliveredItems);
                            startActivity(intSignature);
                            // Finishing means Back from the signature screen does not return to
                            // this scan state.
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.strNo), null)
                    .show();
        }
    }

    //Moves DX# from Deliver Array to Delivered Array with a new timestamp
    private void deliverItem(String dxNo)
    {
        // inDeliveredArray runs only when the number is not waiting; it also removes that number's
        // old delivered entry. A re-scan of a delivered item thus replaces its timestamp instead
        // of adding a second entry.
        if (arrDeliverItems.contains(dxNo) || inDeliveredArray(dxNo))
        {
            // Removing a number that is not in the list does nothing, which is the case on a
            // re-scan.
            arrDeliverItems.remove(dxNo);
            arrDeliveredItems.add(dxNo+ "\t"+ globals.getCurrentTimestamp());
            arradaptDeliverItems.notifyDataSetChanged();
            globals.playSound(getString(R.string.sndGood));
        }else {
            Toast.makeText(Deliveries.this,"DX# not found:\n\"" + dxNo + "\"", Toast.LENGTH_LONG).show();
            globals.playSound(getString(R.string.sndNotFound));
        }
    }

    //Check for DX# match in DeliveredArray and removes it
    private boolean inDeliveredArray(String dxNo)
    {
        // Removing inside the for-each is safe only because the method returns straight after.
        // Another loop step after a removal would throw ConcurrentModificationException.
        for(String line: arrDeliveredItems) {
            // Splitting "dxNo<TAB>timestamp" on the tab leaves the DX number in data[0].
            String[] data = line.split("\t");
            if (dxNo.equals(data[0])) {
                arrDeliveredItems.remove(line);
                return true;
            }
        }

        return false;
    }

    //Gets Facility Info from Tracking DX#
    private void getFacilityInfo(String dxNo)
    {
        // Each helper opens its own database handle and closes it before returning.
        SQLiteDatabase dbFacInfo = openOrCreateDatabase(DBHelper.DATABASE_NAME,
                MODE_PRIVATE, null);
        // Both arguments are parsed from the DX number and together match the facilityInfo key, so
        // the query returns at most one row.
        Cursor curFacInfo= dbFacInfo.rawQuery("SELECT "+ DBHelper.FI_COL_NAME + "," +
                        DBHelper.FI_COL_ADDR + "," + DBHelper.FI_COL_CITY + "," +
                        DBHelper.FI_COL_STATE + "," + DBHelper.FI_COL_ZIP + ", " +
                        DBHelper.FI_COL_HOSPICE + " FROM " + DBHelper.FI_TABLE +
                        " WHERE " + DBHelper.FI_COL_PHARMACY_ID + " = ? AND " +
                        DBHelper.FI_COL_FACILITY_ID + " = ? ",
                new String[]{globals.getPharmacyIDFromDXNo(dxNo),
                globals.getFacilityIDFromDXNo(dxNo)});
        if (curFacInfo.getCount() > 0)
        {
            curFacInfo.moveToFirst();
            textFacName.setText(curFacInfo.getString(curFacInfo.getColumnIndex(DBHelper.FI_COL_NAME)));
            textFacAddress.setText(curFacInfo.getString(curFacInfo.getColumnIndex(DBHelper.FI_COL_ADDR)));
            // Builds a line of the form "City, ST  ZIP", with a comma after the city and two
            // spaces before the zip.
            textFacCity.setText(curFacInfo.getString(curFacInfo.getColumnIndex(DBHelper.FI_COL_CITY))+", "+curFacInfo.getString(curFacInfo.getColumnIndex(DBHelper.FI_COL_STATE))+"  "+curFacInfo.getString(curFacInfo.getColumnIndex(DBHelper.FI_COL_ZIP)));
            // Only the exact value "Y" marks a hospice facility; any other value clears the flag.
            if (curFacInfo.getString(curFacInfo.getColumnIndex(DBHelper.FI_COL_HOSPICE)).equals("Y"))
                hospiceFac = true;
            else
                hospiceFac = false;
        }else{
            textFacName.setText("Facility Not Found!!!!!");
            textFacAddress.setText("");
            textFacCity.setText("");
        }
        // The location comes from the DX number itself, so it is shown whether or not the facility
        // was found.
        textLoc.setText(globals.getLocFromDXNo(dxNo));
        curFacInfo.close();
        dbFacInfo.close();
    }

    //Gets all tracking DX# in DB for Facility/Loc combination
    private void getItemsInGroup(String dxNo)
    {
        boolean addDX;
        SQLiteDatabase dbDxInfo = openOrCreateDatabase(DBHelper.DATABASE_NAME,
                MODE_PRIVATE, null);
        // A DX number that already has a delivery row is waiting to sync. No group is loaded for
        // it, and haveGroup stays false.
        Cursor curDxNo = dbDxInfo.rawQuery("SELECT "+ DBHelper.DL_COL_DX_NO+ " FROM "+ DBHelper.DL_TABLE+ " WHERE "+ DBHelper.DL_COL_DX_NO + " = ? ", new String[]{dxNo});
        if (curDxNo.getCount() > 0)
            Toast.makeText(Deliveries.this,"Already Delivered, Waiting for Sync:\n\"" + dxNo + "\"", Toast.LENGTH_LONG).show();
        else
        {
            // The previous group is dropped before reloading, but the delivered list is left as it
            // is.
            arrDeliverItems.clear();
            // A group is every dxInfo row that matches this entry's pharmacy, facility and loc and
            // the logged-in operator, minus any DX number already in the delivery table.
            Cursor curGroup = dbDxInfo.rawQuery("SELECT "+ DBHelper.DX_COL_DX_NO+ " FROM "+ DBHelper.DX_TABLE+
                            " WHERE "+ DBHelper.DX_COL_PHARMACY_ID+ " = ? AND "+
                            DBHelper.DX_COL_FACILITY_ID+ " = ? AND "+ DBHelper.DX_COL_LOC+ " = ? AND "+
                            DBHelper.DX_COL_OPER_ID +" = ? AND "+ DBHelper.DX_COL_DX_NO+ " NOT IN (SELECT "+
                            DBHelper.DL_COL_DX_NO+ " FROM "+ DBHelper.DL_TABLE+ ")", new String[]{globals.getPharmacyIDFromDXNo(dxNo),
                    globals.getFacilityIDFromDXNo(dxNo),globals.getLocFromDXNo(dxNo),globals.getOperID()});
            if (curGroup.getCount() > 0)
            {
                haveGroup = true;
                while(curGroup.moveToNext())
                {
                    addDX = true;
                    // Numbers already in the delivered list are skipped. This covers a group
                    // reloaded after an orientation change, where the list comes back from saved
                    // state.
                    for(String line: arrDeliveredItems)
                    {
                        String[] data = line.split("\t");
                        if (curGroup.getString(curGroup.getColumnIndex(DBHelper.DX_COL_DX_NO)).equals(data[0]))
                        {
                            addDX = false;
                            break;
                        }
                    }
                    if (addDX)
                        arrDeliverItems.add(curGroup.getString(curGroup.getColumnIndex(DBHelper.DX_COL_DX_NO)));
                }
                arradaptDeliverItems.notifyDataSetChanged();
            }else {
                // No matching rows leaves haveGroup false, so the caller neither loads facility
                // info nor delivers this entry.
                new AlertDialog.Builder(Deliveries.this)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("DX# Not Found:\n" + dxNo)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            curGroup.close();
        }
        curDxNo.close();
        dbDxInfo.close();
    }

    //Updates Type Del for a DX#
    private void setDXTypeDel(String dxNo, String typeDel)
    {
        // Sets typeDel on the dxInfo row whose dxNo matches. Any exception, including one from
        // opening the database, is caught and logged, so the caller gets no sign of failure.
        try
        {
            SQLiteDatabase dbDxInfo = openOrCreateDatabase(DBHelper.DATABASE_NAME, MODE_PRIVATE, null);
            String strWhere = DBHelper.DX_COL_DX_NO+ "=?";
            Log.d("DB", strWhere);
            ContentValues cvVals = new ContentValues();
            cvVals.put(DBHelper.DX_COL_TYPE_DEL, typeDel);
            dbDxInfo.update(DBHelper.DX_TABLE, cvVals, strWhere, new String[]{dxNo});
            dbDxInfo.close();
        }catch(Exception e)
        {
            Log.e("DB", e.getMessage());
        }
    }
}
