/*
 * Takes the tab-separated "dxNo\ttimestamp" lines passed in the intent and lists only their DX
 * numbers. On Save, when the pad holds a stroke, it writes one signature row, then a delivery row
 * and a dxInfo delivered flag for each line, all tied to one random signature ID, and then closes.
 * The full lines stay in arrDeliveredItems because saveDelivery needs the timestamp after the tab.
 * arrDeliveredDXNos exists only to feed the list adapter.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Signature for a finished group. Deliveries hands on the delivered items as "dxNo\ttimestamp"
 * lines in the extra arrDeliveredItems. Save records the signature, a delivery row per item and
 * marks those items delivered in dxInfo, then closes the screen.
 */
public class SignatureCapture extends AppCompatActivity {
    List<String> arrDeliveredItems = new ArrayList<String>();
    List<String> arrDeliveredDXNos = new ArrayList<String>();
    ListView listDeliveredItems;
    SignaturePad padSignature;
    EditText editSignerName;
    Button btnSave;
    Globals globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_capture);

        listDeliveredItems = findViewById(R.id.listDeliveredItems);
        padSignature = findViewById(R.id.padSignature);
        editSignerName = findViewById(R.id.editSignerName);
        btnSave = findViewById(R.id.btnSave);

        globals = (Globals)getApplication();
        globals.setupActionBar(this, getSupportActionBar());

        // getStringArrayListExtra gives null when the extra is absent, and addAll(null) throws. So
        // this screen must be started with arrDeliveredItems set.
        arrDeliveredItems.addAll(getIntent().getStringArrayListExtra("arrDeliveredItems"));
        // Keeps the text before the first tab, so a line "CX-S12+D34-2+I567-0\t<timestamp>" is
        // shown as CX-S12+D34-2+I567-0.
        for (String line : arrDeliveredItems)
            arrDeliveredDXNos.add(line.split("\t")[0]);
        listDeliveredItems.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.white_text, arrDeliveredDXNos));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pad that was never touched, or only tapped without moving, counts as empty.
                // Then nothing is written and the screen stays open.
                if (padSignature.isEmpty())
                    Toast.makeText(SignatureCapture.this, "Please sign before saving", Toast.LENGTH_LONG).show();
                else {
                    // The database writes happen here on the UI thread, so finish() runs only
                    // after every row is written.
                    saveDelivery();
                    finish();
                }
            }
        });
    }

    //Writes the signature, a delivery row per item, and flags the items delivered
    private void saveDelivery() {
        // This one ID links the signature row to each delivery row written in the loop below,
        // through DL_COL_SIG_ID.
        String sigID = UUID.randomUUID().toString();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. The image is the pad's drawing
        // at its current on-screen size.
        padSignature.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);

        SQLiteDatabase myDB = openOrCreateDatabase(DBHelper.DATABASE_NAME, MODE_PRIVATE, null);
        ContentValues sigValues = new ContentValues();
        sigValues.put(DBHelper.SI_COL_ID, sigID);
        sigValues.put(DBHelper.SI_COL_NAME, editSignerName.getText().toString());
        sigValues.put(DBHelper.SI_COL_IMAGE, png.toByteArray());
        myDB.insert(DBHelper.SI_TABLE, null, sigValues);

        for (String line : arrDeliveredItems) {
            // data[1] needs each line to contain a tab. A line without one would throw
            // ArrayIndexOutOfBoundsException after the signature row was already inserted.
            String[] data = line.split("\t");
            ContentValues dlValues = new ContentValues();
            dlValues.put(DBHelper.DL_COL_OPER_ID, globals.getOperID());
            dlValues.put(DBHelper.DL_COL_DX_NO, data[0]);
            dlValues.put(DBHelper.DL_COL_TIMESTAMP, data[1]);
            dlValues.put(DBHelper.DL_COL_SIG_ID, sigID);
            myDB.insert(DBHelper.DL_TABLE, null, dlValues);

            ContentValues dxValues = new ContentValues();
            dxValues.put(DBHelper.DX_COL_DEL_FLG, 1);
            // Sets the delivered flag on every dxInfo row with this exact dxNo. If no row matches,
            // nothing changes, but the delivery row above still stands.
            myDB.update(DBHelper.DX_TABLE, dxValues, DBHelper.DX_COL_DX_NO + " = ?", new String[]{data[0]});
        }
        myDB.close();
    }
}
