/*
 * Drives the driver's main screen, which shows a login form with city and service-type spinners
 * until the state service reports authorization, and a menu of work modes after it. On creation a
 * background task fetches the server catalog. The result is split into taxi and freight lists,
 * merged with logins and passwords saved in shared preferences, and used to pick the current
 * service and fill both spinners. While the activity is resumed a handler task calls updateUI once
 * a second, and event, location and cache callbacks trigger the same refresh. Every button click
 * goes through one onClick that dispatches by view id. The static GPS and exit helpers take any
 * BasicActivity, so other screens can reuse them.
 */
package com.milavel.driverclient.Activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.milavel.driverclient.Activities.UtilActivities.BasicActivity;
import com.milavel.driverclient.Activities.UtilActivities.ListenerActivity;
import com.milavel.driverclient.Activities.UtilActivities.LoadingDataCityInterface;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.Api.ClientStatus;
import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.Parking;
import com.milavel.driverclient.Model.TaxiService;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerCityBean;
import com.milavel.driverclient.NewApi.Beans.ServerDataBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.Beans.ServerGroupBean;
import com.milavel.driverclient.NewApi.ClientSubsPacket;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Services.Util.AppState;
import com.milavel.driverclient.Utils.Constants;
import com.milavel.driverclient.Utils.DialogUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Acts as its own click listener, as the item listener of the services spinner, and as the
 * delegate that receives the catalog task's pre- and post-execute callbacks.
 */
public class MenuActivity extends ListenerActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		LoadingDataCityInterface {

	/**
	 * The menu is shown only when authorized, and layoutLogin only when not; updateUI always sets
	 * them opposite to each other.
	 */
	private View menu;
	private View layoutLogin;
	private EditText login;
	private EditText pass;
	private View autoOrder;
	/**
	 * Takes the place of autoOrderGo while an order is active, and backToOrder2 does the same for
	 * parkingsGo; both links lead to openActiveOrder.
	 */
	private View backToOrder1;
	private View radio;
	private View history;
	private View exit;
	private View loginButton;
	private Spinner services;
	private Spinner serviceTypes;
	/**
	 * Starts empty and is refilled with group names in updateCityData; its positions map to
	 * service types 1 and 2 in the serviceTypes listener.
	 */
	private ArrayAdapter<String> serviceTypeAdapter;
	private TextView header;
	private View autoOrderImage;
	private TextView autoOrderTitle;
	private TextView autoOrderDescr;
	private View autoOrderGo;
	private TextView autoOrderGoText;
	/**
	 * Visible only while the app state's connectionMode equals "private".
	 */
	private TextView notWorking;
	private View parkings;
	private TextView parkingsTitle;
	private TextView parkingsDescr;
	private View parkingsImage;
	private View parkingsGo;
	private View backToOrder2;
	private View information;
	private View settings;

	/**
	 * Read from theme attributes in onCreate; the checked drawable marks the enabled mode's title
	 * and the plain one marks the disabled title.
	 */
	private Drawable icBigCheckbox;
	private Drawable icBigCheckboxChecked;
	private Drawable icBigCheckboxDisabled;
	/**
	 * Holds the latest catalog task; loadingData cancels the previous one before replacing it, and
	 * onDestroy cancels whatever is left.
	 */
	private LoadCitysTask task;

	/**
	 * Delay in milliseconds between runs of updateTask, so while resumed updateUI runs about once
	 * a second.
	 */
	private final int UPDATE_DELAY = 1000;

	/**
	 * Registered for the local action "pause_started_intent" only between onResume and onPause, so
	 * the pause notice appears only while this screen is in front.
	 */
	private BroadcastReceiver pauseStarted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DialogUtils.OkDialog(MenuActivity.this, "Вы поставлены на паузу");
		}

	};

	/**
	 * Prevents a second credentials-error dialog from stacking on top of one that is already open.
	 */
	private Boolean dialogShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate runs first, because the app and handler fields used below come
		// from the base classes.
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();

		// The three drawables come back at indices 0 to 2 in the order of the attribute array, and
		// recycle releases the TypedArray once they are read.
		TypedArray ta = obtainStyledAttributes(new int[] { R.attr.n2_ic_big_checkbox, R.attr.n2_ic_big_checkbox_checked,
				R.attr.n2_ic_big_checkbox_disabled });
		icBigCheckbox = ta.getDrawable(0);
		icBigCheckboxChecked = ta.getDrawable(1);
		icBigCheckboxDisabled = ta.getDrawable(2);
		ta.recycle();

		// The layout must be set before any findViewById call, or every lookup below would return
		// null.
		setContentView(R.layout.activity_menu);

		menu = findViewById(R.id.menu);
		autoOrder = findViewById(R.id.auto_order);
		autoOrderTitle = (TextView) findViewById(R.id.auto_order_title);
		autoOrderDescr = (TextView) findViewById(R.id.auto_order_descr);
		autoOrderImage = findViewById(R.id.auto_order_image);
		autoOrderGo = findViewById(R.id.go_auto_order);
		autoOrderGoText = (TextView) findViewById(R.id.go_auto_order_text);

		backToOrder1 = findViewById(R.id.back_to_order_1);

		parkings = findViewById(R.id.parkings);
		parkingsTitle = (TextView) findViewById(R.id.parkings_title);
		parkingsDescr = (TextView) findViewById(R.id.parkings_descr);
		parkingsImage = findViewById(R.id.parkings_image);
		parkingsGo = findViewById(R.id.go_parkings);

		backToOrder2 = findViewById(R.id.back_to_order_2);

		notWorking = (TextView) findViewById(R.id.not_working);
		exit = findViewById(R.id.exit);
		settings = findViewById(R.id.settings);
		radio = findViewById(R.id.radio);
		information = findViewById(R.id.information);
		history = findViewById(R.id.history);

		backToOrder1.setOnClickListener(this);
		backToOrder2.setOnClickListener(this);

		autoOrderGo.setOnClickListener(this);
		autoOrder.setOnClickListener(this);
		parkingsGo.setOnClickListener(this);
		parkings.setOnClickListener(this);
		exit.setOnClickListener(this);
		radio.setOnClickListener(this);
		information.setOnClickListener(this);
		history.setOnClickListener(this);

		loginButton = findViewById(R.id.login_button);
		login = (EditText) findViewById(R.id.login);
		pass = (EditText) findViewById(R.id.password);
		services = (Spinner) findViewById(R.id.services);
		serviceTypes = (Spinner) findViewById(R.id.service_types);
		layoutLogin = findViewById(R.id.layout_login);
		header = (TextView) findViewById(R.id.header);

		loginButton.setOnClickListener(this);

		// Selections in this spinner go to this activity's onItemSelected, which makes the chosen
		// entry the current taxi service.
		services.setPrompt("Выбрать город");
		services.setOnItemSelectedListener(this);

		ArrayList<String> list1 = new ArrayList<String>();
		// Built with an empty list that updateCityData later clears and fills with group names.
		serviceTypeAdapter = new ArrayAdapter<String>(this, R.layout.taxi_service_spinner_item, list1);
		serviceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceTypes.setAdapter(serviceTypeAdapter);
		// Position 0 selects service type 1 and any other position selects type 2; the services
		// spinner is then rebuilt and kept on the current service. For example, with services [A,
		// B, C] and B current, serviceNumber becomes 1. If the current service is not in the list,
		// selection falls back to 0, and if several entries are equal the last one wins.
		serviceTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (position == 0) {
					app.currentServiceType = 1;
				} else {
					app.currentServiceType = 2;
				}

				final List<TaxiService> serviceArr = app.getCurrentServices();
				ArrayList<String> list = new ArrayList<String>();
				int serviceNumber = 0;
				// A null service list leaves the services spinner with an empty adapter.
				if (serviceArr != null) {
					int i = 0;
					for (TaxiService taxiService : serviceArr) {
						if (taxiService.equals(app.currentTaxiService)) {
							serviceNumber = i;
						}
						list.add(taxiService.name);
						i++;
					}
				}
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MenuActivity.this,
						R.layout.taxi_service_spinner_item, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				services.setAdapter(dataAdapter);
				services.setSelection(serviceNumber);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Restores the type spinner from the stored type, using the reverse of the mapping above:
		// type 1 selects position 0, and any other type selects position 1.
		if (app.currentServiceType == 1) {
			serviceTypes.setSelection(0);
		} else {
			serviceTypes.setSelection(1);
		}

		super.initialize();

		// The radio entry is hidden on devices below API level 14.
		if (android.os.Build.VERSION.SDK_INT < 14) {
			radio.setVisibility(View.GONE);
		}

		// Starts the catalog fetch; the spinners get their real contents only when it finishes.
		loadingData();

	}

	/**
	 * Returns true only when the device has a GPS sensor and the GPS provider is disabled. Any
	 * earlier GPS dialog is removed first and added again only if GPS is still off. On a device
	 * without GPS the method just logs and returns false.
	 */
	public static boolean checkGPSState(BasicActivity context) {
		boolean gpsTurnOff = false;
		if (!hasGpsSensor(context)) {
			App.log("No gps on device");
		} else {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			hideMessageNoGps(context);
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showMessageNoGps(context);
				gpsTurnOff = true;
			}
		}
		return gpsTurnOff;
	}

	private static boolean hasGpsSensor(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	/**
	 * Adds the dialog under the tag "GPSDialogFragment", which is the tag hideMessageNoGps looks
	 * up, so the two tags must stay equal.
	 */
	public static void showMessageNoGps(BasicActivity context) {
		FragmentManager fm = context.getSupportFragmentManager();
		GPSDialogFragment fragment = GPSDialogFragment.newInstance();
		if (!fragment.isAdded()) {
			fm.beginTransaction().add(fragment, "GPSDialogFragment").commit();
		}

	}

	/**
	 * Does nothing if no fragment with that tag exists or if it is no longer added.
	 */
	public static void hideMessageNoGps(BasicActivity context) {
		FragmentManager fm = context.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("GPSDialogFragment");
		if (fragment != null && fragment.isAdded()) {
			fm.beginTransaction().remove(fragment).commit();
		}
	}

	/**
	 * Rebuilds all visibility from the current state, so repeated calls from updateTask and the
	 * event callbacks are harmless. Exactly one of the two mode blocks is enabled when authorized,
	 * and both are disabled otherwise.
	 */
	private void updateUI() {
		if (getStateService() != null && getStateService().isAuthorized()) {

			layoutLogin.setVisibility(View.GONE);
			menu.setVisibility(View.VISIBLE);

			// The information entry is only ever hidden here, and this method never makes it
			// visible again.
			if (!app.currentTaxiService.isInformationAvailable) {
				information.setVisibility(View.GONE);
			}

			// With no app state, or with any mode other than AUTO, the parkings block is shown;
			// only AUTO mode shows the auto-order block.
			if (getAppState() == null || !getAppState().currentMode.equals(ClientMode.AUTO)) {
				enableParkings();
				disableAutoOrder();
			} else {
				disableParkings();
				enableAutoOrder();
			}

			if (getStateService().getAppState() != null && "private".equals(getStateService().getAppState().connectionMode)) {
				notWorking.setVisibility(View.VISIBLE);
			} else {
				notWorking.setVisibility(View.GONE);
			}

		} else {
			layoutLogin.setVisibility(View.VISIBLE);
			menu.setVisibility(View.GONE);
			disableAutoOrder();
			disableParkings();
		}
	}

	/**
	 * With an active order, the go button becomes INVISIBLE, so it keeps its space, and the
	 * back-to-order link appears in its place.
	 */
	private void enableAutoOrder() {
		if (getAppState() == null || getAppState().currentOrder == null) {
			autoOrderGo.setVisibility(View.VISIBLE);
			backToOrder1.setVisibility(View.GONE);
		} else {
			autoOrderGo.setVisibility(View.INVISIBLE);
			backToOrder1.setVisibility(View.VISIBLE);
		}
		// The parkings back link is hidden because that block is not shown in this mode.
		backToOrder2.setVisibility(View.GONE);
		autoOrder.setVisibility(View.VISIBLE);
		autoOrderTitle.setCompoundDrawablesWithIntrinsicBounds(icBigCheckboxChecked, null, null, null);
		autoOrderDescr.setText("мы вычислим ближайший к вам заказ и предложим его взять");
		autoOrderImage.setVisibility(View.VISIBLE);
		// A pause takes priority over the working flag. Paused gives the "return to work" label,
		// working gives "take a pause", and anything else gives "start work".
		if (getAppState() != null && getAppState().pause) {
			autoOrderGoText.setText("Вернуться\nк работе");
		} else {
			if (getAppState() != null && getAppState().working) {
				autoOrderGoText.setText("Взять\nпаузу");
			} else {
				autoOrderGoText.setText("Начать\nработу");
			}
		}
	}

	private void disableAutoOrder() {
		autoOrder.setVisibility(View.GONE);
		autoOrderGo.setVisibility(View.INVISIBLE);
		autoOrderDescr.setText("мы назначаем заказы");
		autoOrderImage.setVisibility(View.GONE);
		autoOrderTitle.setCompoundDrawablesWithIntrinsicBounds(icBigCheckbox, null, null, null);
	}

	/**
	 * Mirrors enableAutoOrder for the parkings block, choosing between the go button and
	 * backToOrder2 according to whether an order is active.
	 */
	private void enableParkings() {
		if (getAppState() == null || getAppState().currentOrder == null) {
			parkingsGo.setVisibility(View.VISIBLE);
			backToOrder2.setVisibility(View.GONE);
		} else {
			parkingsGo.setVisibility(View.INVISIBLE);
			backToOrder2.setVisibility(View.VISIBLE);
		}
		parkings.setVisibility(View.VISIBLE);
		// Hides the auto-order back link, since that block is disabled in parking mode.
		backToOrder1.setVisibility(View.GONE);
		parkingsTitle.setCompoundDrawablesWithIntrinsicBounds(icBigCheckboxChecked, null, null, null);
		parkingsDescr.setText("на стоянке, в порядке очереди, вы сможете выбрать лучший заказ");
		parkingsImage.setVisibility(View.VISIBLE);
	}

	private void disableParkings() {
		parkings.setVisibility(View.GONE);
		parkingsGo.setVisibility(View.INVISIBLE);
		parkingsDescr.setText("вы выбираете заказ");
		parkingsImage.setVisibility(View.GONE);
		parkingsTitle.setCompoundDrawablesWithIntrinsicBounds(icBigCheckbox, null, null, null);
	}

	@Override
	public void onClick(View v) {
		// The parent's handler runs before this dispatch for every view clicked.
		super.onClick(v);

		// The state is read once as a snapshot for the branch checks; the dialog callbacks run
		// later and call getStateService again at that time.
		AppState appState = getAppState();
		if (v.getId() == R.id.login_button) {
			final String driverLogin = login.getText().toString();
			final String driverPass = pass.getEditableText().toString();

			// Without a current service the login click does nothing. Otherwise the credentials
			// are stored and persisted before connecting, so they are kept even if the login
			// fails.
			if (app.currentTaxiService != null) {
				app.currentTaxiService.driverLogin = driverLogin;
				app.currentTaxiService.password = driverPass;
				app.savePreferences();

				String serverIp = app.currentTaxiService.ip;
				int serverPort = app.currentTaxiService.port;

				// The progress indicator is started here and stopped first thing in the connect
				// callback, whatever the result.
				startRequest("Авторизация", null, 15000);
				getStateService().connect(serverIp, serverPort, driverLogin, driverPass,
						new StateService.PacketResultListener() {
							@Override
							public void onResult(ServerBean response) {

								stopRequest();

								// A null response is treated as no connection to the server.
								if (response == null) {
									DialogUtils.OkDialog(MenuActivity.this, "Нет соединения с сервером");
								} else if (response.hasError()) {
									// Any error drops the connection. dialogShowing guards only
									// while the credentials error dialog shows; its OK clears it. A
									// "driver_cant_connected" error shows no dialog at all.
									getStateService().disconnect(null);
									if (!dialogShowing && !"driver_cant_connected".equals(response.error)) {
										dialogShowing = true;
										String message = "Неверное имя пользователя или пароль";
										// A server-provided errorMessage replaces the default
										// wrong-credentials text only when it is non-empty.
										if (response.errorMessage != null && !"".equals(response.errorMessage)) {
											message = response.errorMessage;
										}
										DialogUtils.OkDialog(MenuActivity.this, message, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialogShowing = false;
											}
										});
									}

								} else {
									// On success updateUI swaps the login form for the menu.
									updateUI();
								}
							}
						});

			}
		} else if (v.getId() == R.id.auto_order) {
			// Acts only in AUTO mode. If working and paused, it confirms, calls backToWork and
			// opens the auto-orders screen. If working and not paused, it opens that screen
			// directly. If not working, it confirms the start of a shift and opens the screen only
			// after startWork succeeds.
			if (appState != null && appState.currentMode == ClientMode.AUTO) {
				if (appState.working) {

					if (appState.currentStatus.equals(ClientStatus.PAUSE)) {
						DialogUtils.YesNoDialog(this, "Вы действительно хотите вернуться к работе?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											getStateService().backToWork();
											Intent intent = new Intent(MenuActivity.this, AutoOrdersActivity.class);
											startActivity(intent);
										}
									}
								});
					} else {
						Intent intent = new Intent(this, AutoOrdersActivity.class);
						startActivity(intent);
					}
				} else {

					DialogUtils.YesNoDialog(this, "Вы действительно хотите выйти на смену?",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										getStateService().startWork(new StateService.PacketResultListener() {

											@Override
											public void onResult(ServerBean response) {
												if (response.hasError()) {
													DialogUtils.OkDialog(MenuActivity.this,
															"Не удалось выйти на смену");
												} else {
													Intent intent = new Intent(MenuActivity.this,
															AutoOrdersActivity.class);
													startActivity(intent);
												}
											}
										});
									}
								}
							});

				}
			}
		} else if (v.getId() == R.id.go_auto_order) {

			// Unlike the auto_order branch, this one does not check the mode. If working, the
			// button either resumes from a pause or offers to take one; if not working, it offers
			// to start a shift.
			if (appState != null && appState.working) {

				if (appState.currentStatus.equals(ClientStatus.PAUSE)) {
					DialogUtils.YesNoDialog(this, "Вы действительно хотите вернуться к работе?",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										getStateService().backToWork();
										Intent intent = new Intent(MenuActivity.this, AutoOrdersActivity.class);
										startActivity(intent);
									}
								}
							});
				} else {
					DialogUtils.YesNoDialog(this, "Вы действительно хотите взять перерыв?",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// updateUI runs right after takePause is sent and again
										// when the response arrives, so the labels refresh twice.
										startRequest("Отправка запроса");
										getStateService().takePause(new StateService.PacketResultListener() {

											@Override
											public void onResult(ServerBean response) {
												stopRequest();
												if (response.hasError()) {
													showMessage("Не удалось взять перерыв");
												}
												updateUI();
											}
										});
										updateUI();
									}
								}
							});
				}

			} else {
				DialogUtils.YesNoDialog(this, "Вы действительно хотите выйти на смену?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									getStateService().startWork(new StateService.PacketResultListener() {
										@Override
										public void onResult(ServerBean response) {
											if (response.hasError()) {
												DialogUtils.OkDialog(MenuActivity.this, "Не удалось выйти на смену");
											} else {
												Intent intent = new Intent(MenuActivity.this, AutoOrdersActivity.class);
												startActivity(intent);
											}
										}
									});
								}
							}
						});

			}
		} else if (v.getId() == R.id.parkings || v.getId() == R.id.go_parkings) {
			// Acts only in PARKING mode with at least one parking. For example, parkings with ids
			// 3 and 7 give the channels "parking_orders_3" and "parking_orders_7", passed as the
			// first array of ClientSubsPacket.
			if (appState != null && appState.currentMode == ClientMode.PARKING) {
				AppState state = getAppState();
				if (state != null && state.parkingList.size() > 0) {

					// subscribe to the order channels of every parking
					int count = state.parkingList.size();
					String[] channels = new String[count];
					for (int i = 0; i < count; i++) {
						Parking parking = state.parkingList.get(i);
						channels[i] = "parking_orders_" + parking.id;
					}
					// The response is ignored, and the parking list opens without waiting for it.
					getStateService().sendPacket(new ClientSubsPacket(channels, null),
							new StateService.PacketResultListener() {
								@Override
								public void onResult(ServerBean response) {
								}
							});

					Intent intent = new Intent(this, ParkingListActivity.class);
					startActivity(intent);
				}
			}
		} else if (v.getId() == R.id.exit) {
			showExitDialog(this);
		} else if (v.getId() == R.id.back_to_order_1 || v.getId() == R.id.back_to_order_2) {
			// Both back-to-order links lead to the same active-order screen.
			openActiveOrder();
		} else if (v.getId() == R.id.radio) {
			Intent intent = new Intent(this, RadioActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.information) {
			Intent intent = new Intent(this, InformationActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.history) {
			Intent intent = new Intent(this, SelectHistoryActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Shows a Yes/No dialog and hands the button press to the caller's listener, so each screen
	 * decides what "Yes" does.
	 */
	public static void showExitDialog(final BasicActivity context, DialogInterface.OnClickListener listner) {
		Dialog dialog = DialogUtils.getDialog(context, "Вы действительно хотите выйти из приложения?",
				"Да", "Нет", false, listner);
		dialog.show();
	}

	/**
	 * On "Yes" it sends a packet with "all" as the second array, then calls exitAction at once
	 * without waiting. The process is killed there, so the response callback with stopRequest may
	 * never run.
	 */
	private void showExitDialog(final BasicActivity context) {
		DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					String[] unsubscribes = new String[] { "all" };
					startRequest("Закрываем приложение");

					getStateService().sendPacket(new ClientSubsPacket(null, unsubscribes),
							new StateService.PacketResultListener() {

								@Override
								public void onResult(ServerBean response) {
									stopRequest();
								}
							});
					exitAction(context);
				}
			}
		};
		showExitDialog(context, listner);
	}

	/**
	 * Stops the application, starts the home screen as a new task so the user lands on the
	 * launcher, finishes this activity, and finally kills its own process.
	 */
	public static void exitAction(final BasicActivity context) {
		context.getCurrentApplication().stopApplication();
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(homeIntent);
		context.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onBackPressed() {
		showExitDialog(this);
	}

	@Override
	protected Boolean canOpenActiveOrder() {
		return true;
	}

	@Override
	public void onNewEvent(ServerEventBean event) {
		super.onNewEvent(event);
		updateUI();
	}

	@Override
	public void onLocationChanged() {
		super.onLocationChanged();
		updateUI();
	}

	@Override
	public void onCacheCleared() {
		super.onCacheCleared();
		updateUI();
	}

	@Override
	protected void onResume() {
		app.clearActivities();
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(pauseStarted, new IntentFilter("pause_started_intent"));
		handler.post(updateTask);
	}

	@Override
	protected void onPause() {
		// Pairs with onResume: the receiver is unregistered and the loop is stopped, so nothing
		// refreshes while the screen is paused.
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pauseStarted);
		handler.removeCallbacks(updateTask);
	}

	@Override
	protected void onDestroy() {
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long id) {

		app.currentTaxiService = app.getCurrentServices().get(position);
		if (!app.currentTaxiService.driverLogin.equals("")) {
			login.setText(String.valueOf(app.currentTaxiService.driverLogin));
		}

		if (!app.currentTaxiService.password.equals("")) {
			pass.setText(String.valueOf(app.currentTaxiService.password));
		}

	}

	/**
	 * Reposts itself after UPDATE_DELAY on every run, until onPause removes it.
	 */
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			updateUI();
			handler.postDelayed(this, UPDATE_DELAY);
		}
	};

	/**
	 * Cancelling the old task first means only the newest fetch delivers its result.
	 */
	private void loadingData() {
		if (task != null) {
			task.cancel(true);
		}
		task = new LoadCitysTask(MenuActivity.this);
		task.execute();
	}

	@Override
	public void onLoadingDataPreExecute() {
		DialogUtils.hideLoadingDialog(getSupportFragmentManager());
		DialogUtils.showLoadingDialog(getSupportFragmentManager());
	}

	@Override
	public void onLoadingDataPostExecute(ServerDataBean result) {
		DialogUtils.hideLoadingDialog(getSupportFragmentManager());

		List<ServerGroupBean> listGroups = new ArrayList<ServerGroupBean>();
		if (result == null) {
			updateCityData(listGroups);
		} else {
			if (result.getGroups() != null) {
				for (ServerGroupBean serverGroupBean : result.getGroups()) {
					listGroups.add(serverGroupBean);
				}
			}

			// Servers are split by group id: 1 goes to taxi and 2 goes to freight, and any other
			// id is dropped. For example, servers in groups 1, 2 and 3 give one taxi entry and one
			// freight entry. Both app lists are replaced entirely.
			if (result.getServers() != null) {
				List<TaxiService> tmpTaxiServices = new ArrayList<TaxiService>();
				List<TaxiService> tmpFreightServices = new ArrayList<TaxiService>();
				for (ServerCityBean serverCityBean : result.getServers()) {
					TaxiService taxiService = serverCityBean.convert();
					if (serverCityBean.getGroupId() == 1) {
						tmpTaxiServices.add(taxiService);
					} else if (serverCityBean.getGroupId() == 2) {
						tmpFreightServices.add(taxiService);
					}
				}
				App app = (App) getApplication();
				app.setTaxiServices(tmpTaxiServices);
				app.setFreightServices(tmpFreightServices);
			}

			// When server loading is off, the lists from Constants override anything taken from
			// the result.
			if (!Constants.LOAD_FROM_SERVER) {
				App app = (App) getApplication();
				app.setTaxiServices(Constants.getTaxiServices());
				app.setFreightServices(Constants.getFreightServices());
			}

			// загружаем сохраненную информацию о логинах и паролях
			App pref = (App) getApplication();
			SharedPreferences sPref;
			sPref = getSharedPreferences("preferences", MODE_PRIVATE);
			Gson gson = new Gson();

			Type type;
			ArrayList<TaxiService> list;
			String json;

			type = new TypeToken<ArrayList<TaxiService>>() {
			}.getType();
			// An empty string means nothing has been saved yet. Otherwise saved entries are
			// matched by id and copy their login and password over. Null logins are turned into ""
			// only inside this loop, so only when saved data exists.
			json = sPref.getString("taxi_services", "");
			// With no taxi service list, none of the restore and selection below runs, and
			// updateCityData is not called.
			if (pref.getTaxiServices() != null) {
				if (!json.equals("")) {
					list = gson.fromJson(json, type);
					for (TaxiService taxiServiceSaved : list) {
						for (TaxiService taxiService : pref.getTaxiServices()) {
							if (taxiServiceSaved.id == taxiService.id) {
								taxiService.driverLogin = taxiServiceSaved.driverLogin;
								taxiService.password = taxiServiceSaved.password;
							}
							if (taxiService.driverLogin == null) {
								taxiService.driverLogin = "";
							}
						}
					}
				}

				type = new TypeToken<ArrayList<TaxiService>>() {
				}.getType();
				// Restores freight credentials the same way, from the "freight_services" key.
				json = sPref.getString("freight_services", "");
				if (!json.equals("")) {
					list = gson.fromJson(json, type);
					for (TaxiService taxiServiceSaved : list) {
						for (TaxiService taxiService : pref.getFreightServices()) {
							if (taxiServiceSaved.id == taxiService.id) {
								taxiService.driverLogin = taxiServiceSaved.driverLogin;
								taxiService.password = taxiServiceSaved.password;
							}
							if (taxiService.driverLogin == null) {
								taxiService.driverLogin = "";
							}
						}
					}
				}

				// The defaults are type 1 and id 0. The id is searched only in the list of the
				// stored type, and a match also sets App.PROTOCOL_VERSION.
				int serviceType = sPref.getInt("current_taxi_service_type", 1);
				int serviceId = sPref.getInt("current_taxi_service", 0);
				if (serviceType == 1) {
					for (TaxiService taxiService : app.getTaxiServices()) {
						if (taxiService.id == serviceId) {
							pref.currentTaxiService = taxiService;
							App.PROTOCOL_VERSION = taxiService.protocolVersion;
							break;
						}
					}
				} else if (serviceType == 2) {
					for (TaxiService taxiService : app.getFreightServices()) {
						if (taxiService.id == serviceId) {
							pref.currentTaxiService = taxiService;
							App.PROTOCOL_VERSION = taxiService.protocolVersion;
							break;
						}
					}
				}

				// The stored type is applied even if no service with the stored id was found.
				pref.currentServiceType = serviceType;

				// If no service is current yet, the first taxi service is used, provided the list
				// is not empty.
				if (pref.currentTaxiService == null && pref.getTaxiServices() != null
						&& pref.getTaxiServices().size() > 0) {
					pref.currentTaxiService = pref.getTaxiServices().get(0);
				}
				// Persists the resolved selection and credentials before the spinners are filled.
				pref.savePreferences();

				updateCityData(listGroups);
			}
		}
	}

	/**
	 * Fills the services spinner from the list of the current service type. If none are known, it
	 * offers a retry unless the activity is finishing.
	 */
	private void updateCityData(List<ServerGroupBean> listGroups) {
		App app = (App) getApplication();
		int serviceNumber = 0;
		List<String> list = new ArrayList<String>();
		// serviceNumber becomes the position of the current service, or 0 if it is not found. If
		// there is no service list, the spinner is left empty and a retry is offered.
		if (app != null && app.getCurrentServices() != null) {
			int i = 0;
			for (TaxiService taxiService : app.getCurrentServices()) {
				if (taxiService.equals(app.currentTaxiService)) {
					serviceNumber = i;
				}
				list.add(taxiService.name);
				i++;
			}
		} else {
			// The dialog is skipped while finishing, since it would be attached to a closing
			// activity.
			if (!isFinishing()) {
				DialogUtils
						.YesNoDialog(
								this,
								"Не удалось загрузить информацию о службах такси. Попробовать еще раз?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											loadingData();
										}
									}
								});
			}
		}

		// The type spinner shows the group names in the order received, but its listener maps
		// position 0 to type 1 and every other position to type 2, whatever the names are.
		serviceTypeAdapter.clear();
		for (ServerGroupBean serverGroupBean : listGroups) {
			serviceTypeAdapter.add(serverGroupBean.getName());
		}
		serviceTypeAdapter.notifyDataSetChanged();

		// The selection is restored the same way as in onCreate, now that the adapter has entries.
		if (this.app.currentServiceType == 1) {
			serviceTypes.setSelection(0);
		} else {
			serviceTypes.setSelection(1);
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.taxi_service_spinner_item,
				list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		services.setAdapter(dataAdapter);
		services.setSelection(serviceNumber);
	}

	/**
	 * A static nested class holds no implicit reference to the activity; it reaches it only
	 * through the delegate passed in.
	 */
	private static class LoadCitysTask extends AsyncTask<Void, Void, ServerDataBean> {

		/**
		 * Read once from the "catalog.url" system property, falling back to the built-in address
		 * when the property is unset.
		 */
		private static final String ENDPOINT = System.getProperty("catalog.url", "https://catalog.example/servers.json");
		private LoadingDataCityInterface delegat;

		public LoadCitysTask(LoadingDataCityInterface delegat) {
			this.delegat = delegat;
		}

		@Override
		protected void onPreExecute() {
			// Both callbacks run on the main thread and are skipped if no delegate was given.
			if (delegat != null) {
				delegat.onLoadingDataPreExecute();
			}
		}

		@Override
		protected void onPostExecute(ServerDataBean result) {
			if (delegat != null) {
				delegat.onLoadingDataPostExecute(result);
			}
		}

		@Override
		protected ServerDataBean doInBackground(Void... params) {
			ServerDataBean result = null;
			if (Constants.LOAD_FROM_SERVER) {
				Response response = null;
				OkHttpClient httClient = new OkHttpClient();
				Request request = new Request.Builder().url(ENDPOINT).build();

				try {
					response = httClient.newCall(request).execute();
					byte[] bytes = response.body().bytes();
					ObjectMapper mapper = new ObjectMapper();
					// Unknown JSON properties are ignored, so extra fields from the server do not
					// make parsing fail.
					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					result = mapper.readValue(bytes, ServerDataBean.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				result = new ServerDataBean();
				List<ServerGroupBean> listGroups = new ArrayList<>();
				listGroups.add(new ServerGroupBean(1, "Пассажирские перевозки"));
				listGroups.add(new ServerGroupBean(2, "Грузоперевозки"));
				result.setGroups(listGroups);
				List<ServerCityBean> listServers = new ArrayList<>();
				result.setServers(listServers);
			}
			return result;
		}
	}

}
