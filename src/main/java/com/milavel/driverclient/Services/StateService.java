/*
 * Runs the driver client's long-lived background work: it keeps the shared AppState, owns the
 * server connection through ServerConnector, and turns location fixes into GpsState and stored
 * points. When ServerConnector reports a connection, onConnect restores the saved state, loads the
 * parking list and starts the periodic tasks. After that, server events arrive through onEvent,
 * which updates mState and sends local or global broadcasts for the screens. mState is assigned
 * only in onConnect, so the state methods below need a connection first. mState is read and
 * written from scheduler threads, connector callbacks and the main-thread handler, with no locking
 * in this class.
 */
package com.milavel.driverclient.Services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.milavel.driverclient.Activities.MenuActivity;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.Api.ClientStatus;
import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.Model.OrderStatus;
import com.milavel.driverclient.Model.Parking;
import com.milavel.driverclient.Model.TaximeterSession;
import com.milavel.driverclient.Model.TaximeterStatus;
import com.milavel.driverclient.NewApi.Beans.ServerAuthBean;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventCloseConnectionBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventDriverRefreshBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventDummyBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventInvokeBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventInvokeInnerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOfferDeleteBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOfferNewBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOrderApplyBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOrderRefreshBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventVoiceStartBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventVoiceStopBean;
import com.milavel.driverclient.NewApi.Beans.ServerParkingBean;
import com.milavel.driverclient.NewApi.Beans.ServerParkingSmallBean;
import com.milavel.driverclient.NewApi.Beans.ServerTimeBean;
import com.milavel.driverclient.NewApi.ClientDriverInfoPacket;
import com.milavel.driverclient.NewApi.ClientGpsPacket;
import com.milavel.driverclient.NewApi.ClientOrderFinishedPacket;
import com.milavel.driverclient.NewApi.ClientPacket;
import com.milavel.driverclient.NewApi.ClientParkingPacket;
import com.milavel.driverclient.NewApi.ClientParkingsSmallPacket;
import com.milavel.driverclient.NewApi.ClientPingPacket;
import com.milavel.driverclient.NewApi.ClientSetStatePacket;
import com.milavel.driverclient.NewApi.ClientSetStatusPacket;
import com.milavel.driverclient.NewApi.ClientSetVoiceStatusPacket;
import com.milavel.driverclient.NewApi.ClientTimePacket;
import com.milavel.driverclient.NewApi.Model.NewBill;
import com.milavel.driverclient.NewApi.Model.NewDriver;
import com.milavel.driverclient.NewApi.Model.NewDriverChange;
import com.milavel.driverclient.NewApi.Model.NewDriverState;
import com.milavel.driverclient.NewApi.Model.NewOrder;
import com.milavel.driverclient.NewApi.Model.NewOrderState;
import com.milavel.driverclient.NewApi.Model.NewParking;
import com.milavel.driverclient.R;
import com.milavel.driverclient.SQL.DB;
import com.milavel.driverclient.Services.Util.AppState;
import com.milavel.driverclient.Services.Util.EventParser;
import com.milavel.driverclient.Services.Util.GpsState;
import com.milavel.driverclient.Services.Util.KolibriClient;
import com.milavel.driverclient.Services.Util.Promise;
import com.milavel.driverclient.Services.Util.ServerConnector;
import com.milavel.driverclient.Storage;
import com.milavel.driverclient.Utils.TimeUtil;
import com.milavel.driverclient.Utils.VoiceManager2;
import com.milavel.driverclient.json.EntityParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets connection callbacks as the KolibriClientListener passed to its own ServerConnector, and
 * hands itself to bound clients in the same process through LocalBinder.
 */
public class StateService extends Service implements
		KolibriClient.KolibriClientListener {
	private static final String TAG = "StateService";

	private App app;

	private LocationManager locationManager;

	/**
	 * Both limits are zero, so the provider delivers every fix it produces, with no time or
	 * distance filtering.
	 */
	private static final int MINIMUM_TIME_BETWEEN_UPDATES = 0;
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 0;

	/**
	 * Message code used when forwarding each server event to the App handler at the end of
	 * onEvent.
	 */
	public static final int NEW_EVENT = 1;

	NotificationManager manager;

	private IBinder mBinder = new LocalBinder();

	private ServerConnector mConnector = new ServerConnector(this, this);

	/**
	 * Null until onConnect assigns the restored state; nearly every method below dereferences it.
	 */
	private AppState mState;

	private GpsState mGpsState = new GpsState();

	/**
	 * Five threads run the five periodic runnables scheduled in startPeriodicTasks; onDestroy
	 * stops them with shutdownNow.
	 */
	private ScheduledExecutorService mScheduledThreadPool = Executors
			.newScheduledThreadPool(5);

	/**
	 * This flag keeps a reconnect, which calls onConnect again, from scheduling a second copy of
	 * each task. Nothing resets it, so the tasks keep running after a disconnect, until onDestroy
	 * shuts the pool down.
	 */
	private boolean mSchedulerRunning;

	private String connectionMode;

	/**
	 * Created in onCreate, which runs on the main thread, so delayed broadcasts and messages
	 * posted here run on the main looper.
	 */
	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		// Tears down in order: the connection, then the periodic tasks, the foreground
		// notification, and location updates. locationManager was set by initLocation during
		// onStartCommand.
		disconnect(null);
		mScheduledThreadPool.shutdownNow();
		stopForeground(true);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(mLocationListener);
        }
        super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		App.log("ConnectionService onStartCommand");



        // Notification.Builder.build() exists only from API 16, so older devices build the
        // notification through NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            manager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, MenuActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            Notification.Builder builder = new Notification.Builder(this).setAutoCancel(false).setContentTitle("Зебра").setContentText("Приложение \"Зебра\" работает")
                    .setSmallIcon(R.drawable.ic_actionbar_lolipop).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher)).setContentIntent(pendingIntent).setOngoing(true);
            Notification myNotication = builder.build();
            startForeground(43, myNotication);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            Notification notification;

            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle("Зебра");
            builder.setContentText("Приложение \"Зебра\" работает");
            notification = builder.build();
            Intent notificationIntent = new Intent(this, MenuActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            startForeground(43, notification);
        }




        initLocation();

		return START_STICKY;
	}

	/**
	 * Updates are requested when at least one of the two location permissions is granted; with
	 * neither granted only a log line is written and no fixes arrive.
	 */
	public void initLocation() {

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                App.log("Разрешения на доступ к геоданным не получены");
            }
            else {
                App.log("Разрешения на доступ к геоданным получены");
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
                } catch (IllegalArgumentException e) {
                    // no GPS provider on this device, fall back to network location
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);

                }
            }

	}

	@Override
	public boolean onUnbind(Intent intent) {
		stopForeground(true);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(mLocationListener);
        }
        App.log("ConnectionService unbinded");
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		App.log("ConnectionService binded");
		return mBinder;
	}

	/**
	 * Gives in-process clients a direct reference to this service instance.
	 */
	public class LocalBinder extends Binder {
		public StateService getService() {
			return StateService.this;
		}
	}

	private void performOnBackgroundThread(final Runnable runnable) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
	}

	public AppState getAppState() {
		return mState;
	}

	public GpsState getGpsState() {
		return mGpsState;
	}

	/**
	 * Every non-zero fix is stored and updates accuracy and speed. lastLocation changes only for
	 * fixes under 100 m accuracy that moved at least the previous fix's accuracy. Example:
	 * previous accuracy 20 m and a new fix 15 m away leaves lastLocation unchanged; a fix 25 m
	 * away replaces it and is passed to the taximeter.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (!isBadCoord(location)) {

				Storage.getInstance().storeGps(location);

				mGpsState.gpsAccuracy = (double) location.getAccuracy();
				mGpsState.gpsSpeed = (double) location.getSpeed();
				// Same 100 m limit as canTrustGPS, so an untrusted fix never becomes lastLocation.
				if (location.getAccuracy() < 100) {
					if (mGpsState.lastLocation != null) {
						try {
							// take the new point only if it moved farther than the previous fix's accuracy
							double lastAccuracy = mGpsState.lastLocation.getAccuracy();
							double deltaDistance = mGpsState.lastLocation.distanceTo(location);
							if(deltaDistance >= lastAccuracy){
								mGpsState.lastLocation = location;
								mGpsState.lastLocationTime = TimeUtil.unixTimestamp();
								if (mState.taximeterSession != null){
									mState.taximeterSession.setLocation(location);
								}
							}
						}catch (Exception e){

						}
					}
					else {
						// The first accepted fix is taken without a distance check, and it is not
						// sent to the taximeter session.
						mGpsState.lastLocation = location;
						mGpsState.lastLocationTime = TimeUtil.unixTimestamp();
					}
				}

				Log.d("GPS_TAG","Изменение координат" +
						". Lat: "+String.valueOf(location.getLatitude())+
						", Lon: "+String.valueOf(location.getLongitude()));
				// Sent for every non-zero fix, whether or not it replaced lastLocation.
				LocalBroadcastManager.getInstance(StateService.this)
						.sendBroadcast(new Intent("gps_state_changed"));

			}
		}

		public void onProviderDisabled(String provider) {
			// Clearing all three fields makes canTrustGPS return false until a new fix arrives.
			mGpsState.gpsAccuracy = null;
			mGpsState.gpsSpeed = null;
			mGpsState.lastLocation = null;
			LocalBroadcastManager.getInstance(StateService.this).sendBroadcast(
					new Intent("gps_state_changed"));
		}

		public void onProviderEnabled(String provider) {
			LocalBroadcastManager.getInstance(StateService.this).sendBroadcast(
					new Intent("gps_state_changed"));
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private boolean isBadCoord(Location pos) {
		// Only an exact 0,0 pair is rejected; a fix near zero still passes.
		return (pos.getLatitude() == 0 && pos.getLongitude() == 0);
	}

	public boolean canTrustGPS() {
		// True only when an accuracy has been recorded and it is under 100 m.
		return (mGpsState.gpsAccuracy != null && mGpsState.gpsAccuracy < 100);
	}

	public void setApp(App app) {
		this.app = app;
	}
	public App getApp(){
		return app;
	}


	@Override
	public void onConnect() {
		mState = restoreState();
		if(mState.taximeterSession!=null){
			mState.taximeterSession.initWithApp(this);
		}
		ClientParkingPacket packet = new ClientParkingPacket();
		sendPacket(packet, new PacketResultListener() {
			@Override
			public void onResult(ServerBean running) {
				ServerParkingBean parkingBean = (ServerParkingBean) running;
				// The parking reply is assumed to be a ServerParkingBean. A synthetic "dummy"
				// event then goes through onEvent only to reach the App handler at its end.
				setParkings(parkingBean.parkings);

				ServerEventBean b = new ServerEventBean();
				b.event = "dummy";
				onEvent(b);
			}
		});

		// Safe to reach on each reconnect: mSchedulerRunning limits scheduling to the first call.
		startPeriodicTasks();
	}

	@Override
	public void onDisconnect() {
	}


	@Override
	public void onEvent(ServerEventBean eventBean) {

		if (eventBean.event.equals("offer_new")) {
			ServerEventOfferNewBean bean = (ServerEventOfferNewBean) eventBean;
			// The offer's distance sits beside the order, so it is copied onto the order before
			// conversion.
			bean.data.order.distance = bean.data.distance;
			App.log("Заказ №" + bean.data.order.id + ", rank: " + bean.data.order.rank + ", distance: " + bean.data.order.distance);
			Order order = new Order(bean.data.order);
			int currentTime = TimeUtil.unixTimestamp();
			// Offers expire in absolute seconds. Example: duration 30 at time 1000 gives endTime
			// 1030, and mOrderCheckRunnable drops the offer from time 1031.
			order.endTime = bean.data.duration + currentTime;
			mState.activeOrders.update(order);
			notifyNewOrders();
		} else if (eventBean.event.equals("order_apply")) {
			ServerEventOrderApplyBean bean = (ServerEventOrderApplyBean) eventBean;
			// setCurrentOrder first derives the status from the order state; the branches below
			// then override it for the three known state types.
			setCurrentOrder(bean.data.order);
			if (bean.data.order.state.type.equals("awaiting_driver")) {
				mState.currentStatus = ClientStatus.FREE;
			} else if (bean.data.order.state.type.equals("awaiting_client")) {
				mState.currentStatus = ClientStatus.INVITE_CLIENT;
				// A session is created only if none exists, so a repeated order_apply does not
				// restart a running taximeter. The wait start is the order's startTime, or now
				// when that is 0.
				if (mState.taximeterSession == null) {
					mState
							.taximeterSession = new TaximeterSession(
							StateService.this, mState.currentOrder);
					if(mState.currentOrder.startTime != 0){
						mState.taximeterSession.clientStartWaitTime = mState.currentOrder.startTime;
					}
					else{
						mState.taximeterSession.clientStartWaitTime = TimeUtil.unixTimestamp();
					}
					mState.taximeterSession.status = TaximeterStatus.CLIENT_WAITING;
					mState.taximeterSession.haveBaggage = false;
					mState.taximeterSession.start();
				}
			}
			else if (bean.data.order.state.type.equals("working")) {
				// Same as the awaiting_client branch, but the new session starts in TRIP status.
				mState.currentStatus = ClientStatus.CLIENT_IN_CAR;
				if (mState.taximeterSession == null) {
					mState
							.taximeterSession = new TaximeterSession(
							StateService.this, mState.currentOrder);
					if(mState.currentOrder.startTime != 0){
						mState.taximeterSession.clientStartWaitTime = mState.currentOrder.startTime;
					}
					else{
						mState.taximeterSession.clientStartWaitTime = TimeUtil.unixTimestamp();
					}
					mState.taximeterSession.status = TaximeterStatus.TRIP;
					mState.taximeterSession.haveBaggage = false;
					mState.taximeterSession.start();
				}
			}
		} else if (eventBean.event.equals("offer_delete")) {
			ServerEventOfferDeleteBean bean = (ServerEventOfferDeleteBean) eventBean;
			// The stub carries only the id and the cancelled status; no other order fields are
			// set.
			Order order = new Order();
			order.id = bean.data.order_id;
			order.orderStatus = OrderStatus.ORDER_CANCELLED;
			mState.activeOrders.update(order);
		} else if (eventBean.event.equals("order_cancel")) {
			// Finishes without a history record, with ORDER_COMPLETE, which setState does not send
			// to the server.
			orderCancelled();
		} else if (eventBean.event.equals("order_refresh")) {
			ServerEventOrderRefreshBean bean = (ServerEventOrderRefreshBean) eventBean;
			// Replaces the order object but keeps the running taximeter session; the final true
			// sets order_refresh_type in the message broadcast.
			mState.currentOrder = new Order(bean.data.order);
			notifyNewMessage("Изменились детали заказа, см. в примечание", 1, true);
		} else if(eventBean.event.equals("driver_refresh")){
			ServerEventDriverRefreshBean bean = (ServerEventDriverRefreshBean) eventBean;
			// A mode change sets statusChanged, which discards any state change in the same event,
			// because changeMode already adjusts the status. Example: mode=autoappointment with
			// state=free calls changeMode(AUTO) and ignores FREE. The pause flags and pause
			// broadcast still happen either way.
			Boolean statusChanged = false;
			ClientStatus newState = null;
			for(NewDriverChange change : bean.data.changes){
				if(change.item.equals("mode")){
					if(change.newVal.equals("autoappointment")){
						changeMode(ClientMode.AUTO);
					} else {
						changeMode(ClientMode.PARKING);
					}
					statusChanged = true;
				} else if(change.item.equals("parking")){
					// A non-numeric value leaves -1, which is stored as the registered id and
					// resolves to no parking unless one has id -1.
					int parkingId = -1;
					try{
						parkingId = Integer.parseInt(change.newVal);
					} catch (Exception e){
						e.printStackTrace();
					}
					setRegisteredParking(parkingId);
				} else if(change.item.equals("connection_mode")){
					if(change.newVal.equals("private")){
						notifyNewMessage("Вы сняты со смены", 0);
					} else if(change.newVal.equals("full")){
						notifyNewMessage("Вы снова на смене", 0);
					}
					// Any value is stored as received, including values other than private and
					// full.
					getAppState().connectionMode = change.newVal;
				} else if(change.item.equals("state")){

					if(change.newVal.equals("pause")){
						mState.pause=true;
						mState.working = false;
						newState = ClientStatus.PAUSE;
						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("pause_started_intent"));
					} else if(change.newVal.equals("free")){
						newState = ClientStatus.FREE;
					}
				}
			}
			if(newState != null && !statusChanged){
				mState.currentStatus = newState;
			}
		} else if(eventBean.event.equals("driver_cant_connected")){
			// Receivers get two mode broadcasts, AUTO first and then PARKING, before the message
			// appears 500 ms later on the main handler.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.milavel.driverclient.ACTION_CHANGE_MODE");
			broadcastIntent.putExtra("mode", ClientMode.AUTO.getValue());
			sendBroadcast(broadcastIntent);

			Intent broadcastIntent1 = new Intent();
			broadcastIntent1.setAction("com.milavel.driverclient.ACTION_CHANGE_MODE");
			broadcastIntent1.putExtra("mode", ClientMode.PARKING.getValue());
			sendBroadcast(broadcastIntent1);

			mHandler.postDelayed(new Runnable ()
			{
				@Override
				public void run() {
					notifyNewMessage("Вы сняты с терминала. Обратитесь в офис", 0);
				}
			}, 500);


		} else if(eventBean.event.equals("close_connection")){

			ServerEventCloseConnectionBean bean = (ServerEventCloseConnectionBean) eventBean;

			// Only a double_login reason drops the connection; any other reason only broadcasts
			// and shows the server's message.
			if(bean.data.reason.equals("double_login")){
				disconnect(null);
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.milavel.driverclient.ACTION_CHANGE_MODE");
			broadcastIntent.putExtra("mode", ClientMode.AUTO.getValue());
			sendBroadcast(broadcastIntent);

			Intent broadcastIntent1 = new Intent();
			broadcastIntent1.setAction("com.milavel.driverclient.ACTION_CHANGE_MODE");
			broadcastIntent1.putExtra("mode", ClientMode.PARKING.getValue());
			sendBroadcast(broadcastIntent1);
			mHandler.postDelayed(new Runnable ()
			{
				@Override
				public void run() {
					notifyNewMessage(bean.data.msg, 0);
				}
			}, 500);

		} else if(eventBean.event.equals("voice_start")){
			ServerEventVoiceStartBean bean = (ServerEventVoiceStartBean) eventBean;
			Intent intent = new Intent("voice_start");
			intent.putExtra("driver_id", bean.data.driver_id);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			// The UI is always told who is speaking; playback starts only when the speaker's id
			// differs from this driver's own id.
			if(getAppState().driverId != bean.data.driver_id){
				VoiceManager2.getInstance().preparePlay();
			}

		} else if(eventBean.event.equals("voice_stop")){
			ServerEventVoiceStopBean bean = (ServerEventVoiceStopBean) eventBean;
			Intent intent = new Intent("voice_stop");
			intent.putExtra("driver_id", bean.data.driver_id);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			if(getAppState().driverId != bean.data.driver_id){
				VoiceManager2.getInstance().stopPlay();
			}

		} else if (eventBean.event.equals("invoke")) {

            ServerEventInvokeBean bean = (ServerEventInvokeBean)eventBean;

            // Only subscription events for the parking-orders section are acted on; every other
            // invoke event passes straight to the App handler.
            if(bean.data.type== ServerEventInvokeInnerBean.EventType.SUBS_EVENT){
                ServerEventInvokeInnerBean.Msg msg=bean.data.msg;

                EventParser.Section s = EventParser.Section.getSection(msg.section);

                if(s==EventParser.Section.PARKING_ORDERS_ID){
                    Pattern p = s.getPattern();
                    Matcher m = p.matcher(msg.section);
                    if(m.matches()){
                        m.group(1);
                    }


                    if("register".equals(msg.event)) {
                        ServerEventInvokeInnerBean.OrderMsg orderMsg = (ServerEventInvokeInnerBean.OrderMsg)msg;
                        Order order = new Order(orderMsg.order);
                        // register stores the order and broadcasts its id and parking id;
                        // unregister broadcasts only the event name.
                        mState.orderList.update(order);
                        Intent intent = new Intent("parking_order_id");
                        intent.putExtra("id", order.id);
                        intent.putExtra("event",msg.event);
                        intent.putExtra("parking_id",order.parkingId);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    else if("unregister".equals(msg.event)){
                        Intent intent = new Intent("parking_order_id");
                        intent.putExtra("event",msg.event);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    else if("can_assign_by_desire".equals(msg.event)){

                    }

                }

            }

        }

		// Until setApp is called, events update state but reach no handler.
		if (app != null) {
			Handler h = app.getHandler();
			Message msg = h.obtainMessage(NEW_EVENT, eventBean);
			h.sendMessage(msg);
		}

	}



	/**
	 * Reads the JSON that saveState writes under "state" in the "preferences" file. An empty value
	 * or a parse failure yields a fresh AppState, so this never returns null.
	 */
	public AppState restoreState() {
		SharedPreferences prefs = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		String stateJson = prefs.getString("state", "");
		App.log("Восстановление состояния, сохраненное состояние: " + stateJson);

		AppState s = null;
		if (!TextUtils.isEmpty(stateJson)) {
			try {
				s = EntityParser.parseEntity(stateJson, AppState.class);
			} catch (IOException e) {
				Log.e(TAG, "restoreState", e);
			}

		}
		if (s == null)
			s = new AppState();

		return s;
	}

	public void connect(String ip, int port, String login, String password,
			PacketResultListener listener) {
		mConnector.connect(ip, port, login, password, listener);
	}

	public void disconnect(Promise promise) {
		mConnector.disconnect();
	}

	public void sendPacket(ClientPacket clientPacket, PacketResultListener listener) {
		mConnector.sendPacket(clientPacket, listener);
	}

	public void sendPacketNoConfirm(ClientPacket clientPacket ) {
		mConnector.sendNoConfirmPacket(clientPacket);
	}

	/**
	 * Applies a server snapshot of the driver. The mode goes first, because changeMode may send a
	 * state packet and reset the work flags. A free state with an order still open is handled as a
	 * cancellation; pause sets status locally without sending a packet; other state types leave
	 * the status unchanged.
	 */
	public void setDriver(NewDriver driver){
		if (driver != null) {

			changeMode(ClientMode.getEnum(driver.mode));

			mState.driverId = driver.id;
			mState.registeredParkingId = driver.parking;
			mState.connectionMode = driver.connection_mode;
			if(driver.state.type.equals("free")){
				if(mState.currentOrder != null){
					orderCancelled();
				}
				else{
					mState.currentStatus = ClientStatus.FREE;
				}
			}
			else if (driver.state.type.equals("pause")){
				mState.currentStatus = ClientStatus.PAUSE;
				mState.pause = true;
			}
		}

	}

	/**
	 * Does its work only when a previous mode is known and differs: it broadcasts the old mode's
	 * value, moves FREE to PAUSE for AUTO or PAUSE to FREE otherwise, shows a message and clears
	 * the work flags. The first call, with currentMode null, only records the mode.
	 */
	public void changeMode(ClientMode mode) {
		if(mState.currentMode!=null&&!mState.currentMode.equals(mode)){

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.milavel.driverclient.ACTION_CHANGE_MODE");
			broadcastIntent.putExtra("mode", mState.currentMode.getValue());
			sendBroadcast(broadcastIntent);

			String message = "У вас сменился режим. Теперь вы работаете в режиме ";
			if(mode.equals(ClientMode.AUTO)){
				// setState is asynchronous, so currentStatus here is still the old value until the
				// server confirms.
				if(mState.currentStatus.equals(ClientStatus.FREE)){
					setState(ClientStatus.PAUSE);
				}

				message += "автоназначения";
			}
			else {
				if(mState.currentStatus.equals(ClientStatus.PAUSE)){
					setState(ClientStatus.FREE);
				}
				message += "стоянок";
			}
			notifyNewMessage(message, 1);
			stopWork();
		}
		mState.currentMode = mode;
	}

	/**
	 * Sets FREE in AUTO mode only while working and not paused, otherwise PAUSE, and FREE in any
	 * other mode. The changeMode call passes the current mode, so it only re-stores it.
	 */
	public void restartModeStatus(){

		if(ClientMode.AUTO.equals(mState.currentMode)){
			if(mState.working&&!mState.pause){
				setState(ClientStatus.FREE);
			}
			else{
				setState(ClientStatus.PAUSE);
			}
		}
		else{
			setState(ClientStatus.FREE);
		}
		changeMode(mState.currentMode);

	}


	/**
	 * The pause and working flags change only on an error-free reply; the caller's listener gets
	 * the reply either way.
	 */
	public void startWork(final PacketResultListener listener) {
		setState(ClientStatus.FREE, new PacketResultListener() {
			@Override
			public void onResult(ServerBean running) {
				if (!running.hasError()) {
					mState.pause = false;
					mState.working = true;
				}
				if (listener != null)
					listener.onResult(running);
			}
		});
	}

	/**
	 * On success the current mode value is broadcast globally after the pause flag is set.
	 */
	public void takePause(final PacketResultListener listener) {
		setState(ClientStatus.PAUSE, new PacketResultListener() {
			@Override
			public void onResult(ServerBean running) {
				if (!running.hasError()) {
					mState.pause = true;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.milavel.driverclient.ACTION_CHANGE_MODE");
					broadcastIntent.putExtra("mode", mState.currentMode.getValue());
					sendBroadcast(broadcastIntent);

				}
				if (listener != null)
					listener.onResult(running);
			}
		});
	}

	/**
	 * The pause flag is cleared at once, before the server confirms FREE.
	 */
	public void backToWork() {
		mState.pause = false;
		setState(ClientStatus.FREE);
	}

	/**
	 * Local reset only; nothing is sent to the server.
	 */
	public void stopWork() {
		mState.working = false;
		mState.pause = false;
		mState.pauseEndTime = 0;
		mState.pauseTotalTime = 0;
	}

	/**
	 * Only FREE and PAUSE map to driver states. Any other status sends nothing and never calls the
	 * listener; for example, finishOrder with ORDER_COMPLETE changes no status here. currentStatus
	 * is updated only when the reply has no error.
	 */
	public void setState(final ClientStatus status, final PacketResultListener listener) {
		ClientSetStatePacket statePacket = null;
		NewDriverState state = null;
		if (status.equals(ClientStatus.FREE)) {
			state = NewDriverState.DRIVER_STATE_FREE;
		} else if (status.equals(ClientStatus.PAUSE)) {
			state = NewDriverState.DRIVER_STATE_PAUSE;
		}

		if (state != null) {
			statePacket = new ClientSetStatePacket(state);

			sendPacket(statePacket, new PacketResultListener() {
				@Override
				public void onResult(ServerBean running) {
					if (!running.hasError()) {
						mState.currentStatus = status;
					}
					if (listener != null) {
						listener.onResult(running);
					}
				}
			});
		}
	}

	public void setState(ClientStatus status) {
		setState(status, null);
	}

	/**
	 * Wraps the server order, derives the client status from its state and broadcasts
	 * current_order_received_intent.
	 */
	public void setCurrentOrder(NewOrder newOrder) {
		mState.currentOrder = new Order(newOrder);
		mState.currentStatus = NewOrderState.getClientStatus(newOrder.state);
		notifyCurrentOrderReceived();
	}

	/**
	 * These status packets leave mState unchanged; the caller's listener decides what to do with
	 * the reply.
	 */
	public void setClientWaitStatus(PacketResultListener listener) {
		ClientSetStatusPacket packet = new ClientSetStatusPacket(
                NewDriverState.DRIVER_STATUS_WAITING_FOR_CLIENT);
		mConnector.sendPacket(packet, listener);
	}

	public void setClientInCarStatus(PacketResultListener listener) {
		ClientSetStatusPacket packet = new ClientSetStatusPacket(
                NewDriverState.DRIVER_STATUS_CLIENT_IN_CAR);
        mConnector.sendPacket(packet, listener);

	}

	public void setClientNotCameOut(PacketResultListener listener) {
		ClientSetStatusPacket packet = new ClientSetStatusPacket(
                NewDriverState.DRIVER_STATUS_CLIENT_NOT_CAME_OUT);
		mConnector.sendPacket(packet, listener);
	}

	/**
	 * Needs both currentOrder and taximeterSession set, since the bill is built from the order,
	 * the session and the session's track.
	 */
	public void setFinishedStatus(PacketResultListener listener) {
		ClientOrderFinishedPacket packet = new ClientOrderFinishedPacket(
				mState.currentOrder.id,
                new NewBill(mState.currentOrder,mState.taximeterSession,mState.taximeterSession.getTrack()));
		mConnector.sendPacket(packet, listener);
	}


	/**
	 * Changes the status locally without telling the server.
	 */
	public void setStatus(ClientStatus status) {
		mState.currentStatus = status;
	}

	public String getStatus() {
		return mState.currentStatus.toString();
	}

	/**
	 * Optionally records the trip with missing addresses as "" and the taximeter price truncated
	 * to an int, or 0 without a price. It then asks for finishStatus, optionally resets the mode
	 * status, and closes and clears the session and order. The order is cleared last, so
	 * restartModeStatus still sees it.
	 */
	public void finishOrder(Boolean saveInHistory, ClientStatus finishStatus, Boolean restartMode){
		if(saveInHistory&&mState.currentOrder!=null){
			String addressFrom="";
			String addressTo="";
			if(mState.currentOrder.addressFrom!=null){
				addressFrom=mState.currentOrder.addressFrom;
			}
			if(mState.currentOrder.addressTo!=null){
				addressTo=mState.currentOrder.addressTo;
			}
			Integer price=0;
			if(mState.taximeterSession!=null&&mState.taximeterSession.price!=null){
				price=mState.taximeterSession.price.intValue();
			}

            DB base = new DB(this);
            base.open();
            base.addRec(addressFrom, addressTo, mState.currentOrder.takeTime, price);
            base.close();
		}
		setState(finishStatus);
		if(restartMode) restartModeStatus();
		if(mState.taximeterSession!=null){
			mState.taximeterSession.close();
		}
		mState.taximeterSession=null;
		mState.currentOrder = null;
	}

	public void finishOrder(Boolean saveInHistory, ClientStatus finishStatus){
		finishOrder(saveInHistory,finishStatus,false);
	}

	private void orderCancelled(){

		finishOrder(false,ClientStatus.ORDER_COMPLETE);

		notifyOrderCancelled();
	}

	public void setVoiceState(Boolean val) {
		// Sends "on" or "off" and ignores the reply.
		ClientSetVoiceStatusPacket p = new ClientSetVoiceStatusPacket(val?"on":"off");
		sendPacket(p, null);
	}

	/**
	 * Copies driver and order counts onto parkings with matching ids; ids not already in
	 * parkingList are ignored.
	 */
	public void parseSmallParkingsInfo(ArrayList<NewParking> parkings){
		for (NewParking p : parkings) {
			for (Parking w : mState.parkingList) {
				if(w.id==p.id){
					w.driverCount = p.drivers;
					w.orderCount = p.orders;
				}
			}
		}
	}

	/**
	 * Linear search that returns the first match, or null when the id is absent.
	 */
	public Parking getParkingById(int id){
		Iterator<Parking> iterator = mState.parkingList.iterator();
		while (iterator.hasNext()) {
			Parking p = iterator.next();
			if(p.id == id)
				return p;
		}
		return null;
	}


	/**
	 * Rebuilds the list in place, so holders of parkingList see the new contents. A null input
	 * yields an empty list, and a null name becomes "". The registered id is then re-resolved
	 * against the new entries.
	 */
	public void setParkings(ArrayList<NewParking> newParkings) {
		ArrayList<Parking> parkings = new ArrayList<>();

		if(newParkings != null){
			for(NewParking np : newParkings){
				Parking p = new Parking();
				p.id = np.id;
				p.name=(np.name==null?"":np.name);
				p.drivers = new ArrayList<>();
				p.driverCount = np.drivers;
				p.orderCount = np.orders;
				parkings.add(p);
			}
		}

		mState.parkingList.clear();
		mState.parkingList.addAll(parkings);

		setRegisteredParking(mState.registeredParkingId);
	}

	/**
	 * The id is stored even when no parking matches; registeredParking is then null until a later
	 * setParkings finds it.
	 */
	public void setRegisteredParking(int parkingId) {
		Parking regParking = null;
		for (Parking p : mState.parkingList) {
			if (p.id == parkingId) {
				regParking = p;
				break;
			}
		}

		mState.registeredParking = regParking;
		mState.registeredParkingId = parkingId;
	}

	public boolean isAuthorized() {
		return mConnector.isAuthorized();
	}

	public boolean isNetworkActive() {
		return mConnector.isNetworkActive();
	}

	public interface PacketResultListener {
		void onResult(ServerBean running);
	}

	/**
	 * Debounces offers: each call cancels the pending broadcast and posts it 100 ms later, so a
	 * burst of offers closer together than that produces one active_orders_received.
	 */
	private void notifyNewOrders() {
		mHandler.removeCallbacks(newOrdersBroadcast);
		mHandler.postDelayed(newOrdersBroadcast, 100);
	}

	private void notifyNewMessage(String message, int activity_type){
		notifyNewMessage(message, activity_type, false);
	}

	/**
	 * activity_type and the order_refresh flag are passed through to receivers unchanged.
	 */
	private void notifyNewMessage(String message, int activity_type, boolean order_refresh){
		Intent intent = new Intent("show_message_intent");
		intent.putExtra("show_message_text", message);
		intent.putExtra("show_message_activity_type", activity_type);
		intent.putExtra("order_refresh_type", order_refresh);

		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intent);
	}

	private void notifyOrderCancelled(){
		LocalBroadcastManager.getInstance(StateService.this).sendBroadcast(
				new Intent("order_cancelled"));
	}

	private void notifyCurrentOrderReceived(){
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("current_order_received_intent"));
	}

	private Runnable newOrdersBroadcast = new Runnable() {
		@Override
		public void run() {
			LocalBroadcastManager.getInstance(StateService.this)
					.sendBroadcast(new Intent("active_orders_received"));
		}
	};


	/**
	 * Fixed-delay scheduling measures each interval from the end of the previous run. Status and
	 * GPS run every 20 s, state saving every 10 s, offer expiry every 1 s, ping every 15 s and the
	 * time request every 10 s, each first after 1 s. Per ScheduledExecutorService, a task that
	 * throws gets no further runs.
	 */
	private void startPeriodicTasks() {
		if (!mSchedulerRunning) {

			mScheduledThreadPool.scheduleWithFixedDelay(mStatusSendRunnable,
					1000l, 20000l, TimeUnit.MILLISECONDS);
			mScheduledThreadPool.scheduleWithFixedDelay(mSaveState, 1000l,
					10000l, TimeUnit.MILLISECONDS);
			mScheduledThreadPool.scheduleWithFixedDelay(mOrderCheckRunnable, 1000l,
					1000l, TimeUnit.MILLISECONDS);
			mScheduledThreadPool.scheduleWithFixedDelay(mPingRunnable,
					1000l, 15000l, TimeUnit.MILLISECONDS);

            mScheduledThreadPool.scheduleWithFixedDelay(mTimeRunnable,
                    1000l, 10000l, TimeUnit.MILLISECONDS);

			mSchedulerRunning = true;
		}
	}

	/**
	 * Serialises the whole mState to JSON and commits synchronously; if writing fails, the
	 * previously saved value stays.
	 */
	private void saveState() {
		App.log("Сохранение состояния");
		SharedPreferences prefs = this.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			String stateJson = EntityParser.writeEntity(mState);
			editor.putString("state", stateJson);
			editor.commit();
		} catch (IOException e) {
			Log.e(TAG, "saveState", e);
		}
	}

	/**
	 * Server time from the last time-request reply; 0 until the first reply arrives.
	 */
	private int time_now;

	public int getTime_now() {
		return time_now;
	}


    public Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            sendPacket(new ClientTimePacket(), new PacketResultListener() {
                @Override
                public void onResult(ServerBean running) {
                    // The reply to a time request is assumed to be a ServerTimeBean.
                    ServerTimeBean b = (ServerTimeBean) running;
                    time_now = b.time_now;
                }
            });
        }
    };


	private Runnable mPingRunnable = new Runnable() {
		@Override
		public void run() {

			// No listener, so the ping reply is not examined here.
			sendPacket(new ClientPingPacket(), null);

		}
	};

	private Runnable mStatusSendRunnable = new Runnable() {
		@Override
		public void run() {

			// Sends the stored fix only when one is available. Coordinates are scaled to
			// millionths of a degree and accuracy is truncated to whole metres; for example,
			// longitude 37.617 becomes 37617000.
			Location loc = Storage.getInstance().popGps();
			if(loc!=null){
                // coordinates go to the server in millionths of a degree
                long x = (int) (loc.getLongitude() * 1E6);
                long y = (int) (loc.getLatitude() * 1E6);
                int precision  = (int) loc.getAccuracy();

                sendPacket(new ClientGpsPacket(x,y,precision), null);
            }

			// Only parking mode polls: parking counts while no order is open, and always the
			// driver info used to refresh the registered parking.
			if (mState.currentMode.equals(ClientMode.PARKING)) {
				if (mState.currentOrder == null) {
					sendPacket(new ClientParkingsSmallPacket(mState.registeredParkingId),
							new PacketResultListener() {
								@Override
								public void onResult(ServerBean bean) {
									ServerParkingSmallBean b = (ServerParkingSmallBean) bean;
									if (b != null && b.bean!=null) {
										if (b.bean.parkings != null) {
											parseSmallParkingsInfo(b.bean.parkings);
										}
										if (mState.registeredParking != null) {
											if(b.bean.info!=null && b.bean.info.drivers != null){
												mState.registeredParking.drivers=b.bean.info.drivers;
											}
										}
									}
									// Runs even when the reply lacks data, so the App handler gets
									// an event after every parking poll.
									onEvent(new ServerEventDummyBean());
								}
							});
				}
				sendPacket(new ClientDriverInfoPacket(), new PacketResultListener() {
								@Override
								public void onResult(ServerBean bean) {
										ServerAuthBean b = (ServerAuthBean) bean;
										if (b.driver != null) {
											setRegisteredParking(b.driver.parking);
										}
								}
						});
			}

		}
	};

	private Runnable mOrderCheckRunnable = new Runnable() {
		@Override
		public void run() {

			// Expired offers are collected first and removed in a second loop, because removing
			// them inside the first loop would modify the list during its own iteration.
			int currentTime = TimeUtil.unixTimestamp();

			ArrayList<Order> orders = new ArrayList<Order>();
			for (Order order : mState.activeOrders.getList()) {
				if (currentTime > order.endTime) {
					orders.add(order);
				}
			}
			for (Order order : orders) {
				mState.activeOrders.getList().remove(order);
			}

		}
	};

	private Runnable mSaveState = new Runnable() {
		@Override
		public void run() {
			// Persists mState every 10 s, so a restart restores at most 10 s of stale state
			// through restoreState.
			saveState();
		}
	};

}
