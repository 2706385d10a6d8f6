/*
 * Lists the current operator's outbound rows whose DX number has no delivery row yet. It does this
 * with one query through Globals.queryRows, which joins each row's first two columns, dxNo and
 * timestamp, with a tab for the list.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Outbound w/o Delivery: this operator's outbound items that have no delivery row yet, each shown
 * as "dxNo\ttimestamp" of its outbound row.
 */
public class ObWoDel extends AppCompatActivity {
    List<String> arrItems = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Globals globals = (Globals)getApplication();
        globals.setupActionBar(this, getSupportActionBar());

        // The subquery takes DX numbers from every delivery row, whichever operator wrote it. So
        // an item delivered under any operator ID drops out, and only the outbound side is
        // filtered by the operator setting.
        arrItems.addAll(globals.queryRows("SELECT " + DBHelper.OB_COL_DX_NO + ", " + DBHelper.OB_COL_TIMESTAMP +
                " FROM " + DBHelper.OB_TABLE + " WHERE " + DBHelper.OB_COL_OPER_ID + " = ? AND " +
                DBHelper.OB_COL_DX_NO + " NOT IN (SELECT " + DBHelper.DL_COL_DX_NO + " FROM " + DBHelper.DL_TABLE + ")",
                new String[]{globals.getOperID()}));

        ((ListView)findViewById(R.id.listItems)).setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.white_text, arrItems));
    }
}
