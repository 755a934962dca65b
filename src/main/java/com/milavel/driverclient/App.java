/*
 * Holds the app-wide driver session state and the user settings, which are loaded from and saved
 * to SharedPreferences. It starts and binds StateService and keeps track of activities in two
 * lists. Server events posted to its handler are forwarded to the currently enabled activities.
 * Local broadcasts trigger vibration, sounds, messages and the opening of order screens. A
 * repeating task checks for VIP orders every 25 seconds. In onCreate, preferences must be loaded
 * before the three melody setters run, because those setters read the loaded mode and location
 * fields and call savePreferences, which needs prefs.
 */
package com.milavel.driverclient;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milavel.driverclient.Activities.AutoOrdersActivity;
import com.milavel.driverclient.Activities.ParkingActiveOrdersActivity;
import com.milavel.driverclient.Activities.UtilActivities.ActiveOrdersActivity;
import com.milavel.driverclient.Activities.UtilActivities.ActiveOrdersListener;
import com.milavel.driverclient.Activities.UtilActivities.BasicActivity;
import com.milavel.driverclient.Activities.UtilActivities.ModeActivity;
import com.milavel.driverclient.Activities.UtilActivities.OrderActivity;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.Model.CarParameters;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.Model.TaxiService;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.Model.NewDriver;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Utils.Constants;
import com.milavel.driverclient.Utils.SocketWorkerHandler;
import com.milavel.driverclient.Utils.VoiceManager2;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class App extends Application {

    /**
     * Values for excludedActivityType in showMessage: MODE skips ModeActivity instances, ORDER
     * skips OrderActivity instances, and NONE or any other value accepts every activity.
     */
    public static final int ACTIVITY_TYPE_NONE = 0;
    public static final int ACTIVITY_TYPE_MODE = 1;
    public static final int ACTIVITY_TYPE_ORDER = 2;

    public static int PROTOCOL_VERSION = 1;

    // time to vibrate on receive
    private static final int VIBRATION_TIME = 500;

    /**
     * Starts as a fixed default; onCreate replaces it with the installed package's versionCode and
     * keeps the default if that lookup fails.
     */
    public static int version = 522;
    public static String imei = "";
    /**
     * Prefixed to every line written by log().
     */
    public static String appVersion = "0";

    /**
     * Loaded from the assets in onCreate, so they are null until then.
     */
    public static Typeface REGULAR;
    public static Typeface LIGHT;

    // data
    public NewDriver currentDriver;
    public CarParameters carParameters;
    public List<TaxiService> freightServices;
    public List<TaxiService> taxiServices;
    public TaxiService currentTaxiService;
    public Integer balance;
    public Integer time;

    /**
     * Returns false until the service connection has set mService; after that it delegates to the
     * service.
     */
    public Boolean canTrustGPS() {
        return (mService != null) && mService.canTrustGPS();
    }

    public Boolean isNetworkActive() {
        return (mService != null) && mService.isNetworkActive();
    }

    // state service
    private boolean mBound;
    /**
     * Set only in onServiceConnected, so getStateService returns null until binding completes.
     */
    private StateService mService;

    public Boolean invokeEnabled;
    public Boolean autoBackToWork;
    public Boolean voiceEnabled;
    public Boolean vibrationEnabled;
    public Boolean keepScreenOn;
    public int screenOrientation = 1;

    public Boolean parkingSearch;
    public int parkingRegister = 1;
    /**
     * loadPreferences coerces this to 3, 4 or 5.
     */
    public int parkingMode;

    public int colorActiveParking;
    public int colorCurrentParking;

    /**
     * A value of 2 makes getCurrentServices return freightServices; any other value returns
     * taxiServices.
     */
    public int currentServiceType;

    public int orderFontSize;
    public int parkingIndication;

    public int melodyInvokeMode;
    public String melodyInvokeLocation;

    public int melodyMode;
    public String melodyLocation;
    public int melodyEventMode;
    public String melodyEventLocation;

    /**
     * loadPreferences coerces this to 1, 2 or 3.
     */
    public int uiMode;

    // local stuff
    private SharedPreferences prefs;
    /**
     * Created in onCreate; it runs onNewEvent for messages with what == 1, runs the VIP check loop
     * and runs the delayed melody stops.
     */
    private Handler handler;

    /**
     * activities holds every registered activity, and currentActivities holds those enabled. The
     * two lists change independently: unregisterActivity touches only the first list, and
     * disableActivity touches only the second.
     */
    private ArrayList<Activity> activities;
    private ArrayList<Activity> currentActivities;

    /**
     * Replaced by setMelody, setInvoke and setMelodyEvent respectively, and each may be null if
     * creation failed.
     */
    private MediaPlayer melody;
    private MediaPlayer melodyInvoke;
    private MediaPlayer melodyEvent;

    /**
     * Scans the service's active orders for a VIP order. If it finds one and no
     * ActiveOrdersActivity is registered, it sounds the order alert and opens the list screen for
     * the current mode. It reschedules itself every time, even while the service is unbound.
     */
    private Runnable CheckVipOrders = new Runnable() {
        @Override
        public void run() {
            boolean hasVip = false;

            // Each link in the chain is null-checked because the service may not be bound yet and
            // the app state may not be filled yet.
            if (getStateService() != null && getStateService().getAppState() != null && getStateService().getAppState().activeOrders != null) {
                for (Order ord : getStateService().getAppState().activeOrders.getList()) {
                    if (ord.isVip()) {
                        hasVip = true;
                    }
                }

                // The check looks at all registered activities, not only the current ones, so any
                // registered ActiveOrdersActivity prevents the screen from being opened again.
                if (hasVip && getActiveOrdersActivities(activities).size() == 0) {
                    notifyReceiveOrder();

                    // In ClientMode.AUTO the auto orders screen opens; every other mode opens the
                    // parking orders screen.
                    if (mService.getAppState().currentMode.equals(ClientMode.AUTO)) {
                        Intent openIntent = new Intent(App.this, AutoOrdersActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the Application context rather than from an Activity.
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(openIntent);
                    } else {
                        Intent openIntent = new Intent(App.this, ParkingActiveOrdersActivity.class);
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(openIntent);
                    }
                }
            }

            // 25 * 1000 = 25000 ms between checks, for as long as the process lives.
            handler.postDelayed(this, 25 * 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs on the main thread, so this Handler is bound to the main looper.
        VoiceManager2.getInstance().init(new Handler());

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        REGULAR = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        LIGHT = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        // Must precede the melody setters: they read the loaded mode and location fields and save
        // through prefs, which is assigned here.
        loadPreferences();

        // The service is started explicitly and then bound with flags 0, which does not create it.
        // The explicit start keeps the service running independently of the binding.
        Intent intent = new Intent(this, StateService.class);
        startService(intent);

        Intent bindIntent = new Intent(this, StateService.class);
        getApplicationContext().bindService(bindIntent, mConnection, 0);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        onNewEvent((ServerEventBean) msg.obj);
                        break;
                }
            }
        };

        // Created here, so the register, enable and showMessage methods must not be called before
        // onCreate.
        activities = new ArrayList<>();
        currentActivities = new ArrayList<>();

        setMelody(melodyMode, melodyLocation);
        setMelodyEvent(melodyEventMode, melodyEventLocation);
        setInvoke(melodyInvokeMode, melodyInvokeLocation);

        // Each action string must match the string used by whatever sends the broadcast; the
        // receivers fire on the main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOrderEventReceiver, new IntentFilter("active_orders_received"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("show_message_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mOrderCancelledReceiver, new IntentFilter("order_cancelled"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mCurrentOrderReceiver, new IntentFilter("current_order_received_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mParkingOrdersIdReceiver, new IntentFilter("parking_order_id"));

        // The first VIP check runs 10 seconds after start and then repeats every 25 seconds.
        handler.postDelayed(CheckVipOrders, 10 * 1000);
    }

    /**
     * On connection the service gets a reference back to this App through setApp.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            StateService.LocalBinder binder = (StateService.LocalBinder) service;
            mService = binder.getService();
            mService.setApp(App.this);
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    public StateService getStateService() {
        return mService;
    }

    /**
     * Reads the private "preferences" file, mode 0, and falls back to defaults for missing keys.
     * Out-of-range values are coerced: a stored parking_mode of 7 becomes 5, and a ui_mode of 0
     * becomes 3.
     */
    public void loadPreferences() {
        prefs = getSharedPreferences("preferences", 0);
        keepScreenOn = prefs.getBoolean("keep_screen_on", false);
        parkingSearch = prefs.getBoolean("parking_search", true);
        screenOrientation = prefs.getInt("orientation", 1);
        parkingRegister = prefs.getInt("parking_register", 1);

        parkingMode = prefs.getInt("parking_mode", 5);
        melodyMode = prefs.getInt("melody_mode", 1);
        melodyLocation = prefs.getString("melody_location", "");
        melodyEventMode = prefs.getInt("melody_event_mode", 1);
        melodyEventLocation = prefs.getString("melody_event_location", "");
        melodyInvokeMode = prefs.getInt("melody_invoke_mode", 1);
        melodyInvokeLocation = prefs.getString("melody_invoke_location", "");
        uiMode = prefs.getInt("ui_mode", 3);
        orderFontSize = prefs.getInt("order_font_size", 1);
        parkingIndication = prefs.getInt("parking_indication", 1);

        colorActiveParking = prefs.getInt("color_active_parking", -1);
        colorCurrentParking = prefs.getInt("color_current_parking", -1);

        autoBackToWork = prefs.getBoolean("auto_back_to_work", Constants.DEFAULT_AUTO_BACK_TO_WORK);

        voiceEnabled = prefs.getBoolean("micro_enabled", true);
        voiceEnabled = true;
        vibrationEnabled = prefs.getBoolean("vibration_enabled", true);
        invokeEnabled = prefs.getBoolean("invoke_enabled", false);

        if (parkingMode != 4
                && parkingMode != 5
                && parkingMode != 3) {
            parkingMode = 5;
        }

        if (uiMode != 1
                && uiMode != 2
                && uiMode != 3) {
            uiMode = 3;
        }

        // This local shadows the field and is copied into it at the end.
        CarParameters carParameters;
        Gson gson = new Gson();
        String carStr = prefs.getString("car", "");
        // An empty or missing "car" entry gives a fresh CarParameters; otherwise the stored JSON
        // is parsed with Gson.
        if (carStr.equals(""))
            carParameters = new CarParameters();
        else
            carParameters = gson.fromJson(carStr, CarParameters.class);

        this.carParameters = carParameters;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Writes back the keys that loadPreferences reads, plus the service lists and the selected
     * service. The Boolean fields are unboxed, so they must be non-null, which loadPreferences
     * ensures.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();

        editor.putBoolean("keep_screen_on", this.keepScreenOn);
        editor.putBoolean("parking_search", this.parkingSearch);
        editor.putInt("orientation", screenOrientation);
        editor.putInt("parking_register", parkingRegister);

        editor.putInt("parking_mode", parkingMode);
        editor.putInt("melody_mode", melodyMode);
        editor.putString("melody_location", melodyLocation);
        editor.putInt("melody_event_mode", melodyEventMode);
        editor.putString("melody_event_location", melodyEventLocation);
        editor.putInt("melody_invoke_mode", melodyInvokeMode);
        editor.putString("melody_invoke_location", melodyInvokeLocation);
        editor.putInt("ui_mode", uiMode);
        editor.putInt("order_font_size", orderFontSize);
        editor.putInt("parking_indication", parkingIndication);

        editor.putInt("color_active_parking", colorActiveParking);
        editor.putInt("color_current_parking", colorCurrentParking);

        editor.putBoolean("auto_back_to_work", autoBackToWork);

        editor.putBoolean("micro_enabled", voiceEnabled);
        editor.putBoolean("vibration_enabled", vibrationEnabled);
        editor.putBoolean("invoke_enabled", invokeEnabled);

        String carJson = gson.toJson(carParameters);
        editor.putString("car", carJson);

        // The TypeToken keeps the generic element type, so Gson serializes the lists as
        // ArrayList<TaxiService>.
        Type taxiArray = new TypeToken<ArrayList<TaxiService>>() {
        }.getType();

        if (taxiServices != null) {
            String taxiServicesJson = gson.toJson(taxiServices, taxiArray);
            editor.putString("taxi_services", taxiServicesJson);
        }

        if (freightServices != null) {
            String freightServicesJson = gson.toJson(freightServices, taxiArray);
            editor.putString("freight_services", freightServicesJson);
        }

        // Written only when a service is selected; otherwise the previously stored type and id
        // stay as they were.
        if (currentTaxiService != null) {
            editor.putInt("current_taxi_service_type", currentServiceType);
            editor.putInt("current_taxi_service", currentTaxiService.id);
        }

        // commit writes synchronously; its success result is not checked.
        editor.commit();
    }

    /**
     * With currentServiceType 2 the freight list is returned; with 0 or 1 the taxi list is
     * returned. The result may be null if that list was never set.
     */
    public List<TaxiService> getCurrentServices() {
        return currentServiceType == 2 ? freightServices : taxiServices;
    }

    public List<TaxiService> getTaxiServices() {
        return taxiServices;
    }

    public void setTaxiServices(List<TaxiService> taxiServices) {
        this.taxiServices = taxiServices;
    }

    public List<TaxiService> getFreightServices() {
        return freightServices;
    }

    public void setFreightServices(List<TaxiService> freightServices) {
        this.freightServices = freightServices;
    }

    public void clearActivities() {
        activities.clear();
        currentActivities.clear();
    }

    /**
     * Adds the activity only to the full list and skips duplicates.
     */
    public void registerActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Puts the activity into both lists, skipping any list that already contains it.
     */
    public void enableActivity(Activity activity) {
        // register new Activity
        if (!activities.contains(activity)) {
            activities.add(activity);
        }

        // add Activity to current
        if (!currentActivities.contains(activity)) {
            currentActivities.add(activity);
        }
    }

    /**
     * Removes the activity from the current list only; it stays registered.
     */
    public void disableActivity(Activity activity) {
        currentActivities.remove(activity);
    }

    /**
     * Reached through handler message 1. It forwards the event, in list order, to each current
     * activity that implements SocketWorkerHandler.
     */
    public void onNewEvent(ServerEventBean eventBean) {
        for (SocketWorkerHandler receiver : getSocketWorkerHandlers(currentActivities)) {
            receiver.onNewEvent(eventBean);
        }
    }

    /**
     * Vibrates, if that is enabled, and then plays the main order melody.
     */
    public void notifyReceiveOrder() {
        vibration();
        playMelody();
    }

    public void norifiInvokeOrder() {
        playInvokeMelody();
    }

    /**
     * Both this and notifyRefreshOrder play the same event player.
     */
    public void notifyReceiveEvent() {
        playMelodyImpl(melodyEvent);
    }

    public void notifyRefreshOrder() {
        playMelodyImpl(melodyEvent);
    }

    /**
     * Passing 1 keeps the message off any ModeActivity. The default notification ringtone is
     * null-checked because getRingtone can return null.
     */
    private void notifyPauseEnd() {
        showMessage("Перерыв кончился", 1);

        vibration();
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if (r != null) {
            r.play();
        }
    }

    /**
     * Passing 2 keeps the message off any OrderActivity, which is the screen being closed for the
     * cancelled order.
     */
    private void notifyOrderCancel() {
        showMessage("Ваш заказ отменен", 2);

        vibration();
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if (r != null) {
            r.play();
        }
    }

    /**
     * Vibrates for VIBRATION_TIME, which is 500 ms, only when vibration is enabled.
     */
    private void vibration() {
        if (vibrationEnabled) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VIBRATION_TIME);
        }
    }

    /**
     * Always alerts on "active_orders_received", and opens an orders list screen only when no
     * ActiveOrdersActivity is registered.
     */
    private BroadcastReceiver mOrderEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyReceiveOrder();

            if (getActiveOrdersActivities(activities).size() == 0) {
                if (mService.getAppState().currentMode.equals(ClientMode.AUTO)) {
                    Intent openIntent = new Intent(App.this, AutoOrdersActivity.class);
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openIntent);
                } else {
                    Intent openIntent = new Intent(App.this, ParkingActiveOrdersActivity.class);
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openIntent);
                }
            }
        }
    };

    /**
     * Missing extras default to 0, which is no exclusion, and false. A refresh plays the event
     * sound before the message is shown.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("show_message_text");
            int activityType = intent.getIntExtra("show_message_activity_type", 0);
            boolean orderRefresh = intent.getBooleanExtra("order_refresh_type", false);

            if (orderRefresh) {
                notifyRefreshOrder();
            }

            showMessage(message, activityType);
        }
    };

    /**
     * Finishes every registered OrderActivity of the UtilActivities type and then shows the
     * cancellation message with its sound.
     */
    private BroadcastReceiver mOrderCancelledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (Activity act : activities) {
                if (act instanceof OrderActivity) {
                    act.finish();
                }
            }

            notifyOrderCancel();
        }
    };

    private BroadcastReceiver mCurrentOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Needs at least one current activity and none that is an OrderActivity from
            // UtilActivities. The screen started is
            // com.milavel.driverclient.Activities.OrderActivity, a different class.
            if (currentActivities.size() > 0 && getOrderActivities(currentActivities).size() == 0) {
                notifyReceiveOrder();

                Intent openIntent = new Intent(App.this, com.milavel.driverclient.Activities.OrderActivity.class);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openIntent);
            }
        }
    };

    /**
     * Plays the invoke melody only for the "register" event when invoke is enabled.
     * Short-circuiting means currentTaxiService is read only after the first two conditions pass.
     */
    private BroadcastReceiver mParkingOrdersIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");

            if ("register".equals(event) && invokeEnabled && currentTaxiService.isFlashAvailable) {
                norifiInvokeOrder();
            }
        }
    };

    /**
     * Like the helpers below, returns a new list of the matching activities in their original
     * order, or an empty list if none match.
     */
    private ArrayList<SocketWorkerHandler> getSocketWorkerHandlers(ArrayList<Activity> activities) {
        ArrayList<SocketWorkerHandler> arr = new ArrayList<>();
        for (Activity activity : activities) {
            if (activity instanceof SocketWorkerHandler)
                arr.add((SocketWorkerHandler) activity);
        }
        return arr;
    }

    private ArrayList<ActiveOrdersListener> getActiveOrdersListeners(ArrayList<BasicActivity> activities) {
        ArrayList<ActiveOrdersListener> arr = new ArrayList<>();
        for (BasicActivity activity : activities) {
            if (activity instanceof ActiveOrdersListener)
                arr.add((ActiveOrdersListener) activity);
        }
        return arr;
    }

    private ArrayList<ActiveOrdersActivity> getActiveOrdersActivities(ArrayList<Activity> activities) {
        ArrayList<ActiveOrdersActivity> arr = new ArrayList<>();
        for (Activity activity : activities) {
            if (activity instanceof ActiveOrdersActivity)
                arr.add((ActiveOrdersActivity) activity);
        }
        return arr;
    }

    private ArrayList<OrderActivity> getOrderActivities(ArrayList<Activity> activities) {
        ArrayList<OrderActivity> arr = new ArrayList<>();
        for (Activity activity : activities) {
            if (activity instanceof OrderActivity)
                arr.add((OrderActivity) activity);
        }
        return arr;
    }

    /**
     * Keeps only ModeActivity instances whose getMode equals the given mode.
     */
    private ArrayList<ModeActivity> getModeActivities(ArrayList<BasicActivity> activities, ClientMode mode) {
        ArrayList<ModeActivity> arr = new ArrayList<>();
        for (BasicActivity activity : activities) {
            if (activity instanceof ModeActivity && mode.equals(((ModeActivity) activity).getMode()))
                arr.add((ModeActivity) activity);
        }
        return arr;
    }

    /**
     * Tracked separately from both activity lists and changed only through setCurrentActivity.
     */
    private BasicActivity currentActivity;

    public Boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    /**
     * Saves the choice right away and then passes it to the state service.
     */
    public void setVoiceEnabled(Boolean val) {
        voiceEnabled = val;

        savePreferences();

        getStateService().setVoiceState(val);
    }

    public void showMessage(String text) {
        showMessage(text, 0);
    }

    /**
     * Walks all registered activities and keeps the last one that is not excluded. For example,
     * with [ModeActivity A, OrderActivity B], type 2 picks A, type 1 picks B, and type 0 picks B.
     * The message is shown only if the chosen activity is a BasicActivity.
     */
    public void showMessage(String text, int excludedActivityType) {
        Activity activity = null;

        for (Activity act : activities) {
            if (excludedActivityType == ACTIVITY_TYPE_MODE) {
                if (!(act instanceof ModeActivity)) {
                    activity = act;
                }
            } else if (excludedActivityType == ACTIVITY_TYPE_ORDER) {
                if (!(act instanceof OrderActivity)) {
                    activity = act;
                }
            } else {
                activity = act;
            }
        }
        if (activity != null && activity instanceof BasicActivity) {
            ((BasicActivity) activity).showMessage(activity, text);
        }
    }

    /**
     * Writes to logcat under the tag DEBUG_TAG.
     */
    public static void log(String text) {
        Log.d("DEBUG_TAG", "ver(" + appVersion + ") " + text);
    }

    /**
     * Saves the settings, drops the binding and stops the service; the VIP check loop keeps being
     * posted.
     */
    public void stopApplication() {
        savePreferences();

        getApplicationContext().unbindService(mConnection);
        Intent bindIntent = new Intent(this, StateService.class);
        stopService(bindIntent);
    }

    /**
     * Mode 2 falls back to mode 1, the bundled melody, when the file is missing, but the given
     * location is still stored. Failures in create or prepare are swallowed, which leaves the
     * previous player or null. Any mode other than 1 or 2 leaves the player unchanged.
     */
    public void setMelody(int mode, String fileLocation) {
        if (mode == 2 && !new File(fileLocation).exists())
            mode = 1;

        this.melodyMode = mode;
        this.melodyLocation = fileLocation;

        try {
            if (melodyMode == 1)
                melody = MediaPlayer.create(this, R.raw.melody);
            else if (melodyMode == 2) {
                melody = MediaPlayer.create(this, Uri.parse(melodyLocation));
            }

        } catch (Exception e) {
        }

        try {
            melody.prepare();
        } catch (Exception e) { }

        savePreferences();
    }

    /**
     * Mode 1 here uses the system default notification sound instead of a bundled resource.
     */
    public void setMelodyEvent(int mode, String fileLocation) {
        if (mode == 2 && !new File(fileLocation).exists())
            mode = 1;

        this.melodyEventMode = mode;
        this.melodyEventLocation = fileLocation;

        try {
            if (melodyEventMode == 1) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                melodyEvent = MediaPlayer.create(this, notification);
            } else if (melodyEventMode == 2)
                melodyEvent = MediaPlayer.create(this, Uri.parse(melodyEventLocation));

        } catch (Exception e) {
        }

        try {
            melodyEvent.prepare();
        } catch (Exception e) {
        }

        savePreferences();
    }

    /**
     * Mode 1 uses the bundled invoke sound, and each branch writes a debug log line.
     */
    public void setInvoke(int mode, String fileLocation) {
        if (mode == 2 && !new File(fileLocation).exists())
            mode = 1;

        this.melodyInvokeMode = mode;
        this.melodyInvokeLocation = fileLocation;

        try {
            if (melodyInvokeMode == 1) {
                melodyInvoke = MediaPlayer.create(this, R.raw.invoke);
                log("set default");
            } else if (melodyInvokeMode == 2) {
                melodyInvoke = MediaPlayer.create(this, Uri.parse(melodyInvokeLocation));
                log("set custom");
            }
        } catch (Exception e) {
        }

        try {
            melodyInvoke.prepare();
        } catch (Exception e) {
        }

        savePreferences();
    }

    private void playMelody() {
        playMelodyImpl(melody);
    }

    private void playInvokeMelody() {
        playMelodyImpl(melodyInvoke);
    }

    /**
     * Starts the player unless it is already playing. Every call also posts a stop 10000 ms later,
     * so repeated calls queue several stops and the earliest one cuts playback.
     */
    private void playMelodyImpl(final MediaPlayer melody) {
        if (melody != null) {
            try {
                if (!melody.isPlaying()) {
                    melody.start();
                }

                // stop playback after 10 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (melody != null) {
                            try {
                                stopMelodyImpl(melody);
                            } catch (Exception e) {

                            }
                        }
                    }
                }, 10000L);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

        }
    }

    public void stopMelody() {
        stopMelodyImpl(melody);
    }

    /**
     * Stops only a playing player, rewinding it to 0 so the next start plays from the beginning.
     */
    private void stopMelodyImpl(MediaPlayer melody) {
        try {
            if (melody != null && melody.isPlaying()) {
                melody.pause();
                melody.seekTo(0);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Not saved here; it is persisted only when savePreferences runs later.
     */
    public void setUiMode(int uiMode) {
        this.uiMode = uiMode;
    }

    public void setCurrentActivity(BasicActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public BasicActivity getCurrentActivity() {
        return currentActivity;
    }
}
