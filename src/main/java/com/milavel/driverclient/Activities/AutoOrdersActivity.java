/*
 * Shows the live list of active orders from the service state, refreshes it once a second, and
 * lets the driver claim one. Tapping an order with status ORDER_RECEIVED stores it in order and
 * asks for confirmation, either through ChoiceTimeActivity for a meet time or through a yes/no
 * dialog with a fixed 900. Both paths mark the order pending, make it currentOrder and send
 * ClientOfferApplyPacket; the reply either opens OrderActivity or reverts the order. The poll,
 * onDestroy and refuseOrders share seeOrders and requestedOrder: if orders were seen and then all
 * vanish with no request sent, the driver is paused and the screen closes.
 */
package com.milavel.driverclient.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milavel.driverclient.Activities.UtilActivities.ActiveOrdersActivity;
import com.milavel.driverclient.Activities.UtilActivities.ListenerActivity;
import com.milavel.driverclient.Activities.UtilActivities.ModeActivity;
import com.milavel.driverclient.Adapters.OrderListAdapter;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.Model.OrderStatus;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerOfferApplyBean;
import com.milavel.driverclient.NewApi.ClientOfferApplyPacket;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient._Constants;

import java.util.ArrayList;

/**
 *
 * Активность выбора заказа такси
 *
 *
 */


public class AutoOrdersActivity extends ListenerActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, ActiveOrdersActivity, ModeActivity {
    /**
     * Delay between runs of UpdateData, so the list redraw and the missed-order check both run
     * about once per 1000 units of postDelayed time.
     */
    private final int ORDERS_UPDATE_TIMEOUT = 1000;
    private App app;
    private ListView orders;
    private View progress;
    private OrderListAdapter adapter;
    /**
     * Becomes true once a poll sees at least one active order, and is reset only by refuseOrders;
     * together with requestedOrder it decides whether the driver missed an order.
     */
    private Boolean seeOrders;
    /**
     * Hidden in onCreate; when clicked it opens FreeOrdersMapActivity.
     */
    private View orderMap;

    // При нажатии на заказ заказ хранится в этой переменной до подтверждения или
    // отмены выбора в диалоге
    private Order order;

    // Заказ для которого отправлено сообщение о подтверждении.
    private Order requestedOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_orders);
        app = (App) getApplication();

        // The adapter gets its own ArrayList copy of the active orders; before the service state
        // exists, the list starts empty.
        adapter = new OrderListAdapter(app, this);
        ArrayList<Order> list = new ArrayList<Order>();
        if (getAppState() != null)
            list = new ArrayList<Order>(getAppState().activeOrders.getList());
        adapter.setOrderList(list);

        orders = (ListView) findViewById(R.id.orders_list);
        orders.setAdapter(adapter);

        progress = findViewById(R.id.progress);
        orderMap = findViewById(R.id.order_map);
        orderMap.setOnClickListener(this);
        orderMap.setVisibility(View.GONE);

        orders.setOnItemClickListener(this);
        seeOrders = false;
        // Runs only after the adapter is assigned, because onServiceConnect dereferences adapter.
        super.initialize();
    }

    @Override
    protected void onServiceConnect() {
        // Обновляем ListView при смене режима во время работы
        ArrayList<Order> list = new ArrayList<Order>();
        if (getAppState() != null)
            list = new ArrayList<Order>(getAppState().activeOrders.getList());
        adapter.setOrderList(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so a pause broadcast closes the list only
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mPauseStartedReceiver, new IntentFilter(_Constants.PAUSE_STARTED_INTENT));
        // If an order is already assigned, hand over to the order flow and close this list. One
        // whose apply is still pending keeps the list open until the server answers.
        if (getAppState() != null && getAppState().currentOrder != null
                && getAppState().currentOrder.orderStatus != OrderStatus.ORDER_PENDING) {
            app.notifyReceiveOrder();
            finish();
        }
        // Starts the poll; each run reposts itself, and onPause removes the pending run.
        handler.post(UpdateData);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mPauseStartedReceiver);
        handler.removeCallbacks(UpdateData);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.order_map:
                startActivity(new Intent(this, FreeOrdersMapActivity.class));
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Needs a non-null state; it is called only from UpdateData after that check. The progress
     * view stays visible while the list is empty, for example for 0 orders, and is hidden once
     * there is 1 or more.
     */
    private void updateUI() {
        adapter.setOrderList(new ArrayList<Order>(getAppState().activeOrders.getList()));
        adapter.notifyDataSetChanged();
        progress.setVisibility(getAppState().activeOrders.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The order comes from the row view's tag set by the adapter, not from position.
        Order ord = (Order) view.getTag();
        boolean checkGPSState = MenuActivity.checkGPSState(this);
        // Only orders still in ORDER_RECEIVED can be taken, and only when
        // MenuActivity.checkGPSState returns false; other taps do nothing.
        if (!checkGPSState && ord.orderStatus.equals(OrderStatus.ORDER_RECEIVED)) {
            // For name "A", address "B" and base price 150, the text is the question, a blank
            // line, then "A", "B" and "150р" on separate lines.
            String ordStr = "Вы действительно хотите взять заказ?\n\n";
            if (!TextUtils.isEmpty(ord.name))
                ordStr += ord.name + "\n";
            if (!TextUtils.isEmpty(ord.addressFrom))
                ordStr += ord.addressFrom + "\n";
            if (ord.tariff != null)
                ordStr += ord.tariff.basePrice() + "р";
            // Kept in the order field so that the dialog callback or onActivityResult knows which
            // order the answer belongs to.
            order = ord;
            // With cityId 0 the driver picks a meet time in ChoiceTimeActivity, and the answer
            // arrives in onActivityResult under request code 1. Otherwise a non-cancelable yes/no
            // dialog routes both buttons to onClick(DialogInterface, int).
            if (app.currentTaxiService.cityId == 0) {
                Intent intent = new Intent(this, ChoiceTimeActivity.class);
                intent.putExtra("ordStr", ordStr);
                startActivityForResult(intent, 1);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(ordStr)
                        .setCancelable(false)
                        .setPositiveButton("Да", this)
                        .setNegativeButton("Нет", this).show();
            }
        }
    }

    /**
     * Reached only after a reply has already set requestedOrder, so the onDestroy that follows
     * finish clears the orders without pausing the driver.
     */
    private void confirmSuccess() {
        getAppState().currentOrder.orderStatus = OrderStatus.ORDER_APPROVED;
        Intent intent = new Intent(this, OrderActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the current order so that onResume does not treat it as assigned, and lets the driver
     * choose the order again.
     */
    private void confirmError() {
        getAppState().currentOrder = null;
        order.orderStatus = OrderStatus.ORDER_RECEIVED;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // At this point the status is still ORDER_RECEIVED; confirmError only drops any
                // currentOrder.
                confirmError();
                break;

            case DialogInterface.BUTTON_POSITIVE:
                // The order is set to pending before the packet is sent, so onResume, which skips
                // pending orders, keeps this list open while the server answers. 900 is the same
                // value ChoiceTimeActivity returns for its meet15 button.
                order.orderStatus = OrderStatus.ORDER_PENDING;
                getAppState().currentOrder = order;
                ClientOfferApplyPacket packet = new ClientOfferApplyPacket(getAppState().currentOrder.id, 900);
                startRequest("Ожидание подтверждения", "Не удалось получить заказ");
                getStateService().sendPacket(packet, new StateService.PacketResultListener() {
                    @Override
                    public void onResult(ServerBean response) {
                        ServerOfferApplyBean bean = (ServerOfferApplyBean) response;
                        // Set on every reply, success or error. From then on refuseOrders can no
                        // longer pause the driver on this screen.
                        requestedOrder = order;
                        stopRequest();
                        // On error the order returns to ORDER_RECEIVED and the server's message is
                        // shown; on success the order flow opens.
                        if (bean.hasError()) {
                            confirmError();
                            showMessage(bean.errorMessage);
                        } else {
                            confirmSuccess();
                        }
                    }

                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A picker closed without pressing a button returns no data, and then nothing changes.
        if (data != null) {
            // The extra is a decimal string; "0" comes from the cancel button and sends nothing,
            // leaving the order in ORDER_RECEIVED. Any other value becomes the packet's second
            // argument.
            int meetTime = Integer.parseInt(data.getStringExtra("meetTime"));
            if (meetTime != 0) {
                order.orderStatus = OrderStatus.ORDER_PENDING;
                getAppState().currentOrder = order;
                ClientOfferApplyPacket packet = new ClientOfferApplyPacket(getAppState().currentOrder.id, meetTime);
                startRequest("Ожидание подтверждения", "Не удалось получить заказ");
                getStateService().sendPacket(packet, new StateService.PacketResultListener() {
                    @Override
                    public void onResult(ServerBean response) {
                        ServerOfferApplyBean bean = (ServerOfferApplyBean) response;
                        requestedOrder = order;
                        stopRequest();
                        if (bean.hasError()) {
                            confirmError();
                            showMessage(bean.errorMessage);
                        } else {
                            confirmSuccess();
                        }
                    }

                });
            }
        }
    }

    /**
     * Left empty: the once-per-second poll refreshes the list instead.
     */
    @Override
    public void onActiveOrdersChanged() {
    }

    @Override
    public ClientMode getMode() {
        return ClientMode.AUTO;
    }

    /**
     * On a pause broadcast the driver is told about the pause and the list closes; onDestroy then
     * runs its cleanup.
     */
    private BroadcastReceiver mPauseStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            app.showMessage("Вы поставлены на паузу");
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen empties the active orders first. refuseOrders then sees size 0 and
        // pauses the driver if orders were seen and none was requested. Without a state yet there
        // is nothing to refuse.
        if (getAppState() != null) {
            getAppState().activeOrders.clear();
            refuseOrders();
        }
    }

    private Runnable UpdateData = new Runnable() {
        @Override
        public void run() {
            // seeOrders goes from false to true here; only a refusal sets it back. Until the service
            // has a state, the poll only waits for it.
            if (getAppState() != null) {
                if (getAppState().activeOrders.size() > 0)
                    seeOrders = true;
                refuseOrders();
                updateUI();
            }
            // Reposted even while there is no state yet, so polling continues until onPause
            // removes it.
            handler.postDelayed(UpdateData, ORDERS_UPDATE_TIMEOUT);
        }
    };

    /**
     * Every order that was shown has disappeared without this driver requesting one. The driver is
     * treated as having missed an order and is paused, once: onDestroy, which the finish below
     * brings, must not pause again.
     */
    private void refuseOrders() {
        // For example, a poll sees 2 orders and sets seeOrders; a later poll sees 0, and
        // requestedOrder is still null, so the driver is paused.
        if (getAppState().activeOrders.size() == 0 && requestedOrder == null && seeOrders) {
            seeOrders = false;
            app.showMessage("Пропущен заказ. Вы поставлены на паузу", 2);
            getStateService().takePause(null);
            finish();
        }
    }

}
