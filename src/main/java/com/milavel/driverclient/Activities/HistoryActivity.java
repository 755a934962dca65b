/*
 * Lists completed orders from the local database, with the count and sum for the same range.
 * Intent extras pick the range: a non-zero interval start selects the interval query, otherwise
 * the last dayCount days, 30 by default. A CursorLoader subclass runs the query off the main
 * thread; onLoadFinished swaps in the cursor, hides the progress view and recomputes the totals.
 * Deleting a row asks for confirmation, removes the record and restarts the loader. One DB
 * instance is opened in onCreate, shared with the loader and closed in onDestroy.
 */
package com.milavel.driverclient.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milavel.driverclient.Activities.UtilActivities.BasicFragmentActivity;
import com.milavel.driverclient.Adapters.HistoryCursorAdapter;
import com.milavel.driverclient.Model.OrderStatistic;
import com.milavel.driverclient.R;
import com.milavel.driverclient.SQL.DB;
import com.milavel.driverclient.Utils.DialogUtils;

public class HistoryActivity extends BasicFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    public static final String INTENT_DAY_COUNT = "dayCount";
    public static final String INTENT_INTERVAL_START = "intervalStart";
    public static final String INTENT_INTERVAL_STOP = "intervalStop";
    int dayCount;
    int intervalStart;
    int intervalStop;
    DB db;
    HistoryCursorAdapter adapter;
    ListView orders;
    View progress;
    TextView orderCount;
    TextView totalPrice;
    TextView header;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        db = new DB(this);
        db.open();

        // With no extra, the history covers 30 days.
        dayCount = getIntent().getIntExtra(INTENT_DAY_COUNT, 30);
        intervalStart = getIntent().getIntExtra(INTENT_INTERVAL_START, 0);
        // Both bounds default to 0, and a start of 0 means the day-count query is used instead.
        intervalStop = getIntent().getIntExtra(INTENT_INTERVAL_STOP, 0);

        // Column names map by position to the view ids below: address_from, address_to, price.
        String[] from = {
                "address_from",
                "address_to",
                "price"
        };

        // Starts with no cursor; the list stays empty until the loader delivers one.
        adapter = new HistoryCursorAdapter(this,
                R.layout.order_history_list_item,
                null,
                from,
                new int[]{R.id.address_from, R.id.address_to, R.id.price}
        );

        orders = (ListView) findViewById(R.id.orders_list);
        orders.setAdapter(adapter);

        getSupportLoaderManager().initLoader(0, null, this);

        progress = findViewById(R.id.progress);

        header = (TextView) findViewById(R.id.header);

        orderCount = (TextView) findViewById(R.id.order_count);
        totalPrice = (TextView) findViewById(R.id.total_price);

        // Totals are read on the main thread now, then again after every load, so they follow
        // deletions.
        refreshStatistic();

        super.initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The DB is closed here, so the loader must not query after the activity is destroyed.
        db.close();
    }

    private void refreshStatistic() {
        OrderStatistic stat;
        // Same branching as the loader's, so the totals and the list always cover the same range.
        if (intervalStart != 0) {
            stat = db.getStatistic(intervalStart, intervalStop);
        } else {
            stat = db.getStatistic(dayCount);
        }

        orderCount.setText("Выполнено заказов: " + String.valueOf(stat.orderCount));
        totalPrice.setText("Заработано рублей: " + String.valueOf(stat.totalPrice));

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CustomCursorLoader(this, db, dayCount, intervalStart, intervalStop);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        progress.setVisibility(View.GONE);

        refreshStatistic();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.delete_order) {
            // The delete button's tag must hold the record id as an Integer; any other tag fails
            // this cast.
            final Integer id = (Integer) view.getTag();
            DialogUtils.YesNoDialog(this, "Вы действительно хотите удалить заказ из истории?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        db.delRec(id);
                        // The progress view is shown again until onLoadFinished hides it after the
                        // reload.
                        progress.setVisibility(View.VISIBLE);
                        getSupportLoaderManager().restartLoader(0, null, HistoryActivity.this);
                    }
                }
            });
        }

    }

    /**
     * Holds the DB and the range values itself, so the query in loadInBackground does not read the
     * activity's fields.
     */
    static class CustomCursorLoader extends CursorLoader {
        DB db;
        int dayCount;
        int intervalStart;
        int intervalStop;

        public CustomCursorLoader(Context context, DB db, int dayCount, int intervalStart, int intervalStop) {
            super(context);
            this.db = db;
            this.dayCount = dayCount;
            this.intervalStart = intervalStart;
            this.intervalStop = intervalStop;
        }

        @Override
        public Cursor loadInBackground() {

            Cursor cursor;
            if (intervalStart != 0) {
                cursor = db.getOrders(intervalStart, intervalStop);
            } else {
                cursor = db.getOrders(dayCount);
            }

            return cursor;
        }
    }
}
