/*
 * Lists the orders of the parking stored as currentParking and lets the driver take one. While
 * resumed, two handler loops run: one asks the server for the parking's orders and reschedules
 * itself 20 s after each reply, replacing the adapter's list with the parking's normal orders; the
 * other redraws every second. Tapping an order that may be taken opens a confirmation dialog whose
 * buttons come back to onClick; Yes marks the order pending and current and sends an apply packet,
 * and the reply either opens OrderActivity or reverts the order to received.
 */
package com.milavel.driverclient.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milavel.driverclient.Activities.UtilActivities.ListenerActivity;
import com.milavel.driverclient.Activities.UtilActivities.ModeActivity;
import com.milavel.driverclient.Adapters.OrderListAdapter;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.DriverAnswer;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.Model.OrderStatus;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerParkingInfoBean;
import com.milavel.driverclient.NewApi.ClientOrderApplyPacket;
import com.milavel.driverclient.NewApi.ClientParkingInfoPacket;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Utils.DialogUtils;

import java.util.ArrayList;
import java.util.Timer;

public class ParkingOrdersActivity extends ListenerActivity implements View.OnClickListener, DialogInterface.OnClickListener, ModeActivity, AdapterView.OnItemClickListener {
    /**
     * Both delays are in milliseconds: 20 s between order polls, 1 s between redraws.
     */
    private final int ORDERS_RECEIVE_TIMEOUT = 20000;
    private final int ORDERS_UPDATE_TIMEOUT = 1000;
    private Timer timer;
    private ListView orders;
    private OrderListAdapter adapter;
    private Boolean requestingOrder = false;
    private App app;
    private View back;
    private View progress;
    private Handler handler;
    /**
     * The order picked in onItemClick; the dialog's onClick and confirmError act on it.
     */
    private Order order;

    /**
     * Polls the parking's orders. The next poll is scheduled only after a response arrives, and
     * only while the screen shows, so requests never overlap. When state is not ready yet it just
     * retries after ORDERS_RECEIVE_TIMEOUT (20 s).
     */
    private Runnable ordersReceiveTask = new Runnable() {
        @Override
        public void run() {
            if (getAppState() != null && getStateService() != null && getAppState().currentParking != null) {
                getStateService().sendPacket(new ClientParkingInfoPacket(getAppState().currentParking.id), new StateService.PacketResultListener() {
                    @Override
                    public void onResult(ServerBean bean) {
                        // Rescheduled only while resumed, so a reply that arrives after onPause
                        // does not restart polling.
                        if (resumed) handler.postDelayed(ordersReceiveTask, ORDERS_RECEIVE_TIMEOUT);
                        final ServerParkingInfoBean b = (ServerParkingInfoBean) bean;
                        // The adapter is touched only on the UI thread, whatever thread delivers
                        // the reply.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (b.parking != null) {
                                    // A new list is built from the parking's normal orders and
                                    // given to the adapter.
                                    adapter.setOrderList(new ArrayList(b.parking.getNormalOrders()));
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
            } else {
                handler.postDelayed(ordersReceiveTask, ORDERS_RECEIVE_TIMEOUT);
            }
        }
    };

    /**
     * Re-posts itself from inside the UI runnable each second until onPause removes it.
     */
    private Runnable ordersUpdateTask = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                    handler.postDelayed(ordersUpdateTask, ORDERS_UPDATE_TIMEOUT);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parking_orders);
        app = (App) getApplication();


        adapter = new OrderListAdapter(app, this);
        // Shows the orders already cached for the parking before the first poll returns.
        if (getAppState() != null && getAppState().currentParking != null) {
            adapter.setOrderList(new ArrayList(getAppState().currentParking.orders.getList()));
        }

        orders = (ListView) findViewById(R.id.orders_list);
        orders.setAdapter(adapter);
        orders.setOnItemClickListener(this);

        handler = new Handler();

        progress = findViewById(R.id.progress);

        super.initialize();
    }

    @Override
    protected void onServiceConnect() {
        if (getAppState() != null && getAppState().currentParking != null) {
            adapter.setOrderList(new ArrayList(getAppState().currentParking.orders.getList()));
        }
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both loops start on resume and are removed in onPause, so they only run while the screen
        // is visible.
        handler.post(ordersUpdateTask);
        handler.post(ordersReceiveTask);

    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(ordersUpdateTask);
        handler.removeCallbacks(ordersReceiveTask);
    }

    private void updateUI() {
        adapter.notifyDataSetChanged();
        // showProgress is fixed at false, so the progress view is always gone.
        Boolean showProgress = false;

        progress.setVisibility( (showProgress) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewOrderPackageReceived(ArrayList<Order> orderList) {
        super.onViewOrderPackageReceived(orderList);
        // After the base class handles the package, the list is rebuilt from currentParking's full
        // order list, not only normal orders.
        if (getAppState() != null && getAppState().currentParking != null) {
            adapter.setOrderList(new ArrayList(getAppState().currentParking.orders.getList()));
            adapter.notifyDataSetChanged();
        }
    }

    private void confirmSuccess() {
        // currentOrder is set in onClick before the apply packet; finish() keeps this screen off
        // the back stack once OrderActivity opens.
        if (getAppState().currentOrder != null) {
            getAppState().currentOrder.orderStatus = OrderStatus.ORDER_APPROVED;
            Intent intent = new Intent(ParkingOrdersActivity.this, OrderActivity.class);
            startActivity(intent);
            finish();
        } else {
            showMessage("Произошла ошибка");
        }
    }

    private void confirmError() {
        // Clears the current order and returns the picked order to the received state so it can be
        // offered again.
        getAppState().currentOrder = null;
        order.orderStatus = OrderStatus.ORDER_RECEIVED;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                DriverAnswer answer = DriverAnswer.ANSWER_GREATER_10_MINUTE;
                // The order is pending while the request runs; the reply decides between approved
                // and received.
                order.orderStatus = OrderStatus.ORDER_PENDING;
                getAppState().currentOrder = order;
                ClientOrderApplyPacket packet = new ClientOrderApplyPacket(getAppState().currentOrder.id);
                requestingOrder = true;
                startRequest("Ожидание подтверждения", "Не удалось получить заказ");
                getStateService().sendPacket(packet, new StateService.PacketResultListener() {
                    @Override
                    public void onResult(ServerBean bean) {
                        stopRequest();
                        if (bean.hasError()) {
                            confirmError();
                            showMessage(bean.errorMessage);
                        } else {
                            confirmSuccess();
                        }
                    }
                });

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                confirmError();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Each row carries its Order as the view tag.
        Order ord = (Order) view.getTag();
        boolean checkGPSState = MenuActivity.checkGPSState(this);

        // The tap is handled only when MenuActivity.checkGPSState returns false.
        if (!checkGPSState) {
            // Orders that cannot be taken yet get an info dialog; assignable orders in the
            // received state get a confirmation; any other status is ignored.
            if (!ord.can_assign_by_desire) {
                DialogUtils.OkDialog(this, "Заказ еще не доступен для взятия");
            } else if (ord.orderStatus.equals(OrderStatus.ORDER_RECEIVED)) {
                order = ord;
                AlertDialog.Builder builder = new AlertDialog.Builder(ParkingOrdersActivity.this);
                String ordStr = "Вы действительно хотите взять заказ?\n\n";
                if (!TextUtils.isEmpty(ord.name)) ordStr += ord.name + "\n";
                if (!TextUtils.isEmpty(ord.addressFrom)) ordStr += ord.addressFrom + "\n";
                if (ord.tariff != null) ordStr += ord.tariff.basePrice() + "р";
                // Not cancelable, so the dialog closes only through Yes or No, both handled in
                // onClick with this activity as listener.
                builder.setMessage(ordStr).setCancelable(false).setPositiveButton("Да", ParkingOrdersActivity.this).setNegativeButton("Нет", ParkingOrdersActivity.this).show();
            }
        }
    }


    @Override
    public ClientMode getMode() {
        return ClientMode.PARKING;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
