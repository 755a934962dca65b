package com.milavel.driverclient.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;

import com.milavel.driverclient.R;
import com.milavel.driverclient.SQL.DB;

/**
 * History rows. Each row's delete button carries the record's _id as its tag and reports clicks
 * to the hosting activity.
 */
public class HistoryCursorAdapter extends SimpleCursorAdapter {
    private final View.OnClickListener deleteListener;

    public HistoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        deleteListener = (View.OnClickListener) context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        View delete = view.findViewById(R.id.delete_order);
        delete.setTag(cursor.getInt(cursor.getColumnIndex(DB.COLUMN_ID)));
        delete.setOnClickListener(deleteListener);
    }
}
