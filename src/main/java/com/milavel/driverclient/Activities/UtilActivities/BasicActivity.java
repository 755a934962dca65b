/*
 * Base activity for most screens. onCreate picks a theme from app.uiMode, loads the four status
 * icons from that theme, binds to StateService, creates the request-timeout handler, registers a
 * global mode-change receiver and registers the activity with App; onDestroy undoes each of these.
 * onResume and onPause add and remove four local broadcast receivers, mark the current activity
 * and reapply window settings. startRequest shows a progress dialog and posts a delayed timeout
 * message, and stopRequest cancels both. The options menu shows network and GPS icons that the
 * local receivers refresh, and the state getters fall back from cached values to the service held
 * by App.
 */
package com.milavel.driverclient.Activities.UtilActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.milavel.driverclient.Activities.MenuActivity;
import com.milavel.driverclient.Activities.OrderActivity;
import com.milavel.driverclient.Activities.SettingsActivity;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.App;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Services.Util.AppState;
import com.milavel.driverclient.Services.Util.GpsState;
import com.milavel.driverclient.Utils.DialogUtils;

import java.util.List;

public class BasicActivity extends ActionBarActivity implements View.OnClickListener {
    public static final int ACTION_LOCATION_SOURCE_SETTINGS_RESULT = 99;

    /**
     * The what-code of the delayed message that startRequest posts; the handler acts only on this
     * code and stopRequest removes every pending message that carries it.
     */
    public static final int TRIGGER_REQUEST_TIMEOUT = 7001;

    /**
     * Resolved once in onCreate from the theme chosen there, so the options-menu icons match light
     * or dark mode.
     */
    private Drawable icGpsOn, icGpsOff, icNetworkOn, icNetworkOff;

    protected App app;

    /**
     * Null until the asynchronous bind completes and again after a disconnect, which is why the
     * getters below fall back to app.getStateService().
     */
    protected StateService service;

    private View back;
    private View settings;
    /**
     * Both are cached when the service connects and are kept after a disconnect.
     */
    private GpsState gpsState;
    private AppState state;

    /**
     * Created in onCreate, so startRequest and stopRequest work only after onCreate has run.
     */
    protected Handler handler;
    /**
     * True from onResume to onPause, so replies that come later know whether the screen shows.
     */
    protected boolean resumed;
    private BroadcastReceiver broadcastReceiver;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (App) getApplication();
        // Runs before subclass code inflates a layout, so the theme applies to it; a uiMode other
        // than 1, 2 or 3 leaves the theme unchanged.
        if (app.uiMode == 3) {
            super.setTheme(R.style.AppTheme);
        } else if (app.uiMode == 1) {
            super.setTheme(R.style.AppThemeLight);
        } else if (app.uiMode == 2) {
            super.setTheme(R.style.AppThemeDark);
        }

        // Resolved against the theme just set; the indexes 0 to 3 read below follow this array
        // order.
        TypedArray ta = obtainStyledAttributes(new int[] {
                R.attr.n2_ic_action_gps_on,
                R.attr.n2_ic_action_gps_off,
                R.attr.n2_ic_action_network_on,
                R.attr.n2_ic_action_network_off
        });

        icGpsOn = ta.getDrawable(0);
        icGpsOff = ta.getDrawable(1);
        icNetworkOn = ta.getDrawable(2);
        icNetworkOff = ta.getDrawable(3);

        ta.recycle();

        Intent intent = new Intent(this, StateService.class);
        // The bind is asynchronous: service stays null until mConnection.onServiceConnected runs.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On timeout the dialog closes; a null errorText means the timeout passes without
                // a message.
                if(msg.what == TRIGGER_REQUEST_TIMEOUT) {
                    hideProgress();
                    if(msg.obj != null) {
                        showMessage((String)msg.obj);
                    }
                }
            }
        };

        //noinspection all
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milavel.driverclient.ACTION_CHANGE_MODE");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A ModeActivity finishes only when the broadcast's mode matches its own; a
                // missing extra yields -1, and any exception while mapping or comparing is
                // swallowed, so the activity stays open.
                if(BasicActivity.this instanceof ModeActivity) {
                    ModeActivity modeActivity = (ModeActivity)BasicActivity.this;
                    try {
                        ClientMode mode = ClientMode.getEnum(intent.getIntExtra("mode", -1));
                        if(modeActivity.getMode().equals(mode)) {
                            finish();
                        }
                    }
                    catch (Exception ex) { }
                }
                else if (resumed) {
                    // Other activities, while they show, re-run onResume to reapply screen flags,
                    // orientation and the current-activity mark.
                    onResume();
                }
            }
        };
        // Registered globally rather than locally so it also fires while the activity is paused;
        // it is removed in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);

        // Paired with app.unregisterActivity in onDestroy.
        app.registerActivity(this);
    }

    @SuppressWarnings("all")
    protected void useKeepScreenOnFlags() {
        // Called from every onResume, so a changed keep-screen-on setting takes effect when the
        // user returns to the screen.
        if(app.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressWarnings("all")
    protected void useScreenOrientation() {
        setRequestedOrientation(app.screenOrientation);
    }

    /**
     * duration is in milliseconds. If stopRequest is not called first, the handler later closes
     * the dialog and shows errorText. A second call does not remove an earlier pending timeout.
     */
    protected void startRequest(String waitingText, final String errorText, int duration) {
        showProgress(waitingText);
        Message msg = handler.obtainMessage(TRIGGER_REQUEST_TIMEOUT, errorText);
        handler.sendMessageDelayed(msg, duration);
    }

    protected void startRequest(String waitingText, String errorText) {
        // The default timeout is 35000 ms, which is 35 seconds.
        startRequest(waitingText, errorText, 35000);
    }

    @SuppressWarnings("all")
    protected void startRequest(String waitingText) {
        // With a null error text, the timeout only closes the dialog.
        startRequest(waitingText, null);
    }

    protected void stopRequest() {
        hideProgress();
        handler.removeMessages(TRIGGER_REQUEST_TIMEOUT);
    }

    public void showMessage(String text) {
        // Shows the message on whichever activity App reports as current (each BasicActivity sets
        // this in onResume), so a timeout that fires after navigating away still appears on the
        // visible screen.
        showMessage(getCurrentApplication().getCurrentActivity(), text);
    }

    public void showMessage(Activity ctx, String text) {
        // Showing a dialog on a finishing activity can fail with a window error, so the dialog is
        // skipped.
        if(!ctx.isFinishing()) {
            DialogUtils.OkDialog(ctx, text);
        }
    }

    protected void showProgress(String text) {
        // Keeps at most one progress dialog: any previous one is closed before a new one opens.
        hideProgress();
        if(!isFinishing()) {
            progressDialog = ProgressDialog.show(this, "", text);
        }
    }

    protected void hideProgress() {
        if(progressDialog != null) {
            // If dismiss throws, progressDialog stays set, so the next hideProgress tries again.
            try {
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Subclasses call this after setContentView; either view may be absent from the layout.
     * onClick here reacts only to R.id.settings.
     */
    protected void initialize() {
            back = findViewById(R.id.back);
            settings = findViewById(R.id.settings);

            if(back != null) back.setOnClickListener(this);
            if(settings != null) settings.setOnClickListener(this);
    }

    @Override
    @SuppressWarnings("all")
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.settings) {
            Intent intent = new Intent(this,SettingsActivity.class);
            // The request code 12345 is matched in onActivityResult.
            startActivityForResult(intent, 12345);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After settings are saved, the activity finishes and starts a new instance of the same
        // class so that onCreate applies the new theme. Extras from the original intent are not
        // carried over.
        if(requestCode == 12345 && resultCode == RESULT_OK) {
            finish();
            startActivity(new Intent(this, getClass()));
        }
    }

    @Override
    @SuppressWarnings("all")
    protected void onResume() {

        super.onResume();
        resumed = true;
        // Done before the local receivers are registered; other screens' showMessage calls target
        // this activity from here on.
        app.setCurrentActivity(this);
        app.enableActivity(this);
        useKeepScreenOnFlags();
        useScreenOrientation();

        //noinspection all
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowReconnect,new IntentFilter("show_reconnect"));
        // These four local receivers live only between onResume and onPause, so status updates
        // reach only the visible screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectSuccess,new IntentFilter("connect_success_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGpsStateChanged,new IntentFilter("gps_state_changed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkStateChanged,new IntentFilter("network_state_changed"));

        MenuActivity.checkGPSState(this);
    }
    @Override
    protected void onPause() {
        // Must mirror the four registrations in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowReconnect);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectSuccess);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGpsStateChanged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkStateChanged);

        super.onPause();
        resumed = false;
        app.disableActivity(this);
    }

    private BroadcastReceiver mShowReconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the default 35 s timeout with no error text, so the dialog closes silently
            // unless stopRequest runs first.
            startRequest("Восстановление соединения");
        }
    };

    private BroadcastReceiver mConnectSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver mGpsStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Invalidating the menu makes onCreateOptionsMenu run again and pick the current icon.
            supportInvalidateOptionsMenu();
        }
    };

    private BroadcastReceiver mNetworkStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Hook for subclasses, called after service, gpsState and state are set; service may still be
     * null here.
     */
    @SuppressWarnings("all")
    protected void onServiceConnect() {

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast holds only for StateService's in-process local binder.
            StateService.LocalBinder b = (StateService.LocalBinder)binder;
            service = b.getService();
            if(service != null) {
                gpsState = service.getGpsState();
                state = service.getAppState();
            }
            onServiceConnect();
        }
        public void onServiceDisconnected(ComponentName className) {
            // The cached gpsState and state are not cleared here.
            service = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The local receivers were already removed in onPause. The global receiver registered in
        // onCreate is removed here, and so are a request's dialog and timeout.
        stopRequest();
        app.unregisterActivity(this);
        unbindService(mConnection);
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     *
     * Переопределяется потомками. Если возможно открыть текущий активный заказ, то вернуть истину
     */
    @SuppressWarnings("all")
    protected Boolean canOpenActiveOrder() {
        // Subclasses return true when they can open the active order.
        return false;
    }

    @SuppressWarnings("all")
    protected void openActiveOrder() {
        Intent intent = new Intent(this, OrderActivity.class);
        startActivity(intent);
    }

    protected void openNavigator() {
        openNavigator(0, 0);
    }

    /**
     * x and y are longitude and latitude times 1e6: for example y = 55750000 and x = 37620000 give
     * lat_to 55.75 and lon_to 37.62. A zero in either coordinate counts as missing.
     */
    protected void openNavigator(long x, long y) {
        Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");

        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
        // The navigator counts as installed only if some activity resolves the route intent.
        if (infos != null && infos.size() != 0) {
            App.log("Открытие навигатора");

            // With no coordinates the user is asked first; "Да" opens the navigator without a
            // route.
            if(x == 0 || y == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Невозможно автоматически построить маршрут, координаты адреса отсутствуют в базе Zebra, хотите указать его вручную?")
                        .setCancelable(false)
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Start Yandex only
                                startActivity(getPackageManager().getLaunchIntentForPackage("ru.yandex.yandexnavi"));
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                intent.putExtra("lat_to", (float)(y / 1E6));
                intent.putExtra("lon_to", (float)(x / 1E6));
                startActivity(intent);
            }
        }
        else {
            // If the navigator is missing, the store app is tried first and the store web page is
            // the fallback.
            try {
                App.log("Открытие страницы загрузки навигатора в google play");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.yandex.yandexnavi")));
            } catch (ActivityNotFoundException e) {
                App.log("Открытие страницы загрузки навигатора в браузере");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ru.yandex.yandexnavi")));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Both icons go in group 1 with ids 1 and 2, after any items that super added, and are
        // always shown in the action bar.
        MenuItem networkItem = menu.add(1, 1, 1, "");
        if (app.isNetworkActive()) {
            networkItem.setIcon(icNetworkOn);
        }
        else {
            networkItem.setIcon(icNetworkOff);
        }
        MenuItemCompat.setShowAsAction(networkItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem gpsItem = menu.add(1, 2, 2, "");
        if (app.canTrustGPS()) {
            gpsItem.setIcon(icGpsOn);
        }
        else {
            gpsItem.setIcon(icGpsOff);
        }
        MenuItemCompat.setShowAsAction(gpsItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    public AppState getAppState() {
        // The fallback order is the cached state, then the bound service, then App's service; the
        // result is null when none is available.
        return state != null ? state : (service != null ? service.getAppState() : (app.getStateService() != null ? app.getStateService().getAppState() : null));
    }


    public StateService getStateService() {
        return service != null ? service : app.getStateService();
    }

    public GpsState getGpsState() {
        // Unlike getAppState, this skips the bound service field and falls back only to App's
        // service.
        if(gpsState != null) {
            return gpsState;
        }
        {
            if(app.getStateService() != null)
            {
                return app.getStateService().getGpsState();
            }
        }
        return null;
    }

    public App getCurrentApplication() {
        // The same object as the app field, cast again on each call.
        return (App)getApplication();
    }
}
