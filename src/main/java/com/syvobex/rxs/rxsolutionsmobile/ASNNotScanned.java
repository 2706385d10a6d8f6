package com.syvobex.rxs.rxsolutionsmobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ASN Not Scanned: the remote deliveries that Outbound loaded into remoteDel and that have no
 * dxInfo row yet, each shown as "rxNo\tdxNo" with the DX number as Outbound builds it
 * ("CX-S" + pharmacy ID + "+" + the remote dxNo with "- I" made "-+I").
 */
public class ASNNotScanned extends AppCompatActivity {
    List<String> arrItems = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Globals globals = (Globals)getApplication();
        globals.setupActionBar(this, getSupportActionBar());

        arrItems.addAll(globals.queryRows("SELECT " + DBHelper.RD_COL_RX_NO + ", 'CX-S' || ? || '+' || replace(" +
                DBHelper.RD_COL_DX_NO + ", '- I', '-+I') AS builtDXNo FROM " + DBHelper.RD_TABLE +
                " WHERE builtDXNo NOT IN (SELECT " + DBHelper.DX_COL_DX_NO + " FROM " + DBHelper.DX_TABLE + ")",
                new String[]{globals.getPharmacyID()}));

        ((ListView)findViewById(R.id.listItems)).setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.white_text, arrItems));
    }
}
