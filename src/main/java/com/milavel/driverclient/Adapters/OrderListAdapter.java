/*
 * Binds orders to list rows, preferring the live copy of an order from the app's active-orders
 * state when one exists. Each row's background, address color, discount label, countdown, distance
 * line and stripe follow the order's flags. Theme colors are read once in the constructor, and
 * setOrderList replaces the whole backing list and refreshes the view.
 */
package com.milavel.driverclient.Adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Utils.DoubleUtil;
import com.milavel.driverclient.Utils.TimeUtil;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {

    App app;

    Context context;
    LayoutInflater inflater;
    TextView addressTo;
    View addressToBlock;

    /**
     * The backing list; setOrderList may replace it with null, and getCount then reports zero
     * rows.
     */
    ArrayList<Order> orderList = new ArrayList<Order>();

    private float basicPriceTextSize;
    private float basicCommentTextSize;

    int defaultBg;
    int vipOrderBg;
    int orderItemTextColor;
    int orderItemVipTextColor;
    int corporateOrderBg;
    int discountOrderBg;

    public OrderListAdapter(App app, Context ctx) {
        this.app = app;
        context = ctx;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Indices 0 to 5 in the getColor calls below follow this attribute order; a missing
        // attribute falls back to the given default color.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.n_block_bg_1, R.attr.n2_bg_vip_order, R.attr.n_primary_text_color, R.attr.n2_vip_order_text_color, R.attr.n2_bg_corporate_order, R.attr.n2_bg_discount_order});

        defaultBg = a.getColor(0, Color.WHITE);
        vipOrderBg = a.getColor(1, Color.BLACK);
        orderItemTextColor = a.getColor(2, Color.BLACK);
        orderItemVipTextColor = a.getColor(3, Color.BLACK);
        corporateOrderBg = a.getColor(4, Color.WHITE);
        discountOrderBg = a.getColor(5, Color.WHITE);

        a.recycle();
    }

    /**
     * The list is held by reference, not copied.
     */
    public void setOrderList(ArrayList<Order> list) {
        orderList = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return orderList != null ? orderList.size() : 0;
    }

    public Object getItem(int i) {
        return orderList.get(i);
    }

    public long getItemId(int i) {
        return orderList.get(i).id;
    }

    @Override
    public View getView(int i, View v, ViewGroup parent) {

        Order order = orderList.get(i);

        // The active-orders state is looked up by order id, so a row shows the latest state of an
        // order the driver already holds instead of the list's snapshot.
        Order activeOrder = app.getStateService().getAppState().activeOrders.get(order.id);
        if (activeOrder != null) {
            order = activeOrder;
        }

        // Views are inflated only when none is recycled; the base text sizes are taken from the
        // fresh layout.
        if (v == null) {
            v = inflater.inflate(R.layout.orders_list_item, null);
            TextView priceTemp = ((TextView) v.findViewById(R.id.price));
            basicPriceTextSize = priceTemp.getTextSize();
            TextView commentTemp = ((TextView) v.findViewById(R.id.comment));
            basicCommentTextSize = commentTemp.getTextSize();
        }

        // Background priority is corporate, then VIP, then discount, then default, so a corporate
        // VIP order gets the corporate color.
        if (order.isCorporate()) {
            v.setBackgroundColor(corporateOrderBg);
        } else if (order.isVip()) {
            v.setBackgroundColor(vipOrderBg);
        } else if (order.isDiscount()) {
            v.setBackgroundColor(discountOrderBg);
        } else {
            v.setBackgroundColor(defaultBg);
        }

        TextView price = ((TextView) v.findViewById(R.id.price));
        String orderPrise = "";
        // With no tariff, the price field is left empty.
        if(order.tariff != null){
            orderPrise = DoubleUtil.doubleToString(order.tariff.basePrice());
        }


        String distance = "";

        if (order.distance != null) {

            // distance to the client is only shown for one city
            if (app.currentTaxiService.cityId == 138){
                // order.distance is divided by 1000 and rounded to one decimal; for example, 2345
                // becomes "~2.3" followed by the unit suffix. String.format uses the default
                // locale, which may print a comma.
                distance = "~" + String.format("%.1f", (float) (order.distance / 1000.0)) + "км";
            }

        }

        price.setText(orderPrise);

        TextView comment = ((TextView) v.findViewById(R.id.comment));
        TextView discount = ((TextView) v.findViewById(R.id.discount));


        // The comment text starts with the order name, and further lines are added only when there
        // is something to show.
        String commentStr = order.name;
        if (!TextUtils.isEmpty(order.comment)) {
            commentStr += "\n" + order.comment;
        }

        // distance is still the empty literal when no distance string was built, so this line is
        // added only when one was.
        if (distance != ""){
            commentStr += "\n Расстояние до клиента: " + distance;
        }

        // The discount label is hidden again for non-discount orders, since the row view may be
        // recycled from one that showed it.
        if (order.isDiscount()) {
            discount.setText(context.getString(R.string.order_list_discount, order.discount));
            discount.setVisibility(View.VISIBLE);
        } else {
            discount.setVisibility(View.GONE);
        }


        comment.setText(commentStr);


        TextView timeLeft = ((TextView) v.findViewById(R.id.time_left));

        // VIP orders never show a countdown. Otherwise, the seconds left are endTime minus now;
        // for example, endTime 1000 and now 970 shows "30", and zero or below hides the field.
        if (order.endTime != null && !order.isVip()) {

            int currentTime = TimeUtil.unixTimestamp();
            int diff = order.endTime - currentTime;

            if (diff > 0) {
                timeLeft.setText(String.valueOf(diff));
                timeLeft.setVisibility(View.VISIBLE);
            } else {
                timeLeft.setVisibility(View.GONE);
            }

        } else {
            timeLeft.setVisibility(View.GONE);
        }

        TextView address = ((TextView) v.findViewById(R.id.address));
        String addressTo = order.getDestinationPointsAsString(app);

        // VIP and corporate orders share the highlighted address color.
        if (order.isVip() || order.isCorporate()) {
            address.setTextColor(orderItemVipTextColor);
        } else {
            address.setTextColor(orderItemTextColor);
        }


        // When there is no destination, only the pickup address is shown; otherwise the
        // destinations follow on a second line.
        if (TextUtils.isEmpty(addressTo)) {
            address.setText(order.addressFrom);
        } else {
            address.setText(order.addressFrom + "\n" + addressTo);
        }

        ImageView stripe = (ImageView) v.findViewById(R.id.stripe);
        // The stripe marks orders with can_assign_by_desire set, and it is hidden otherwise so
        // that recycled rows don't keep it.
        if (order.can_assign_by_desire) {
            stripe.setVisibility(View.VISIBLE);
            stripe.setImageResource(R.drawable.bg_stripe);
        } else {
            stripe.setVisibility(View.GONE);
        }

        // The tag carries the order actually bound, which may be the active-state copy rather than
        // the list element.
        v.setTag(order);

        return v;
    }

}
