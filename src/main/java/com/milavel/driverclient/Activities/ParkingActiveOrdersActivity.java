/*
 * Shows the driver the orders offered while they are registered at a parking spot, and lets them
 * take one. A handler-driven poll refreshes the list from the shared AppState every half second
 * and closes the screen once the list stays empty. Tapping an order leads either to a time-choice
 * screen or to a yes/no dialog. Both paths mark the order pending in state.currentOrder and send a
 * ClientOfferApplyPacket, and the server reply then calls confirmSuccess or confirmError. Whenever
 * the screen ends, non-VIP offers are cancelled and removed from state, and the menu can
 * unregister from the parking.
 */
package com.milavel.driverclient.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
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
import com.milavel.driverclient.NewApi.Beans.ServerParkingSmallBean;
import com.milavel.driverclient.NewApi.ClientOfferApplyPacket;
import com.milavel.driverclient.NewApi.ClientOfferCancelPacket;
import com.milavel.driverclient.NewApi.ClientParkingUnregisterPacket;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Services.Util.AppState;
import com.milavel.driverclient.Utils.DialogUtils;

import java.util.ArrayList;

public class ParkingActiveOrdersActivity extends ListenerActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener,
        ModeActivity,
        ActiveOrdersActivity {

    /**
     * Delay in milliseconds between polls; with the tick limit of 3, an empty list closes the
     * screen on the fourth empty poll, about 2000 ms after the first one.
     */
    private final int ORDERS_UPDATE_TIMEOUT = 500;

    /**
     * Shared state from the state service; activeOrders, currentOrder and registeredParking are
     * read and changed here.
     */
    private AppState state;

    private OrderListAdapter adapter;
    private ListView orders;

    private App app;

    /**
     * Order last tapped in the list; the dialog buttons, the time-choice result and confirmError
     * all act on it, so it is set before either of those is shown.
     */
    private Order order;

    /**
     * True from sending an apply packet until confirmError runs; it stops UpdateData from closing
     * the screen while the server is deciding.
     */
    private Boolean requestingOrder = false;

    /**
     * Number of consecutive polls that found a registered parking and no orders.
     */
    private int noOrdersTickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_active_orders);

        state = getStateService().getAppState();

        app = (App) getApplication();

        this.adapter = new OrderListAdapter(app, this);
        // A copy is passed so the adapter does not hold the live list that refuseOrders and
        // confirmSuccess modify.
        this.adapter.setOrderList(new ArrayList<>(state.activeOrders.getList()));

        this.orders = (ListView) findViewById(R.id.orders_list);
        this.orders.setAdapter(adapter);
        this.orders.setOnItemClickListener(this);

        super.initialize();

        // UpdateData is posted on this handler, so it must exist before onResume runs; message
        // code 7001 ends the pending request as refused and rolls the order back through
        // confirmError.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 7001) {
                    stopRequest();
                    showMessage("В назначении заказа отказано");
                    ParkingActiveOrdersActivity.this.confirmError();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Polling runs only while the screen is visible: onPause removes the callback that is
        // posted here.
        handler.postDelayed(UpdateData, ORDERS_UPDATE_TIMEOUT);
    }

    private void updateUI() {
        adapter.setOrderList(new ArrayList<>(state.activeOrders.getList()));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(UpdateData);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String ordStr = "Вы действительно хотите взять заказ?\n\n";

        // The order comes from the tapped row's tag rather than from the position.
        Order ord = (Order)view.getTag();

        boolean checkGPSState = MenuActivity.checkGPSState(this);

        // Only an order still in ORDER_RECEIVED status can be taken, and only when checkGPSState
        // returns false; all other taps do nothing.
        if (!checkGPSState && ord.orderStatus.equals(OrderStatus.ORDER_RECEIVED)) {
            // The confirmation text includes only the fields present, so an order with a name and
            // addressFrom but no tariff yields two lines and no price.
            if (!TextUtils.isEmpty(ord.name)) {
                ordStr += ord.name + "\n";
            }

            if (!TextUtils.isEmpty(ord.addressFrom)) {
                ordStr += ord.addressFrom + "\n";
            }

            if (ord.tariff != null) {
                ordStr += ord.tariff.basePrice() + "р";
            }

            order = ord;

            // With cityId 0 the driver picks a time in ChoiceTimeActivity and the result arrives
            // in onActivityResult; otherwise the dialog's buttons are handled by this class's
            // onClick.
            if (app.currentTaxiService.cityId == 0) {
                Intent intent = new Intent(this, ChoiceTimeActivity.class);
                intent.putExtra("ordStr", ordStr);
                startActivityForResult(intent, 1);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(ordStr)
                        .setCancelable(false)
                        .setPositiveButton("Да", this)
                        .setNegativeButton("Нет", this)
                        .show();
            }
        }
    }

    /**
     * Reposts itself after every run, so exactly one poll stays queued until onPause removes it or
     * finish is called.
     */
    private Runnable UpdateData = new Runnable() {
        @Override
        public void run() {
            // Если пользователь зарегистрирован на стоянке, заказов нет и заказ не запрашивается,
            // через несколько тактов возвратиться на предыдущий экран
            if (state.registeredParking != null &&
                    state.activeOrders.size() == 0 &&
                    !requestingOrder) {
                ++noOrdersTickCount;
                // Counts 1, 2 and 3 repost the poll; the fourth consecutive empty poll finishes
                // the activity.
                if (noOrdersTickCount > 3) {
                    finish();
                } else {
                    handler.postDelayed(UpdateData, ORDERS_UPDATE_TIMEOUT);
                }
            } else {
                // Any poll that shows orders, no registered parking, or a pending request restarts
                // the count and refreshes the list.
                noOrdersTickCount = 0;

                updateUI();

                handler.postDelayed(UpdateData, ORDERS_UPDATE_TIMEOUT);
            }
        }
    };

    /**
     * Runs on an error-free apply reply; if state.currentOrder was already cleared, for example by
     * a 7001 refusal message, only an error message is shown.
     */
    private void confirmSuccess() {
        if (state.currentOrder != null) {
            state.currentOrder.orderStatus = OrderStatus.ORDER_APPROVED;
            // The order taken is no longer an offer: onDestroy must not refuse it.
            state.activeOrders.getList().remove(state.activeOrders.get(state.currentOrder.id));
            Intent intent = new Intent(this, OrderActivity.class);
            // Finishing triggers onDestroy, which then cancels the remaining non-VIP offers.
            startActivity(intent);
            this.finish();
        } else {
            showMessage("Произошла ошибка");
        }
    }

    /**
     * Rolls back a pending take: it returns the tapped order to ORDER_RECEIVED so it can be tapped
     * again and lets UpdateData close an empty screen once more.
     */
    private void confirmError() {
        this.state.currentOrder = null;
        order.orderStatus = OrderStatus.ORDER_RECEIVED;
        requestingOrder = false;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The order is marked pending before sending, so onItemClick ignores further taps
                // on it while the reply is awaited.
                this.order.orderStatus = OrderStatus.ORDER_PENDING;
                this.state.currentOrder = order;

                // Passes the fixed value 900 in the same argument position that onActivityResult
                // fills with the chosen time.
                ClientOfferApplyPacket packet = new ClientOfferApplyPacket(this.state.currentOrder.id, 900);

                // Set before sending so that a poll running during the wait cannot finish the
                // activity.
                requestingOrder = true;
                startRequest("Ожидание подтверждения", "Не удалось получить заказ");
                service.sendPacket(packet, new StateService.PacketResultListener() {
                    @Override
                    public void onResult(ServerBean response) {
                        ServerOfferApplyBean bean = (ServerOfferApplyBean)response;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {

            // The choice arrives as a string extra; a null intent or a value of 0 sends nothing
            // and leaves the order in ORDER_RECEIVED. requestCode and resultCode are not checked.
            int meetTime = Integer.parseInt(data.getStringExtra("meetTime"));
            if (meetTime != 0) {
                // Same steps as the dialog's positive button, with the chosen time in place of
                // 900.
                this.order.orderStatus = OrderStatus.ORDER_PENDING;
                this.state.currentOrder = order;

                ClientOfferApplyPacket packet = new ClientOfferApplyPacket(this.state.currentOrder.id, meetTime);

                requestingOrder = true;
                startRequest("Ожидание подтверждения", "Не удалось получить заказ");
                service.sendPacket(packet, new StateService.PacketResultListener() {
                    @Override
                    public void onResult(ServerBean response) {
                        ServerOfferApplyBean bean = (ServerOfferApplyBean)response;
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

    @Override
    public ClientMode getMode() {
        return ClientMode.PARKING;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        refuseOrders();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while VIP orders remain: refuseOrders returns true and the screen
        // stays open.
        if (!refuseOrders()) {
            super.onBackPressed();
        }
    }

    /**
     * Sends a cancel packet for each non-VIP active order and ignores the replies. It then keeps
     * only VIP orders in state, stops the melody and reports whether any VIP order was seen. With
     * a null list nothing is sent and the result is false.
     */
    private boolean refuseOrders() {
        boolean hasVip = false;

        if (state.activeOrders != null) {
            for (Order ord : state.activeOrders.getList()) {
                if (!ord.isVip()) {
                    service.sendPacket(new ClientOfferCancelPacket(ord.id), new StateService.PacketResultListener() {
                        @Override
                        public void onResult(ServerBean response) {
                        }
                    });
                } else {
                    hasVip = true;
                }
            }
            state.activeOrders.clearExceptVip();
        }

        this.app.stopMelody();

        return hasVip;
    }

    @Override
    public void onActiveOrdersChanged() {
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 links this entry to the matching case in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(10, 10, 10, "Отменить регистрацию")
                        .setIcon(R.drawable.ic_action_unregister),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                // The unregister packet is sent only after the driver confirms in the yes/no
                // dialog.
                DialogUtils.YesNoDialog(this, "Вы действительно хотите отменить регистрацию на стоянке?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startRequest("Отмена регистрации на стоянке",
                                    "Не удалось отменить регистрацию на стоянке");
                            service.sendPacket(new ClientParkingUnregisterPacket(), new StateService.PacketResultListener() {
                                @Override
                                public void onResult(ServerBean bean) {
                                    stopRequest();
                                    ServerParkingSmallBean parkingBean = (ServerParkingSmallBean)bean;
                                    if (parkingBean.hasError()) {
                                        showMessage(parkingBean.errorMessage);
                                    } else {
                                        // On success the parking info is refreshed and the
                                        // registered parking is set to -1. onBackPressed then runs
                                        // in both outcomes, so the screen refuses its non-VIP
                                        // offers and closes unless a VIP order remains.
                                        service.parseSmallParkingsInfo(parkingBean.bean.parkings);
                                        service.setRegisteredParking(-1);
                                    }
                                    onBackPressed();
                                }
                            });

                        }
                    }
                });
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
