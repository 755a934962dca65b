/*
 * Shows the known parkings in a filterable grid and lets the driver register at a parking, cancel
 * that registration, or open its orders. onCreate builds the views, picks the column count from
 * app.parkingMode and the screen width, and listens for local "parking_order_id" broadcasts;
 * onServiceConnect attaches the adapter once the app state exists. Context-menu actions send
 * packets through the StateService and write the results into the shared app state, and updateUI
 * then redraws the list and the driver queue. app.parkingRegister decides whether the menu opens
 * on a long press or on a tap.
 */
package com.milavel.driverclient.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.milavel.driverclient.Activities.UtilActivities.ListenerActivity;
import com.milavel.driverclient.Activities.UtilActivities.ModeActivity;
import com.milavel.driverclient.Adapters.ParkingListAdapter;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.Parking;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventDummyBean;
import com.milavel.driverclient.NewApi.Beans.ServerParkingSmallBean;
import com.milavel.driverclient.NewApi.ClientParkingUnregisterPacket;
import com.milavel.driverclient.NewApi.ClientParkingsSmallPacket;
import com.milavel.driverclient.NewApi.ClientRegisterParkingPacket;
import com.milavel.driverclient.NewApi.Model.NewParking;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;

import java.util.ArrayList;

public class ParkingListActivity extends ListenerActivity implements ModeActivity, AdapterView.OnItemClickListener {
    /**
     * Ids of the context-menu items, added in onCreateContextMenu and matched in
     * onContextItemSelected.
     */
    private final int MENU_REGISTER = 1;
    private final int MENU_UNREGISTER = 2;
    private final int MENU_SHOW_ORDERS = 3;
    private TextView header;
    private TextView queue;
    private View queueBlock;
    private GridView parkingGrid;
    private EditText search;
    private App app;
    private ParkingListAdapter adapter;
    /**
     * Gates onCreateContextMenu; onResume sets it from app.parkingRegister, and onItemClick raises
     * it only around a simulated long click.
     */
    private boolean enableMenuCreate = true;

    /**
     * On a register or unregister event, fetches small info for the registered parking, copies the
     * driver and order counts into the parking list and the driver queue into the registered
     * parking, then dispatches a dummy event so event listeners redraw.
     */
    private BroadcastReceiver mParkingOrdersIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");

            if ("register".equals(event) || "unregister".equals(event)) {

                    getStateService().sendPacket(new ClientParkingsSmallPacket(getStateService().getAppState().registeredParkingId), new StateService.PacketResultListener() {
                        @Override
                        public void onResult(ServerBean bean) {
                            ServerParkingSmallBean b = (ServerParkingSmallBean) bean;
                            if (b!=null && b.bean!=null) {
                                if (b.bean.parkings!=null) {
                                    parseSmallParkingsInfo(b.bean.parkings);
                                }
                                if (getStateService().getAppState().registeredParking!=null && b.bean.info!=null && b.bean.info.drivers != null) {
                                    getStateService().getAppState().registeredParking.drivers = b.bean.info.drivers;
                                }
                            }
                            // Runs even when the response carried no data, so listeners still get
                            // a redraw signal.
                            getStateService().onEvent(new ServerEventDummyBean());
                        }
                    });
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_list);

        app = (App) getApplication();
        queueBlock = findViewById(R.id.queue_block);
        queue = (TextView) findViewById(R.id.queue);
        header = (TextView) findViewById(R.id.header);
        parkingGrid = (GridView) findViewById(R.id.parking_grid);


        // The adapter is created in onServiceConnect, so it is attached here only if that has
        // already run; otherwise onServiceConnect attaches it.
        if (parkingGrid != null) {
            if (adapter != null)
                parkingGrid.setAdapter(adapter);
            parkingGrid.setOnItemClickListener(this);
            registerForContextMenu(parkingGrid);
        }

        search = (EditText) findViewById(R.id.search);
        // Enter on key-down hides the soft keyboard and consumes the key; every other key is left
        // to the EditText.
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean processed = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    processed = true;
                }
                return processed;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i2, int i3) {
                // Before the adapter exists the typed text is not lost: updateUI re-applies the
                // current search text once the adapter is there.
                if (adapter != null) {
                    adapter.getFilter().filter(cs);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        float density = getResources().getDisplayMetrics().density;
        int width = getResources().getDimensionPixelSize(R.dimen.list_item_width);
        int metricsWidth = getResources().getDimensionPixelSize(R.dimen.list_width);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Screen width is capped by the max_width dimension, so wide screens do not get more
        // columns than that width allows.
        int screenWidth = Math.min(display.getWidth(), getResources().getDimensionPixelSize(R.dimen.max_width));
        int displayColumn;
        int rotation = getResources().getConfiguration().orientation;
        Boolean horizontal = false;
        // Column count depends on the configured parking display mode
        if (app.parkingMode == 4) {
            // Mode 4 is fixed at two columns, mode 3 at one, mode 5 at three unless in landscape;
            // every other mode fits as many item widths as the screen holds.
            displayColumn = 2;
        } else if (app.parkingMode == 5) {
            displayColumn = 3;
            if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
                // Integer division truncates before Math.floor, e.g. screenWidth 1080 and width
                // 320 give 3 columns.
                displayColumn = (int) Math.floor(screenWidth / width);
                horizontal = false;
            }
        } else if (app.parkingMode == 3) {
            displayColumn = 1;
        } else {
            displayColumn = (int) Math.floor(screenWidth / width);
        }

        parkingGrid.setNumColumns(displayColumn);
        // With a single column there is nothing to space apart horizontally.
        if (displayColumn==1) parkingGrid.setHorizontalSpacing(0);

        // Registered here and removed in onDestroy, so broadcasts are still handled while the
        // activity is paused.
        LocalBroadcastManager.getInstance(ParkingListActivity.this).registerReceiver(mParkingOrdersIdReceiver,
                new IntentFilter("parking_order_id"));

        super.initialize();
    }

    @Override
    protected void onServiceConnect() {
        // Without app state there is no parking list to show, so the activity closes instead.
        if (getAppState() != null) {
            adapter = new ParkingListAdapter(app, getAppState(), this);
            if (parkingGrid != null && adapter != null)
                parkingGrid.setAdapter(adapter);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the value 1 allows the long-press menu; with 2 the menu opens through onItemClick
        // instead.
        if (app.parkingRegister == 1) {
            enableMenuCreate = true;
        } else {
            enableMenuCreate = false;
        }
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mParkingOrdersIdReceiver);
        // The adapter holds its own receiver, which must be released together with the activity's.
        if (adapter != null) adapter.unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Register is offered for any parking other than the registered one, unregister only for
        // the registered one, and orders always; with no app state only the orders item appears.
        if (enableMenuCreate) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Parking parking = (Parking) adapter.getItem(info.position);
            if (getAppState() != null) {
                if (getAppState().registeredParking == null || !getAppState().registeredParking.equals(parking))
                    menu.add(0, MENU_REGISTER, 0, "Зарегистрироваться");
                if (getAppState().registeredParking != null && getAppState().registeredParking.equals(parking))
                    menu.add(0, MENU_UNREGISTER, 0, "Отменить регистрацию");
            }
            menu.add(0, MENU_SHOW_ORDERS, 0, "Просмотр заказов");
        }
    }

    @Override
    public void onNewEvent(ServerEventBean eventBean) {
        super.onNewEvent(eventBean);
        updateUI();
    }

    /**
     * Re-applies the search filter, then shows the queue block only when the driver is registered
     * at a parking that has drivers and the driver appears in its queue; without a registration
     * the header prompt is shown instead.
     */
    private void updateUI() {
        if (adapter != null) {
            adapter.getFilter().filter(search.getText().toString());
            adapter.notifyDataSetChanged();
        }

        if (getAppState() != null && getAppState().registeredParking != null) {
            if (getAppState().registeredParking.driverCount != 0) {
                queueBlock.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);


                // One-based position of this driver in the queue; stays 0 when the driver is not
                // listed.
                int place = 0;

                // Comma-separated queue of driver ids, the current driver in bold
                String queueText = "";
                // E.g. drivers [12, 7, 30] with driverId 7 give "12, <b>7</b>, 30" and place 2.
                for (int i = 0; i < getAppState().registeredParking.drivers.size(); i++) {
                    if (i != 0) queueText += ", ";
                    int driverId = getAppState().registeredParking.drivers.get(i);
                    if (driverId == getAppState().driverId) {
                        place = i + 1;
                        queueText += "<b>" + String.valueOf(driverId) + "</b>";
                    } else queueText += String.valueOf(driverId);
                }



                // The queue is shown only when this driver appears in it.
                if (place > 0) {
                    queueText = "Водители в очереди: " + queueText;
                    queue.setText(Html.fromHtml(queueText));
                } else {
                   queueBlock.setVisibility(View.GONE);
                }
            } else {
                queueBlock.setVisibility(View.GONE);
            }
        } else {
            header.setVisibility(View.VISIBLE);
            queueBlock.setVisibility(View.GONE);
            header.setText("Выберите ближайшую к вам стоянку");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is that of the grid item the context menu was opened on.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Parking parking = (Parking) adapter.getItem(info.position);
        if (item.getItemId() == MENU_REGISTER) {
            // Registration: the request indicator frames the packet; on success the counts are
            // refreshed and the parking set as registered, then its driver queue is fetched and a
            // dummy event passed to onNewEvent redraws the screen.
            startRequest("Регистрация на стоянке", "Не удалось зарегистрироваться на стоянке");
            getStateService().sendPacket(new ClientRegisterParkingPacket(parking.id), new StateService.PacketResultListener() {
                @Override
                public void onResult(ServerBean bean) {
                    stopRequest();
                    ServerParkingSmallBean b = (ServerParkingSmallBean) bean;
                    if (b.hasError()) {
                        showMessage(b.errorMessage);
                    } else {
                        // This is the StateService's parseSmallParkingsInfo, not the method of
                        // this activity.
                        getStateService().parseSmallParkingsInfo(b.bean.parkings);
                        getStateService().setRegisteredParking(parking.id);
                        if (getAppState().registeredParking!=null) {
                            getStateService().sendPacket(new ClientParkingsSmallPacket(getAppState().registeredParking.id), new StateService.PacketResultListener() {
                                @Override
                                public void onResult(ServerBean bean) {
                                    ServerParkingSmallBean b = (ServerParkingSmallBean) bean;

                                    if (getAppState().registeredParking!=null && b.bean!=null && b.bean.info!=null && b.bean.info.drivers != null) {
                                        getAppState().registeredParking.drivers = b.bean.info.drivers;
                                    }
                                    onNewEvent(new ServerEventDummyBean());
                                }
                            });
                        }
                    }
                    // Runs for both error and success so the screen matches the state after the
                    // reply.
                    updateUI();
                }
            });
        } else if (item.getItemId() == MENU_UNREGISTER) {
            startRequest("Отмена регистрации на стоянке", "Не удалось отменить регистрацию на стоянке");
            getStateService().sendPacket(new ClientParkingUnregisterPacket(), new StateService.PacketResultListener() {
                @Override
                public void onResult(ServerBean bean) {
                    stopRequest();
                    ServerParkingSmallBean b = (ServerParkingSmallBean) bean;
                    if (b.hasError()) {
                        showMessage(b.errorMessage);
                    } else {
                        getStateService().parseSmallParkingsInfo(b.bean.parkings);
                        // -1 is passed where registration passes the parking id.
                        getStateService().setRegisteredParking(-1);
                    }
                    updateUI();
                }
            });
        } else if (item.getItemId() == MENU_SHOW_ORDERS) {
            // ParkingOrdersActivity takes the parking from currentParking in the shared app state
            // rather than from the intent.
            getAppState().currentParking = parking;
            Intent intent = new Intent(this, ParkingOrdersActivity.class);
            startActivity(intent);
        }
        // Runs before any reply arrives; the packet callbacks redraw again when they complete.
        updateUI();
        return true;
    }

    @Override
    public ClientMode getMode() {
        return ClientMode.PARKING;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // In tap mode the flag is raised only for the simulated long click, so a real long press
        // still finds it off after onResume.
        if (app.parkingRegister == 2) {
            enableMenuCreate = true;
            view.performLongClick();
            enableMenuCreate = false;
        }
    }

    /**
     * Copies driver and order counts from each received parking onto every list entry with the
     * same id; received ids missing from the list are ignored.
     */
    public void parseSmallParkingsInfo(ArrayList<NewParking> parkings) {
        for (NewParking p : parkings) {
            for (Parking w : getStateService().getAppState().parkingList) {
                if (w.id == p.id) {
                    w.driverCount = p.drivers;
                    w.orderCount = p.orders;
                }
            }
        }
    }
}
