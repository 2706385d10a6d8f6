/*
 * Builds an outbound list of scanned or typed delivery (DX) numbers for one route and, on
 * Complete, records them in the local rxsSolutions SQLite database. A fresh start fetches routes,
 * delivery types and remote deliveries from the web service in AsyncTasks, while a recreated
 * screen restores its lists from the saved bundle instead. Each number entered in the DX field
 * passes through outboundActionListener, which accepts a valid non-duplicate scan, posts an
 * order-entry record and lists a generated number, or maps a remote delivery; addItem then appends
 * the result to two index-aligned lists. Complete writes dxInfo and outbound rows under one sweep
 * key from getSweepKey, adds stub facilityInfo rows where needed, and hands the stubs to
 * fillInFacInfo before the screen finishes.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists and adapters below share their backing lists, so code changes a list and then calls
 * notifyDataSetChanged on the adapter rather than building new adapters.
 */
public class Outbound extends AppCompatActivity {

    /**
     * Route names backing spinRoute; after a successful load position 0 holds the "SELECT ROUTE"
     * placeholder and the real routes follow in server order.
     */
    List<String> arrRoute = new ArrayList<>();
    /**
     * Delivery type names backing spinDelType, with "SELECT DELIVERY TYPE" at position 0 once
     * loaded; a name whose first character is '*' makes the ID number field appear.
     */
    List<String> arrTypeDel = new ArrayList<>();
    /**
     * Facility names for the order-entry From spinner; filled together with arrFacTo and arrFacIDs
     * so the same index refers to the same facility in all three.
     */
    List<String> arrFacFrom = new ArrayList<>();
    List<String> arrFacTo = new ArrayList<>();
    /**
     * Facility IDs aligned by index with arrFacFrom and arrFacTo; index 0 holds a filler string so
     * a spinner position can be used directly as an index here.
     */
    List<String> arrFacIDs = new ArrayList<>();

    /**
     * Display rows for the outbound list, each "number<TAB>DX"; kept at the same length and order
     * as arrOutboundItemsData.
     */
    List<String> arrOutboundItems = new ArrayList<>();
    /**
     * Full records behind the list, each "number<TAB>DX<TAB>typeDel<TAB>timestamp<TAB>idNo";
     * Complete, duplicate and list removal all index or split these, so the field order must stay
     * as addItem writes it.
     */
    List<String> arrOutboundItemsData = new ArrayList<>();

    /**
     * Text of the delivery type last selected; stays null until the spinner reports a selection,
     * and addItem copies its value into each record at scan time.
     */
    private String typeDel;
    ArrayAdapter<String> arradaptRoute;
    ArrayAdapter<String> arradaptTypeDel;
    ArrayAdapter<String> arradaptFacFrom;
    ArrayAdapter<String> arradaptFacTo;
    /**
     * Raw adapter over arrOutboundItems, drawn with the white_text row layout.
     */
    ArrayAdapter arradaptOutboundItems;

    ListView listOutboundItems;
    Spinner spinRoute;
    Spinner spinDelType;
    Spinner spinFacFrom;
    Spinner spinFacTo;
    Switch switchOrderEntry;
    EditText editIDNo;
    EditText editDXNo;
    ProgressBar pbRoute;
    ProgressBar pbTypeDel;
    ProgressBar pbRemoteDel;
    ProgressBar pbFacList;
    Button btnComplete;
    ImageButton btnImgIDNo;
    ImageButton btnImgDXNo;

    /**
     * Application object that supplies the pharmacy and operator IDs, the web service URL, scan
     * validation, DX parsing, timestamps and sounds used throughout.
     */
    Globals globals;

    /**
     * Binds the views, wires the adapters and listeners, and either restores saved state or starts
     * the three lookups; the saved-state keys read here must match those written in
     * onSaveInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound);

        switchOrderEntry = findViewById(R.id.switchOrderEntry);
        spinRoute = findViewById(R.id.spinRoute);
        spinDelType = findViewById(R.id.spinDelType);
        spinFacFrom = findViewById(R.id.spinFacFrom);
        spinFacTo = findViewById(R.id.spinFacTo);
        editIDNo = findViewById(R.id.editIDNo);
        editDXNo = findViewById(R.id.editDXNo);
        btnImgIDNo = findViewById(R.id.imgBtnIDNo);
        btnImgDXNo = findViewById(R.id.imgBtnDXNo);
        listOutboundItems = findViewById(R.id.listOutboundItems);
        pbRoute = findViewById(R.id.pbRoute);
        pbTypeDel = findViewById(R.id.pbTypeDel);
        pbRemoteDel = findViewById(R.id.pbRemoteDel);
        pbFacList = findViewById(R.id.pbFacList);

        btnComplete = findViewById(R.id.btnComplete);

        // The cast holds only because the application class is Globals; every web call and DX
        // parse below goes through this reference.
        globals = (Globals)getApplication();

        // Each progress bar stays hidden until an AsyncTask shows it in onPreExecute and hides it
        // again in onPostExecute.
        pbRoute.setVisibility(View.GONE);
        pbTypeDel.setVisibility(View.GONE);
        pbRemoteDel.setVisibility(View.GONE);
        pbFacList.setVisibility(View.GONE);

        // The ID number field and its scan button start hidden and are shown only when a '*'
        // delivery type is selected.
        editIDNo.setVisibility(View.GONE);
        // From the ID field, both Next and Down lead to the DX field, so an ID entry is followed
        // by the DX entry.
        editIDNo.setNextFocusForwardId(R.id.editDXNo);
        editIDNo.setNextFocusDownId(R.id.editDXNo);

        btnImgIDNo.setVisibility(View.GONE);

        // Set up the route spinner.
        arradaptRoute = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, arrRoute);
        arradaptRoute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinRoute.setAdapter(arradaptRoute);

        // Set up the delivery type spinner.
        arradaptTypeDel = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, arrTypeDel);
        arradaptTypeDel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDelType.setAdapter(arradaptTypeDel);

        // Do facilities now...
        arradaptFacFrom = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, arrFacFrom);
        arradaptFacFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinFacFrom.setAdapter(arradaptFacFrom);

        arradaptFacTo = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, arrFacTo);
        arradaptFacTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinFacTo.setAdapter(arradaptFacTo);

        // Finally, the list for outbound items.
        arradaptOutboundItems = new ArrayAdapter<String>(getApplicationContext(), R.layout.white_text, arrOutboundItems);
        // Outbound rows are shown through the application context rather than the activity, using
        // the white_text row layout.
        listOutboundItems.setAdapter(arradaptOutboundItems);
        // Facility spinners are only used by order entry, so they stay hidden until the switch is
        // turned on.
        spinFacFrom.setVisibility(View.GONE);
        spinFacTo.setVisibility(View.GONE);

        // A click listener rather than a checked-change listener, so the switch state that Android
        // restores on recreation does not fire it and refetch the facility list.
        switchOrderEntry.setOnClickListener(onSwitchClicked);

        // On recreation the route, delivery type, facility and outbound lists come from the bundle,
        // so the web service calls below are not repeated.
        if (savedInstanceState != null) {
            // Each adapter already wraps these list objects, so adding into them and notifying is
            // enough to refill the spinners and the outbound list.
            arrRoute.addAll(savedInstanceState.getStringArrayList("arrRoute"));
            arrTypeDel.addAll(savedInstanceState.getStringArrayList("arrTypeDel"));
            arrOutboundItems.addAll(savedInstanceState.getStringArrayList("arrOutboundItems"));
            arrOutboundItemsData.addAll(savedInstanceState.getStringArrayList("arrOutboundItemsData"));
            arrFacFrom.addAll(savedInstanceState.getStringArrayList("arrFacFrom"));
            arrFacTo.addAll(savedInstanceState.getStringArrayList("arrFacTo"));
            arrFacIDs.addAll(savedInstanceState.getStringArrayList("arrFacIDs"));
            arradaptRoute.notifyDataSetChanged();
            arradaptTypeDel.notifyDataSetChanged();
            arradaptOutboundItems.notifyDataSetChanged();
            arradaptFacFrom.notifyDataSetChanged();
            arradaptFacTo.notifyDataSetChanged();
            // The switch restores its own state; its facility spinners are shown with it.
            if (savedInstanceState.getBoolean("switchOrderEntry")) {
                // A checked switch means order entry was active, so its facility spinners are
                // shown again alongside the restored facility lists.
                spinFacFrom.setVisibility(View.VISIBLE);
                spinFacTo.setVisibility(View.VISIBLE);
            }
            // Field text is restored explicitly, including any half-typed DX number.
            editIDNo.setText(savedInstanceState.getString("editIDNo"));
            editDXNo.setText(savedInstanceState.getString("editDXNo"));
            // Restores the delivery type that gates scanning; the spinner selection listener sets
            // it again whenever it reports a selection.
            typeDel = savedInstanceState.getString("typeDel");
            // The view ID saved in onSaveInstanceState decides which field gets focus back, which
            // also decides where the next scan result lands.
            View viewHasFocus = findViewById(savedInstanceState.getInt("hasFocus"));
            viewHasFocus.requestFocus();
        }
        else {
            // Pharmacy ID is sent to each lookup as the region ID; the delivery type lookup also
            // sends the global type flag from Globals.
            new taskGetRoutes().execute(globals.getPharmacyID());
            new taskGetDelTypes().execute(globals.getPharmacyID(), globals.getGlobalTypeDel());
            new taskGetRemoteDeliveries().execute(globals.getPharmacyID());
        }

        // Both scan buttons share one listener that moves focus to the matching field before
        // starting the scanner.
        btnImgIDNo.setOnClickListener(mScan);
        btnImgDXNo.setOnClickListener(mScan);

        // Listener for list removal.
        listOutboundItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Clicking a row asks for confirmation and then removes that row from both lists.
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Each row is a TextView from the white_text layout, so its text is the
                // "number<TAB>DX" display string.
                final TextView txtView = (TextView) view;
                new AlertDialog.Builder(Outbound.this)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.strVerifyDelete) + "\n\"" + txtView.getText().toString() + "\"?")
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same position is removed from both lists, which keeps
                                // display rows and data records aligned by index.
                                arrOutboundItemsData.remove(position);
                                arrOutboundItems.remove(position);
                                arradaptOutboundItems.notifyDataSetChanged();
                                Toast.makeText(Outbound.this, "\"" + txtView.getText().toString() + "\"\n " + getString(R.string.strDeleted) + "!", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.strNo), null)
                        .show();
            }
        });

        // The delivery type selection decides whether the ID number field is shown and where focus
        // goes for the next entry.
        spinDelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A '*' at the start of the type name turns on ID entry: the ID field is shown and
                // focused, and Next from the DX field leads back to it so entry alternates between
                // the two.
                if (spinDelType.getSelectedItem().toString().charAt(0) == '*') {
                    editIDNo.setVisibility(View.VISIBLE);
                    editIDNo.requestFocus();
                    editDXNo.setNextFocusForwardId(R.id.editIDNo);
                    editDXNo.setNextFocusDownId(R.id.editIDNo);
                    btnImgIDNo.setVisibility(View.VISIBLE);
                }
                else {
                    // Without ID entry, the DX field's Next and Down point at itself, so focus
                    // stays on it for back-to-back scans.
                    editIDNo.setVisibility(View.GONE);
                    editDXNo.requestFocus();
                    editDXNo.setNextFocusForwardId(R.id.editDXNo);
                    editDXNo.setNextFocusDownId(R.id.editDXNo);
                    btnImgIDNo.setVisibility(View.GONE);
                }

                // Stored as text, including the placeholder; the editor listener compares against
                // the placeholder before accepting any number.
                typeDel = spinDelType.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // EditText listener ID & DX Numbers
        editIDNo.setOnEditorActionListener(outboundActionListener);
        // Both fields share one listener; it only processes numbers when the event comes from the
        // DX field, and from the ID field it only warns when no delivery type is set.
        editDXNo.setOnEditorActionListener(outboundActionListener);

        // The Complete button.
        btnComplete.setOnClickListener(new View.OnClickListener() {
            // Complete refuses while no route list has loaded or the route placeholder, always
            // position 0 of arrRoute, is selected. Otherwise every held scan is written to dxInfo
            // and outbound, and a facilityInfo stub is added where needed.
            @Override
            public void onClick(View view) {
                // Make sure a route is selected.
                if (spinRoute.getSelectedItem() == null || spinRoute.getSelectedItem().toString().equals("SELECT ROUTE"))
                    Toast.makeText(Outbound.this, getString(R.string.strNoRoute), Toast.LENGTH_LONG).show();
                else {
                    // Let's get the sweep key.
                    String sweepKey = getSweepKey();
                    // Let's add the deliveries to dxInfo.
                    SQLiteDatabase myDB = openOrCreateDatabase("rxsSolutions", MODE_PRIVATE, null);

                    // The sweep key was fetched once before this loop, so every item written in
                    // one Complete shares the same key and route.
                    for (String itemData : arrOutboundItemsData) {
                        // Explode itemData (tab delimited) to get the necessary info.
                        String[] arrData = itemData.split("\t");
                        // Index 0 is the list number, so the DX number is the second field of the
                        // record.
                        String dxNo = arrData[1];
                        // The delivery type stored with each record is the one selected when that
                        // item was scanned, not the current spinner value.
                        String typeDel = arrData[2];
                        // Scan time recorded by addItem, later written to the outbound table.
                        String timeStamp = arrData[3];
                        String idNo = "";

                        // String.split drops trailing empty strings, so a record ending in an
                        // empty ID such as "1<TAB>DX<TAB>T<TAB>TS<TAB>" splits into 4 fields and
                        // idNo stays "".
                        if (arrData.length > 4)
                            idNo = arrData[4];

                        // Pharmacy, facility and location are all parsed out of the DX number by
                        // Globals rather than taken from the screen.
                        ContentValues dxValues = new ContentValues();
                        dxValues.put("dxNo", dxNo);
                        dxValues.put("pharmacyID", globals.getPharmacyIDFromDXNo(dxNo));
                        dxValues.put("sweepKey", sweepKey);
                        // getSweepKey() queries with the same route text, so they match.
                        dxValues.put("route", spinRoute.getSelectedItem().toString());
                        dxValues.put("facilityID", globals.getFacilityIDFromDXNo(dxNo));
                        dxValues.put("loc", globals.getLocFromDXNo(dxNo));
                        dxValues.put("typeDel", typeDel);
                        dxValues.put("idNo", idNo);

                        // New rows are written as not delivered; getSweepKey separately treats
                        // rows whose DX number has no delivery row as still open.
                        dxValues.put("flgDelivered", 0);
                        dxValues.put("operID", globals.getOperID());
                        myDB.insert("dxInfo", null, dxValues);

                        // Outbound rows hold only operator, DX number and the scan-time timestamp.
                        ContentValues outboundValues = new ContentValues();
                        outboundValues.put("operID", globals.getOperID());
                        outboundValues.put("dxNo", dxNo);
                        outboundValues.put("timeStamp", timeStamp);
                        myDB.insert("outbound", null, outboundValues);

                        // Make sure we have the facility in facilityInfo. If not,
                        // add a complete stub.
                        Cursor myCursor = myDB.rawQuery("select * from facilityInfo where pharmacyID = ? and facilityID = ? ",
                                new String[]{globals.getPharmacyIDFromDXNo(dxNo),
                                        globals.getFacilityIDFromDXNo(dxNo)});
                        // No facilityInfo row for this pharmacy and facility pair, so a
                        // placeholder row is added with name "Facility Not Found"; fillInFacInfo
                        // finds stubs by exactly that name, so the two strings must match.
                        if (myCursor.getCount() == 0) {
                            ContentValues facValues = new ContentValues();
                            facValues.put("pharmacyID", globals.getPharmacyIDFromDXNo(dxNo));
                            facValues.put("facilityID", globals.getFacilityIDFromDXNo(dxNo));
                            facValues.put("name", "Facility Not Found");
                            facValues.put("address", "N/A");
                            facValues.put("city", "N/A");
                            facValues.put("state", "N/A");
                            facValues.put("zip", "N/A");
                            facValues.put("hospice", "N");
                            myDB.insert("facilityInfo", null, facValues);
                        } // if (myCursor.getCount()...
                        // Closed on each pass because a new cursor is opened for every item.
                        myCursor.close();
                    } // for (String itemData : arrOutboundItemsData)
                    // Closed before fillInFacInfo, which opens its own connection.
                    myDB.close();
                    // If there are any missing facilities, fill in the info.
                    fillInFacInfo();
                    // Finishes right after starting the facility lookup, so that task's result
                    // usually arrives after the screen has closed.
                    finish();
                } // if ! "SELECT ROUTE"...
            }
        });
    }

    // Pull up the scanning application.
    public void turnOnScanner(String prompt) {

        // The scanner result comes back through onActivityResult with
        // IntentIntegrator.REQUEST_CODE; the prompt text is shown by the scanner.
        IntentIntegrator sweepIntegrator = new IntentIntegrator(this);
        sweepIntegrator.setPrompt(prompt);
        sweepIntegrator.setBeepEnabled(true);
        sweepIntegrator.initiateScan();
    }

    // Called by the scanner.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // A cancelled or failed scan leaves both fields as they were.
            if (resultCode == RESULT_OK) {
                // Results are written to whichever field has focus, which mScan set before
                // launching the scanner.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                // Populate the appropriate EditText.
                if (editDXNo.hasFocus()) {
                    // After writing the DX field, the Enter below runs outboundActionListener,
                    // which adds the item and clears the field when it is accepted.
                    editDXNo.setText(scanResult.getContents());
                    // Fake an onEditorAction.
                    editDXNo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    // After a DX scan focus moves to the ID field, so the next scan fills the ID.
                    editIDNo.requestFocus();
                }
                else {
                    // Any focus other than the DX field sends the result to the ID field.
                    editIDNo.setText(scanResult.getContents());
                    // Fake an onEditorAction.
                    editIDNo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    // After an ID scan focus returns to the DX field for the next delivery number.
                    editDXNo.requestFocus();
                }
            }
        }
    }

    /**
     * Focuses the field that belongs to the tapped button, then chooses the scan prompt from
     * whichever field actually holds focus.
     */
    public View.OnClickListener mScan = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnImgIDNo)
                editIDNo.requestFocus();
            else if (v == btnImgDXNo)
                editDXNo.requestFocus();

            // If neither field ends up focused, no scanner is started.
            if (editDXNo.hasFocus())
                turnOnScanner("Scan DX Number");
            else if (editIDNo.hasFocus())
                turnOnScanner("Scan ID Number");
        }
    };

    /**
     * Turning order entry on fetches the facility list each time and shows both facility spinners;
     * turning it off only hides them, leaving the lists as loaded.
     */
    public View.OnClickListener onSwitchClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (switchOrderEntry.isChecked()) {
                // taskGetFacList clears and refills the facility lists, so repeated toggles do not
                // stack duplicate entries.
                new taskGetFacList().execute(globals.getPharmacyID());
                spinFacFrom.setVisibility(View.VISIBLE);
                spinFacTo.setVisibility(View.VISIBLE);
            }
            else {
                spinFacFrom.setVisibility(View.GONE);
                spinFacTo.setVisibility(View.GONE);
            }
        }
    };

    // This is our EditText listener.
    TextView.OnEditorActionListener outboundActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Accepts a soft keyboard Done, Next, Send or Go without a key event, or a key event
            // with IME_NULL, which is how the Enter dispatched from onActivityResult arrives.
            if((event == null && (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_GO))
                    || (event != null
                    && actionId == EditorInfo.IME_NULL
                    && (event.getAction() == KeyEvent.KEYCODE_ENTER
                    || event.getAction() == KeyEvent.ACTION_DOWN))) {
                // Make sure they have selected a delivery type before
                // scanning in the items. typeDel stays null while no types have loaded.
                if (typeDel == null || typeDel.equals("SELECT DELIVERY TYPE")) {
                    // Without a delivery type no record can carry one, so both fields are emptied
                    // and nothing is added.
                    Toast.makeText(Outbound.this, getString(R.string.strNoTypeDel), Toast.LENGTH_LONG).show();
                    editIDNo.setText("");
                    editDXNo.setText("");
                }
                else if (v.getId() == R.id.editDXNo) {
                    // If they typed (not scanned) the DX number, it's fake. Add the pharmacy ID.
                    if (editDXNo.getText().toString().startsWith("+V")) {
                        // Example: CX-S1122+V1233
                        String myDX = "CX-S" + globals.getPharmacyID() + editDXNo.getText().toString();
                        // The rewritten number is then checked with globals.validScan like a
                        // scanned one.
                        editDXNo.setText(myDX);
                    }

                    // A valid scan is added unless it's a duplicate.
                    if (globals.validScan(editDXNo.getText().toString())) {
                        // duplicate shows its own message and sound; a duplicate falls through to
                        // the clearing at the end without being added.
                        if (!duplicate(editDXNo.getText().toString())) {
                            // addItem reads the ID field, so the fields are cleared only after it
                            // has run.
                            addItem(editDXNo.getText().toString());
                            editIDNo.setText("");
                            editDXNo.setText("");
                            // Returning true consumes the action, so the default focus move does
                            // not run after a successful add.
                            return true;
                        }
                    }
                    else {
                        // Has the order entry switch been flipped to on?
                        if (switchOrderEntry.isChecked()) {
                            // With no facility list loaded, nothing is selected.
                            if (spinFacFrom.getSelectedItem() == null || spinFacFrom.getSelectedItem().toString().equals("SELECT FROM FACILITY")) {
                                // Order entry needs both facilities; returning false leaves the
                                // typed number in the field for a retry after a facility is
                                // chosen.
                                Toast.makeText(Outbound.this, getString(R.string.strNoFromFac), Toast.LENGTH_LONG).show();
                                return false;
                            }

                            // arrFacFrom and arrFacTo are filled together, so a non-null From
                            // selection means the To spinner also has items.
                            if (spinFacTo.getSelectedItem().toString().equals("SELECT TO FACILITY")) {
                                Toast.makeText(Outbound.this, getString(R.string.strNoToFac), Toast.LENGTH_LONG).show();
                                return false;
                            }

                            // Without a route list Complete can't run either.
                            if (spinRoute.getSelectedItem() == null) {
                                // No route list means no route to send with the order-entry
                                // record.
                                Toast.makeText(Outbound.this, getString(R.string.strNoRoute), Toast.LENGTH_LONG).show();
                                return false;
                            }

                            // The typed number sent to the server is the raw field text, not the
                            // generated DX number.
                            String dxNo = editDXNo.getText().toString();
                            int fromFacPos = spinFacFrom.getSelectedItemPosition();
                            int toFacPos = spinFacTo.getSelectedItemPosition();
                            int delTypePos = spinDelType.getSelectedItemPosition();
                            int routePos = spinRoute.getSelectedItemPosition();
                            // Positions index straight into arrFacIDs because of its filler at
                            // index 0; the checks above already refused position 0 for both
                            // facilities.
                            String fromFacID = arrFacIDs.get(fromFacPos);
                            String toFacID = arrFacIDs.get(toFacPos);
                            String idNo = editIDNo.getText().toString();
                            // Type and route are read by position from their lists, which hold the
                            // same strings the spinners show.
                            String delType = arrTypeDel.get(delTypePos);
                            String route = arrRoute.get(routePos);

                            // For example, pharmacy ID 1122, To facility ID 45 and typed number
                            // 789 give "CX-S1122+D45-+I789-0".
                            String generatedDXNo = "CX-S" + globals.getPharmacyID() + "+D" +
                                    toFacID +
                                    "-+I" + dxNo + "-0";
                            // Send the data to the server.
                            addDataEntry(editDXNo.getText().toString(), fromFacID,
                                    toFacID, idNo, delType,
                                    route);

                            // Then, add it to the list.
                            addItem(generatedDXNo);
                            // The ID field is cleared here; the DX field is cleared at the end of
                            // the branch.
                            editIDNo.setText("");
                        }
                        else {
                            // Maybe it's a remote delivery. If so, it's in the
                            // remoteDel table. If not, invalid DX number.
                            String remoteDXNo = remoteDelivery(editDXNo.getText().toString());

                            // remoteDelivery looks up the typed text as an Rx number in the
                            // remoteDel table filled at startup by taskGetRemoteDeliveries.
                            if (remoteDXNo != null) {
                                // The delivery type is reread from the spinner just before addItem
                                // copies it into the record.
                                typeDel = spinDelType.getSelectedItem().toString();
                                // "- I" -> "-+I"
                                String generatedDXNo = "CX-S" + globals.getPharmacyID() + "+" +
                                        remoteDXNo.replace("- I", "-+I");
                                // Then, add it to the list.
                                addItem(generatedDXNo);
                                // The matched remote delivery is listed and the ID field emptied.
                                editIDNo.setText("");
                            }
                            // Neither a valid scan, nor a remote.
                            else {
                                // Not valid, order entry is off, and no remote delivery matches,
                                // so the number is rejected with a message and an error sound.
                                Toast.makeText(Outbound.this, getString(R.string.strInvalidDXFormat) + ":\n\"" + editDXNo.getText().toString() + "\"", Toast.LENGTH_LONG).show();
                                // Play an error sound.
                                globals.playSound(getString(R.string.sndInvalidFormat));
                                editDXNo.setText("");
                            }
                        }
                    }
                    // Every DX path that does not return true ends here, leaving the DX field
                    // empty and focused for the next entry.
                    editDXNo.setText("");
                    editDXNo.requestFocus();
                }
            }
            // Returning false lets the default editor action, such as moving focus, run.
            return false;
        }
    };

    /**
     * Returns the stored dxNo of the first remoteDel row whose rxNo equals the given text, or null
     * when there is none.
     */
    private String remoteDelivery(String rxNo) {
        String remoteDXNo = null;
        // Go get the remote info.
        SQLiteDatabase myDB = openOrCreateDatabase("rxsSolutions", MODE_PRIVATE, null);
        // Matching is exact text equality on rxNo.
        Cursor myCursor = myDB.rawQuery("SELECT dxNo FROM remoteDel WHERE rxNo = ? ", new String[]{rxNo});
        if (myCursor.getCount() > 0) {
            myCursor.moveToNext();
            // Only the first matching row is read even if several share the Rx number.
            remoteDXNo = myCursor.getString(myCursor.getColumnIndex("dxNo"));
        }
        myCursor.close();
        myDB.close();

        return remoteDXNo;
    }

    /**
     * Returns true, after a message and a sound, when the DX number is already in this screen's
     * list or was written to dxInfo by an earlier Complete.
     */
    private Boolean duplicate(String dxNo) {
        Boolean blnDuplicate = false;
        // We can check the arraylist in memory first.
        for (String itemData : arrOutboundItemsData) {
            // Explode itemData (tab delimited) to get the necessary info.
            String[] arrData = itemData.split("\t");
            // Compares against the DX field of each record, index 1, using exact text equality.
            if (dxNo.equals(arrData[1])) {
                Toast.makeText(Outbound.this, getString(R.string.strDuplicate) + ":\n\"" + dxNo + "\"", Toast.LENGTH_LONG).show();
                globals.playSound(getString(R.string.sndDuplicate));
                blnDuplicate = true;
            }
        }

        // If it isn't in the array, check dxInfo.
        if (!blnDuplicate) {
            // The database is checked only when the in-memory list has no match.
            SQLiteDatabase myDB = openOrCreateDatabase("rxsSolutions", MODE_PRIVATE, null);
            Cursor myCursor = myDB.rawQuery("SELECT dxNo FROM dxInfo WHERE dxNo = ? ", new String[]{dxNo});
            // Any existing dxInfo row counts, whether or not it has since been delivered.
            if (myCursor.getCount() > 0) {
                Toast.makeText(Outbound.this, getString(R.string.strAlreadyOutbound) + ":\n\"" + dxNo + "\"", Toast.LENGTH_LONG).show();
                globals.playSound(getString(R.string.sndDuplicate));
                blnDuplicate = true;
            }
            myCursor.close();
            myDB.close();
        }

        return blnDuplicate;
    }

    /**
     * Returns the sweep key for the selected route: an open key younger than 8 hours is reused,
     * otherwise a new key is built from the current timestamp, route and operator.
     */
    private String getSweepKey() {
        String routeName;
        String sweepKey = null;
        Boolean blnGenerate = true;

        // First, get the route.
        routeName = spinRoute.getSelectedItem().toString();

        // Look at dxInfo for this route where the DX number doesn't
        // exist in the delivery table. If there is one, reuse its sweep key.
        // Generate a new one if it's more than 8 hours old.
        SQLiteDatabase myDB = openOrCreateDatabase("rxsSolutions", MODE_PRIVATE, null);
        // Get any old undelivered sweep keys from this route.
        Cursor myCursor = myDB.rawQuery("SELECT dxInfo.sweepKey FROM dxInfo WHERE dxInfo.route = ? AND dxInfo.dxNo NOT IN (SELECT delivery.dxNo FROM delivery)",
                new String[]{routeName});
        // An open key comes from a dxInfo row on this route whose DX number has no delivery row;
        // the first row returned supplies it.
        if (myCursor.getCount() > 0) {
            myCursor.moveToFirst();
            sweepKey = myCursor.getString(myCursor.getColumnIndex("sweepKey"));
            blnGenerate = false;
        }

        // Only a reused key has its age checked.
        if (!blnGenerate) {
            // If it's older than 8 hours, start over.
            String dateTime = sweepKey.substring(0, 14);
            // The first 14 characters of the key are read as yyyyMMddHHmmss; the key built below
            // starts with globals.getCurrentTimestamp() with spaces, colons and dashes removed.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date sweepDate = null;

            try {
                sweepDate = dateFormat.parse(dateTime);
                Calendar calendar = Calendar.getInstance();
                Date currentDate = calendar.getTime();
                // Age in milliseconds between now and the time read from the key, converted to
                // whole minutes below.
                long difference = currentDate.getTime() - sweepDate.getTime();
                final long minute = TimeUnit.MILLISECONDS.toMinutes(difference);

                // 480 minutes is 8 hours: a key 481 minutes old is replaced, while one exactly 480
                // minutes old is reused.
                if (minute > 480) {
                    blnGenerate = true;
                }
            }
            catch (ParseException e) {
                // An unreadable sweep key gets replaced.
                blnGenerate = true;
            }
        }

        if (blnGenerate) {
            // A route named "North 1" contributes "NORTH1" once the spaces are removed and the
            // text uppercased below.
            sweepKey = globals.getCurrentTimestamp() + spinRoute.getSelectedItem().toString() + globals.getOperID();
            // Now, get rid of all of the whitespace, punctuation, etc.
            sweepKey = sweepKey.replace(" ", "").replace(":", "").replace("-", "").toUpperCase();
        }

        // Closed only here, after the cursor's value has been read.
        myCursor.close();
        myDB.close();
        return sweepKey;
    }

    /**
     * Appends one entry to both outbound lists and plays the success sound; nothing reaches the
     * database until Complete.
     */
    private void addItem(String newItem) {
        // Make sure to save the delivery info.
        String idNo = editIDNo.getText().toString();

        // Numbers count from 1 by list size: with two items present the new one is numbered 3.
        int listNum = arrOutboundItemsData.size() + 1;
        // This will be displayed in the list.
        String listItem = listNum + "\t" + newItem;
        // This will be stored in a global array, then added to the db.
        // This will sent along with the DX number to the dxInfo table.
        String itemData = listNum + "\t" + newItem + "\t" + typeDel + "\t" + globals.getCurrentTimestamp() + "\t" + idNo;

        // Add this to the arraylist, and notify the outbound item adapter.
        arrOutboundItemsData.add(itemData);
        // Added to both lists back to back so they stay the same length and aligned by index.
        arrOutboundItems.add(listItem);
        arradaptOutboundItems.notifyDataSetChanged();

        // The delivery info will be added to the dxInfo table after
        // clicking "Complete".
        // Play a happy sound.
        globals.playSound(getString(R.string.sndGood));
    }

    /**
     * Posts an order-entry record in the background; the caller adds the generated number to the
     * list without waiting, and a rejection later shows as a dialog.
     */
    private void addDataEntry(String dxNo, String pkFacID, String dlFacID,
                              String idNo, String typeDel, String route) {
        // Argument order must match the arrParams indexes read in taskAddDataEntry: pharmacy,
        // operator, pick-up facility, delivery facility, DX, ID, type, route.
        new taskAddDataEntry().execute(globals.getPharmacyID(), globals.getOperID(),
                pkFacID, dlFacID, dxNo,
                idNo, typeDel, route);
    }

    /**
     * Sends every facilityInfo stub, including ones left by earlier Completes, to the web service
     * so taskGetFacilityInfo can replace them with real details.
     */
    private void fillInFacInfo() {
        SQLiteDatabase myDB = openOrCreateDatabase("rxsSolutions", MODE_PRIVATE, null);
        // Aggregate the necessary data first.
        Cursor myCursor = myDB.rawQuery("select pharmacyID, facilityID from facilityInfo where name = ? ",
                new String[]{"Facility Not Found"});
        // With no stubs no web call is made.
        if (myCursor.getCount() > 0) {
            JSONArray arrFac = new JSONArray();
            myCursor.moveToFirst();

            // A do-while fits because moveToFirst already succeeded when the count was above zero.
            do {
                JSONObject fac = new JSONObject();
                try {
                    fac.put("pharmacyID", myCursor.getString(myCursor.getColumnIndex("pharmacyID")));
                    fac.put("facilityID", myCursor.getString(myCursor.getColumnIndex("facilityID")));

                    // Each entry is an object with pharmacyID and facilityID keys, the pair
                    // taskGetFacilityInfo uses to update rows.
                    arrFac.put(fac);

                } catch (JSONException e) {
                    // A JSON error only leaves that facility out of the request; the loop carries
                    // on with the rest.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("JSON Error")
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.strOK), null)
                            .show();
                }

            } while (myCursor.moveToNext());

            // Finally, send this to the web service.
            new taskGetFacilityInfo().execute(arrFac);
        }

        // The JSON array is fully built before the cursor closes, so the task does not depend on
        // it.
        myCursor.close();
        myDB.close();
    }

    // Save state in case we get interrupted.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass call saves view state such as the switch; the lists and fields below are
        // added under the keys onCreate reads.
        super.onSaveInstanceState(savedInstanceState);
        // The casts hold because every list field is created as an ArrayList.
        savedInstanceState.putStringArrayList("arrRoute", (ArrayList<String>) arrRoute);
        savedInstanceState.putStringArrayList("arrTypeDel", (ArrayList<String>) arrTypeDel);
        savedInstanceState.putStringArrayList("arrOutboundItems", (ArrayList<String>) arrOutboundItems);
        savedInstanceState.putStringArrayList("arrOutboundItemsData", (ArrayList<String>) arrOutboundItemsData);
        savedInstanceState.putStringArrayList("arrFacFrom", (ArrayList<String>) arrFacFrom);
        savedInstanceState.putStringArrayList("arrFacTo", (ArrayList<String>) arrFacTo);
        savedInstanceState.putStringArrayList("arrFacIDs", (ArrayList<String>) arrFacIDs);
        savedInstanceState.putBoolean("switchOrderEntry", switchOrderEntry.isChecked());
        savedInstanceState.putString("editIDNo", editIDNo.getText().toString());
        savedInstanceState.putString("editDXNo", editDXNo.getText().toString());
        savedInstanceState.putString("typeDel", typeDel);
        // Saves the focused view's ID so onCreate can give focus back to the same field.
        savedInstanceState.putInt("hasFocus", this.getCurrentFocus().getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_outbound, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Each screen opened from the menu is flagged NO_HISTORY, so it is not kept on the back
        // stack once the user leaves it.
        if(id == R.id.action_asn_not_scanned) {
            Intent asnNotScanned = new Intent (Outbound.this, ASNNotScanned.class);
            asnNotScanned.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(asnNotScanned);
            return true;
        }

        if (id == R.id.action_settings) {
            Intent settings = new Intent (Outbound.this, SettingsActivity.class);
            settings.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(settings);
            return true;
        }

        if (id == R.id.action_about) {
            // Display the about page.
            Intent about = new Intent(Outbound.this, About.class);
            about.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(about);
            return true;
        }

        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds an application/x-www-form-urlencoded body: {regionID=12} gives "regionID=12", and a
     * second entry is joined with "&"; HashMap order decides pair order, and an empty map gives
     * "".
     */
    private String postDataStr(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            // Keys and values are each percent-encoded in UTF-8, so spaces become "+" and "&" or
            // "=" inside a value cannot break the pairs.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Loads the route list for the pharmacy and fills arrRoute behind spinRoute.
     */
    private class taskGetRoutes extends AsyncTask<String, Integer, JSONObject> {

        protected void onPreExecute() {
            // Display a progress spinner.
            pbRoute.setVisibility(View.VISIBLE);
        }

        /**
         * POSTs the form to route_list.php, reads the whole reply and parses it as one JSON
         * object; any failure returns null.
         */
        protected JSONObject doInBackground(String... arrParams) {
            String serviceURL = globals.getWebServiceURL();
            JSONObject jsonReturn = null;

            try {
                URL url = new URL(serviceURL + "/route_list.php");
                Map<String,String> postData = new HashMap<>();
                postData.put("regionID", arrParams[0]);

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                // Same Accept-Language header on every web call in this screen.
                conn.setRequestProperty("Accept-Language","en-US,en;q=0.5");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // The request body is written before the response stream is opened, as
                // HttpURLConnection requires for a POST.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(postDataStr(postData));

                writer.flush();
                writer.close();
                os.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                // Lines are joined without separators, which is enough for a JSON reply.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();

                jsonReturn = new JSONObject(sb.toString());
            }
            catch (Exception e) {
                // A failure shows its own message here, and onPostExecute then also shows the
                // generic web service error because the result is null.
                final String errMessage = e.getMessage();
                // Dialogs have to be shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(Outbound.this)
                                .setTitle(R.string.app_name)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(errMessage)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.strOK), null)
                                .show();
                    }
                });
            }

            return jsonReturn;
        }

        protected void onPostExecute(JSONObject json) {
            // Web service can't be reached?
            if (json == null) {
                new AlertDialog.Builder(Outbound.this)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.strWebServiceURLError))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strOK), null)
                        .show();
            }
            else {
                try {
                    // The reply must carry result "true"; any other value leaves the route list
                    // empty without a message.
                    if (json.getString("result").equals("true")) {
                        JSONArray arrData = json.getJSONArray("data");
                        // Let's add some placeholders.
                        arrRoute.add("SELECT ROUTE");

                        // Each data entry supplies one route name under the "route" key, added
                        // after the placeholder.
                        for (int i = 0; i < arrData.length(); i++) {
                            JSONObject objData = arrData.getJSONObject(i);
                            arrRoute.add(objData.getString("route"));
                        }

                        arradaptRoute.notifyDataSetChanged();
                    }
                }
                catch (JSONException e) {
                    // If the response can't be read, display the same error.
                    new AlertDialog.Builder(Outbound.this)
                            .setTitle(R.string.app_name)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.strWebServiceURLError))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.strOK), null)
                            .show();
                }
            }

            // Runs on every path so the progress bar never stays visible.
            pbRoute.setVisibility(View.GONE);
        }
    }

    /**
     * Loads delivery type names into arrTypeDel for spinDelType.
     */
    private class taskGetDelTypes extends AsyncTask<String, Integer, JSONObject> {

        protected void onPreExecute() {
            // Display a progress spinner.
            pbTypeDel.setVisibility(View.VISIBLE);
        }

        protected JSONObject doInBackground(String... arrParams) {
            String serviceURL = globals.getWebServiceURL();
            JSONObject jsonReturn = null;

            try {
                URL url = new URL(serviceURL + "/typedel_list.php");
                Map<String,String>postData = new HashMap<>();
                // We have all of the data that we need to submit this in the params.
                postData.put("regionID", arrParams[0]);
                // Second parameter from onCreate is the global type flag from Globals, sent
                // alongside the pharmacy ID.
                postData.put("globalTypeDel", arrParams[1]);

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept-Language","en-US,en;q=0.5");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(postDataStr(postData));

                writer.flush();
                writer.close();
                os.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();

                jsonReturn = new JSONObject(sb.toString());
            }
            catch (Exception e) {
                final String errMessage = e.getMessage();
                // Dialogs have to be shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(Outbound.this)
                                .setTitle(R.string.app_name)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(errMessage)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.strOK), null)
                                .show();
                    }
                });
            }

            return jsonReturn;
        }

        protected void onPostExecute(JSONObject json) {
            // Web service can't be reached?
            if (json == null) {
                new AlertDialog.Builder(Outbound.this)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.strWebServiceURLError))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strOK), null)
                        .show();
            }
            else {
                try {
                    if (json.getString("result").equals("true")) {
                        JSONArray arrData = json.getJSONArray("data");
                        // Let's add a placeholder.
                        arrTypeDel.add("SELECT DELIVERY TYPE");

                        for (int i = 0; i < arrData.length(); i++) {
                            JSONObject objData = arrData.getJSONObject(i);
                            // Names come from the "typedel" key; a '*' at the start of a name is
                            // what shows the ID field.
                            arrTypeDel.add(objData.getString("typedel"));
                        }

                        arradaptTypeDel.notifyDataSetChanged();
                    }
                }
                catch (JSONException e) {
                    // If the response can't be read, display the same error.
                    new AlertDialog.Builder(Outbound.this)
                            .setTitle(R.string.app_name)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.strWebServiceURLError))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.strOK), null)
                            .show();
                }
            }

            // Hidden on every path, success or failure.
            pbTypeDel.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the local remoteDel table with the pharmacy's remote deliveries, which the editor
     * listener searches by Rx number.
     */
    private class taskGetRemoteDeliveries extends AsyncTask<String, Integer, JSONObject> {

        protected void onPreExecute() {
            // Display a progress spinner.
            pbRemoteDel.setVisibility(View.VISIBLE);
        }

        protected JSONObject doInBackground(String... arrParams) {
            String serviceURL = globals.getWebServiceURL();
            JSONObject jsonReturn = null;

            try {
                URL url = new URL(serviceURL + "/remote_del_list.php");
                Map<String,String> postData = new HashMap<>();
                postData.put("regionID", arrParams[0]);

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept-Language","en-US,en;q=0.5");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(postDataStr(postData));

                writer.flush();
                writer.close();
                os.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();

                jsonReturn = new JSONObject(sb.toString());
            }
            catch (Exception e) {
                final String errMessage = e.getMessage();
                // Dialogs have to be shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(Outbound.this)
                                .setTitle(R.string.app_name)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(errMessage)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.strOK), null)
                                .show();
                    }
                });
            }

            return jsonReturn;
        }

        protected void onPostExecute(JSONObject json) {
            // Web service can't be reached?
            if (json == null) {
                new AlertDialog.Builder(Outbound.this)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.strWebServiceURLError))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strOK), null)
                        .show();
            }
            else {
                // Database work happens in onPostExecute, on the UI thread.
                SQLiteDatabase myDB = openOrCreateDatabase("rxsSolutions", MODE_PRIVATE, null);
                try {
                    // First, clear the local remote deliveries.
                    myDB.delete("remoteDel",null,null);

                    // The table is emptied before the result is checked, so a reply whose result
                    // is not "true" leaves remoteDel empty until the next fresh start.
                    if (json.getString("result").equals("true")) {
                        JSONArray arrData = json.getJSONArray("data");
                        for (int i = 0; i < arrData.length(); i++) {
                            JSONObject objData = arrData.getJSONObject(i);
                            // Store the remote delivery locally.
                            ContentValues dxValues = new ContentValues();
                            // Values are read with get and toString, so numbers from the server
                            // are stored as text.
                            dxValues.put("rxNo", objData.get("rxNo").toString());
                            dxValues.put("dxNo", objData.get("dxNo").toString());
                            // Server region IDs are stored in the pharmacy ID columns, matching
                            // the pharmacy ID sent as regionID elsewhere.
                            dxValues.put("pkPharmacyID", objData.get("pkRegionID").toString());
                            dxValues.put("pkFacilityID", objData.get("pkFacID").toString());
                            dxValues.put("dlPharmacyID", objData.get("dlRegionID").toString());
                            dxValues.put("dlFacilityID", objData.get("dlFacID").toString());
                            // Rows inserted before a JSON error stay in the table.
                            myDB.insert("remoteDel", null, dxValues);
                        }
                    }
                }
                catch (JSONException e) {
                    // If the response can't be read, display the same error.
                    new AlertDialog.Builder(Outbound.this)
                            .setTitle(R.string.app_name)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.strWebServiceURLError))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.strOK), null)
                            .show();
                }
                myDB.close();
            }

            // Hidden whether or not the reply was usable.
            pbRemoteDel.setVisibility(View.GONE);
        }
    }

    /**
     * Posts one order-entry record to data_entry.php and reports failure or rejection; nothing is
     * written locally.
     */
    private class taskAddDataEntry extends AsyncTask<String, Integer, JSONObject> {

        /**
         * Holds the exception message from the background thread so onPostExecute can show it on
         * the UI thread.
         */
        private String errMessage = null;

        /**
         * Shares the facility list progress bar with taskGetFacList.
         */
        protected void onPreExecute() {
            // Display a progress spinner.
            pbFacList.setVisibility(View.VISIBLE);
        }

        protected JSONObject doInBackground(String... arrParams) {
            String serviceURL = globals.getWebServiceURL();
            JSONObject jsonReturn = null;

            try {
                URL url = new URL(serviceURL + "/data_entry.php");
                Map<String,String> postData = new HashMap<>();
                // Pharmacy ID goes out as regID here, unlike the regionID key used by the list
                // lookups.
                postData.put("regID", arrParams[0]);
                postData.put("operID", arrParams[1]);
                postData.put("pkFacID", arrParams[2]);
                postData.put("dlFacID", arrParams[3]);
                postData.put("dxNo", arrParams[4]);
                postData.put("id", arrParams[5]);
                postData.put("typeDel", arrParams[6]);
                postData.put("route", arrParams[7]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postData));

                writer.flush();
                writer.close();
                os.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();

                jsonReturn = new JSONObject(sb.toString());
            } catch (Exception e) {
                // Only recorded here; the dialog is shown from onPostExecute.
                errMessage = e.getMessage();
            }

            return jsonReturn;
        }

        protected void onPostExecute(JSONObject json) {
            // Web service can't be reached?
            if (errMessage != null)
                new AlertDialog.Builder(Outbound.this)
                        .setTitle("Web service call")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(errMessage)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strOK), null)
                        .show();

            // On a failure the exception dialog above and this generic dialog both appear.
            if (json == null) {
                new AlertDialog.Builder(Outbound.this)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.strWebServiceURLError))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strOK), null)
                        .show();
            } else {
                // A readable reply whose result is not "true" means the server refused the entry.
                try {
                    // A refused entry is reported; the user can drop it from the list.
                    if (!json.getString("result").equals("true"))
                        new AlertDialog.Builder(Outbound.this)
                                .setTitle(R.string.app_name)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(getString(R.string.strEntryRejected))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.strOK), null)
                                .show();
                } catch (JSONException e) {
                    // If the response can't be read, display the same error.
                    new AlertDialog.Builder(Outbound.this)
                            .setTitle(R.string.app_name)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.strWebServiceURLError))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.strOK), null)
                            .show();
                }
            }

            // Hidden on every path.
            pbFacList.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the stub facility array from fillInFacInfo and updates matching facilityInfo rows
     * with real names and addresses.
     */
    private class taskGetFacilityInfo extends AsyncTask<JSONArray, Integer, JSONObject> {

        /**
         * Shares the delivery type progress bar.
         */
        protected void onPreExecute() {
            // Display a progress spinner.
            pbTypeDel.setVisibility(View.VISIBLE);
        }

        protected JSONObject doInBackground(JSONArray... arrParams) {
            String serviceURL = globals.getWebServiceURL();
            JSONObject jsonReturn = null;

            try {
                // The whole facility array is sent as one JSON text field named arrFac.
                URL url = new URL(serviceURL + "/facinfo_list.php");
                Map<String,String> postData = new HashMap<>();
                // We have all of the data that we need to submit this in the params.
                postData.put("arrFac", arrParams[0].toString());

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept-Language","en-US,en;q=0.5");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(postDataStr(postData));

                writer.flush();
                writer.close();
                os.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();

                jsonReturn = new JSONObject(sb.toString());
            }
            catch (Exception e) {
                // A failed call is reported in onPostExecute.
            }

            // Null here covers both a failed call and an unparseable reply.
            return jsonReturn;
        }

        protected void onPostExecute(JSONObject json) {
            // Web service can't be reached? Complete has usually closed the screen by now, and a
            // closed screen can't show a dialog; the stubs stay for the next Complete.
            if (json == null) {
                // isFinishing is checked because Complete calls finish right after starting this
                // task.
                if (!isFinishing())
                    new AlertDialog.Builder(Outbound.this)
                            .setTitle(R.string.app_name)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.strWebServiceURLError))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.strOK), null)
                            .show();
            }
            else {
                try {
                    // Only a result of "true" writes anything; other results leave the stubs in
                    // place for the next Complete.
                    if (json.getString("result").equals("true")) {
                        JSONArray arrData = json.getJSONArray("data");
                        SQLiteDatabase myDB = openOrCreateDatabase("rxsSolutions", MODE_PRIVATE, null);

                        for (int i = 0; i < arrData.length(); i++) {
                            JSONObject objData = arrData.getJSONObject(i);
                            ContentValues dxValues = new ContentValues();
                            dxValues.put("name", objData.get("name").toString());
                            dxValues.put("address", objData.get("address").toString());
                            dxValues.put("city", objData.get("city").toString());
                            dxValues.put("state", objData.get("state").toString());
                            dxValues.put("zip", objData.get("zip").toString());
                            // Each returned facility overwrites all six stub columns for its
                            // pharmacy and facility pair; stubs not returned keep "Facility Not
                            // Found".
                            dxValues.put("hospice", objData.get("hospice").toString());

                            // Let's do the update now.
                            myDB.update("facilityInfo", dxValues, "pharmacyID = ? AND facilityID = ?",
                                    new String[]{
                                            objData.get("pharmacyID").toString(),
                                            objData.get("facilityID").toString()
                                    }
                            );
                        } // for (int i = 0; i < arrData...
                        // Closed after the last update, and opened only when there was data to
                        // write.
                        myDB.close();
                    } // If json.getString("result") == true...
                }
                catch (JSONException e) {
                    // On a bad response we won't display a warning. Those facilities will remain with the generic stub.
                }
            }

            // Hidden on every path.
            pbTypeDel.setVisibility(View.GONE);
        }
    }

    /**
     * Loads facility names and IDs for order entry into the three parallel facility lists.
     */
    private class taskGetFacList extends AsyncTask<String, Integer, JSONObject> {

        protected void onPreExecute() {
            // Display a progress spinner.
            pbFacList.setVisibility(View.VISIBLE);
        }

        protected JSONObject doInBackground(String... arrParams) {
            String serviceURL = globals.getWebServiceURL();
            JSONObject jsonReturn = null;

            try {
                URL url = new URL(serviceURL + "/fac_names.php");
                Map<String,String> postData = new HashMap<>();
                // Pharmacy ID is sent as regionID, as in the other list lookups.
                postData.put("regionID", arrParams[0]);

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept-Language","en-US,en;q=0.5");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(postDataStr(postData));

                writer.flush();
                writer.close();
                os.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();

                jsonReturn = new JSONObject(sb.toString());
            }
            catch (Exception e) {
                final String errMessage = e.getMessage();
                // Dialogs have to be shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(Outbound.this)
                                .setTitle(R.string.app_name)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(errMessage)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.strOK), null)
                                .show();
                    }
                });
            }

            return jsonReturn;
        }

        protected void onPostExecute(JSONObject json) {
            // Web service can't be reached?
            if (json == null) {
                new AlertDialog.Builder(Outbound.this)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.strWebServiceURLError))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.strOK), null)
                        .show();
            }
            else {
                try {
                    // The lists are replaced only on a "true" result; otherwise earlier contents
                    // stay.
                    if (json.getString("result").equals("true")) {
                        JSONArray arrData = json.getJSONArray("data");
                        // Let's add some placeholders.
                        arrFacFrom.clear();
                        // Cleared before refilling so each toggle of the switch starts fresh.
                        arrFacTo.clear();
                        arrFacIDs.clear();
                        arrFacFrom.add("SELECT FROM FACILITY");
                        arrFacTo.add("SELECT TO FACILITY");
                        // There is no value in position 0 of the ID array just yet.
                        // This is just to line up the facility IDs with the arrays.
                        arrFacIDs.add("placeholder");

                        for (int i = 0; i < arrData.length(); i++) {
                            JSONObject objData = arrData.getJSONObject(i);
                            // We need the facility IDs and the names.
                            arrFacIDs.add(objData.getString("fac_id"));
                            arrFacFrom.add(objData.getString("name"));
                            arrFacTo.add(objData.getString("name"));
                        }

                        // Both spinners are notified since both lists changed.
                        arradaptFacTo.notifyDataSetChanged();
                        arradaptFacFrom.notifyDataSetChanged();
                    }
                }
                catch (JSONException e) {
                    // If the response can't be read, display the same error.
                    new AlertDialog.Builder(Outbound.this)
                            .setTitle(R.string.app_name)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.strWebServiceURLError))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.strOK), null)
                            .show();
                }
            }

            // Hidden on every path.
            pbFacList.setVisibility(View.GONE);
        }
    }
}
