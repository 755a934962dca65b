/*
 * Shows parkings from the app state as rows or tiles, chosen by app.parkingMode, and lets them be
 * narrowed by a case-insensitive name prefix. Row colors and icons follow whether the parking is
 * the one the driver is registered on, has orders, or is empty. A local broadcast receiver picks a
 * row position to animate; getView plays that animation once on its next bind and then clears it.
 * The invokeId field is the state shared between the receiver and getView. The receiver stays
 * registered from construction until unregisterReceiver is called.
 */
package com.milavel.driverclient.Adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.Parking;
import com.milavel.driverclient.Model.TaxiService;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.Util.AppState;

import java.util.ArrayList;

public class ParkingListAdapter extends BaseAdapter implements Filterable {

    public TaxiService currentTaxiService;
    private App app;

    private Context context;
    /**
     * A pending position to animate, with -1 meaning none. The receiver sets it and getView
     * consumes it.
     */
    private int invokeId = -1;
    private ColorDrawable gdCurrent;
    private ColorDrawable gdActive;

    private int primaryTextColor;
    private int primaryTextColorInverse;

    private Drawable bgParkingInactive;
    private Drawable icOrderInactive;

    private Drawable icOrderActive;
    private Drawable icDriversInactive;
    private Drawable icDriversActive;
    private LayoutInflater inflater;
    private AppState state;
    private ArrayList<Parking> filteredParkingList;
    private Filter filter;

    public ParkingListAdapter(App app, AppState state, Context ctx) {
        context = ctx;
        this.state = state;
        this.app = app;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // At first this is the state's own list object, so changes to state.parkingList show up
        // directly. After a filter publishes, it is a separate list built from the state at
        // filtering time.
        filteredParkingList = state.parkingList;

        // Registration broadcasts pick which row gets animated on its next bind, until the screen
        // calls unregisterReceiver.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mParkingOrdersIdReceiver, new IntentFilter("parking_order_id"));

        // Rebuilding the color from its red, green and blue parts drops the alpha, so the drawable
        // is always opaque; for example, 0x80FF0000 becomes 0xFFFF0000.
        gdActive = new ColorDrawable(Color.rgb(Color.red(app.colorActiveParking), Color.green(app.colorActiveParking), Color.blue(app.colorActiveParking)));
        gdCurrent = new ColorDrawable(Color.rgb(Color.red(app.colorCurrentParking), Color.green(app.colorCurrentParking), Color.blue(app.colorCurrentParking)));


        TypedArray a = context.obtainStyledAttributes(new int[]{
                R.attr.n_bg_parking_inactive,
                R.attr.n_primary_text_color,
                R.attr.n_primary_text_color_inverse,
                R.attr.n2_ic_parking_order,
                R.attr.n2_ic_parking_order_active,
                R.attr.n2_ic_parking_drivers,
                R.attr.n2_ic_parking_drivers_active
        });

        bgParkingInactive = a.getDrawable(0);
        primaryTextColor = a.getColor(1, Color.BLACK);
        primaryTextColorInverse = a.getColor(2, Color.WHITE);
        icOrderInactive = a.getDrawable(3);
        icOrderActive = a.getDrawable(4);
        icDriversInactive = a.getDrawable(5);
        icDriversActive = a.getDrawable(6);
        a.recycle();
    }

    /**
     * Pairs with the registration in the constructor; after this, registration broadcasts no
     * longer mark rows.
     */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mParkingOrdersIdReceiver);
    }


    // remembers the position of the parking just registered on, so its item gets animated
    private BroadcastReceiver mParkingOrdersIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            int parkingId = intent.getIntExtra("parking_id", -1);
            // Only "register" events count, and only when invoke is enabled and the current
            // service offers flashing; other events leave any pending position untouched.
            if ("register".equals(event)) {
                if (app.invokeEnabled && app.currentTaxiService.isFlashAvailable) {
                    // Positions are searched in the current filtered list, and if several rows
                    // share the id, the last match wins.
                    for (int i = 0; i < getCount(); i++) {
                        if (getItemId(i) == parkingId) {
                            invokeId = i;
                        }
                    }
                }
            }
        }
    };

    public int getCount() {
        return filteredParkingList.size();
    }

    public Object getItem(int i) {
        return filteredParkingList.get(i);
    }

    public long getItemId(int i) {
        return filteredParkingList.get(i).id;
    }

    public View getView(int i, View v, ViewGroup parent) {

        Parking parking = filteredParkingList.get(i);

        ParkingListItemHolder holder;

        // A recycled view carries its holder as its tag, which records the mode it was inflated
        // for.
        if (v != null) {
            holder = (ParkingListItemHolder) v.getTag();
        } else {
            holder = new ParkingListItemHolder();
        }

        // A recycled view is rebuilt when the display mode has changed since it was inflated. Mode
        // 3 uses the list-row layout, and any other value uses the tile layout, matching the
        // holder's default of 3.
        if(v == null || holder.parkingMode != app.parkingMode) {
            if(app.parkingMode == 3) {
                v = inflater.inflate(R.layout.parking_list_item, null);
            } else {
                v = inflater.inflate(R.layout.parking_list_item_tile, null);
            }
        }

        View rootView = v.findViewById(R.id.root_view);

        if (parking != null) {
            TextView text = ((TextView) v.findViewById(R.id.name));
            text.setText(parking.name);

            TextView orderCount = ((TextView) v.findViewById(R.id.order_count));
            TextView driverCount = ((TextView) v.findViewById(R.id.driver_count));

            // A null count is shown as a dash rather than zero.
            if (parking.orderCount == null) {
                orderCount.setText("-");
            } else {
                orderCount.setText(String.valueOf(parking.orderCount));
            }

            // The registered parking always gets the current-parking background, inverse text and
            // active icons, whatever its order count.
            if (parking.equals(state.registeredParking)) {
                rootView.setBackgroundDrawable(gdCurrent);
                orderCount.setTextColor(primaryTextColorInverse);
                driverCount.setTextColor(primaryTextColorInverse);
                text.setTextColor(primaryTextColorInverse);
                orderCount.setCompoundDrawablesWithIntrinsicBounds(icOrderActive, null, null, null);
                driverCount.setCompoundDrawablesWithIntrinsicBounds(icDriversActive, null, null, null);
            } else {
                // Other parkings are highlighted only when they have at least one order, and they
                // always get the inactive icons.
                if (parking.orderCount != null && parking.orderCount > 0) {
                    orderCount.setTextColor(primaryTextColorInverse);
                    driverCount.setTextColor(primaryTextColorInverse);
                    text.setTextColor(primaryTextColorInverse);
                    rootView.setBackgroundDrawable(gdActive);
                } else {
                    orderCount.setTextColor(primaryTextColor);
                    driverCount.setTextColor(primaryTextColor);
                    text.setTextColor(primaryTextColor);
                    rootView.setBackgroundDrawable(bgParkingInactive);
                }
                orderCount.setCompoundDrawablesWithIntrinsicBounds(icOrderInactive, null, null, null);
                driverCount.setCompoundDrawablesWithIntrinsicBounds(icDriversInactive, null, null, null);
            }

            if (parking.driverCount == null) {
                driverCount.setText("-");
            } else {
                driverCount.setText(String.valueOf(parking.driverCount));
            }

            // The holder is updated and re-tagged only when a parking is bound, so that the next
            // recycle compares against the mode actually used.
            holder.parking = parking;
            holder.parkingMode = app.parkingMode;

            v.setTag(holder);
        }

        // The position check is made after binding, so the animation runs on the freshly bound
        // view.
        if (i == invokeId && invokeId != -1) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.parking_anim);
            v.startAnimation(anim);
            // Clearing the position stops later rebinds of the same row from replaying the
            // animation.
            invokeId = -1;
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ParkingListFilter();
        }
        return filter;
    }

    /**
     * The per-view tag that lets getView tell whether a recycled view's layout matches the current
     * parking mode.
     */
    public class ParkingListItemHolder {
        public Parking parking = null;
        public int parkingMode = 3;
    }

    private class ParkingListFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Filter publishes results on the UI thread, so the list swap and refresh happen
            // there.
            filteredParkingList = (ArrayList<Parking>) results.values;
            notifyDataSetChanged();
        }

        /**
         * Filter runs this method off the UI thread. It always scans the full state list, not the
         * current filtered one, so widening the prefix brings rows back.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Parking> filtered = new ArrayList<Parking>();

            // Both sides are lowercased for a case-insensitive prefix match; an empty constraint
            // matches every parking, because every name starts with the empty string.
            CharSequence con = constraint.toString().toLowerCase();

            for (int i = 0; i < state.parkingList.size(); i++) {
                Parking parking = state.parkingList.get(i);
                if (parking.name.toLowerCase().startsWith(con.toString())) {
                    filtered.add(parking);
                }
            }

            results.count = filtered.size();
            results.values = filtered;

            return results;
        }
    }

}
