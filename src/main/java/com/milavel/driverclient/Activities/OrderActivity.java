/*
 * Shows the driver's current order and moves it through its stages: driving to the client, waiting
 * for the client, then the trip or downtime, then finishing. While the screen is resumed, a
 * Handler re-runs updateUI every second, reading the shared app state and the taximeter session
 * that the state service also uses. Each action button asks for confirmation in a yes/no dialog
 * and then sends a status change through the state service. Only a successful reply changes the
 * local status and redraws the screen. Finishing the trip opens TaximeterResultActivity with
 * request code 1, and onActivityResult closes the order and, in AUTO mode, asks whether to stay on
 * shift.
 */
package com.milavel.driverclient.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milavel.driverclient.Activities.UtilActivities.ListenerActivity;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.Api.ClientStatus;
import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.TaximeterSession;
import com.milavel.driverclient.Model.TaximeterStatus;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Model.NewCheckPoint;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Utils.DialogUtils;
import com.milavel.driverclient.Utils.DoubleUtil;
import com.milavel.driverclient.Utils.StringUtil;
import com.milavel.driverclient.Utils.TimeUtil;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Relies on inherited helpers such as getAppState, getStateService, getGpsState, startRequest,
 * stopRequest and showMessage. Every handler here reads that shared state again instead of caching
 * it.
 */
public class OrderActivity extends ListenerActivity implements View.OnClickListener, com.milavel.driverclient.Activities.UtilActivities.OrderActivity
{
  /**
   * The handler and updateTask together form the refresh loop; the same updateTask instance must
   * be posted and removed so that removeCallbacks in onPause finds it.
   */
  private Handler   handler;
  private UpdateTask updateTask;
  /**
   * Milliseconds, as expected by Handler.postDelayed, so the screen refreshes about once per
   * second.
   */
  private final int  UPDATE_DELAY = 1000;

  private TextView status;
  private TextView timeMinute, timeSecond;
  private TextView address1, address2, address3, address4;
  private TextView comment;
  private TextView call;
  private TextView price;
  private TextView speed;
  private TextView distance;
  private TextView tariffName;
  private TextView timeHint;
  private View     navigator;
  private View     awaitClient;
  private View     clientNotCame;
  private View     go;
  private View     finishTrip;
  private Button   onPlace;
  private View     taximeterBlock;

  private App              app;
  private SharedPreferences prefs;

  private Drawable icEnableDowntime;
  private Drawable icDisableDowntime;

  /**
   * Seconds by which the device clock is ahead of the server clock, set when the driver confirms
   * arrival and subtracted from the wait timer. For example, device 1000100 and server 1000000
   * give 100. It stays 0 in a new instance of this screen until arrival is confirmed again.
   */
  public int delta;
  /**
   * Used only by the client-waiting branch of updateUI; the driving-to-client branch declares
   * locals with the same names that hide these fields.
   */
  int startTime;
  int endTime;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_order);

    app = (App) getApplication();

    handler = new Handler();

    // Resolves two theme attributes to the downtime menu icons; the array is recycled only after
    // both drawables have been read.
    TypedArray ta = obtainStyledAttributes(new int[]{R.attr.n2_ic_enable_downtime, R.attr.n2_ic_disable_downtime});
    icEnableDowntime = ta.getDrawable(0);
    icDisableDowntime = ta.getDrawable(1);
    ta.recycle();

    updateTask = new UpdateTask();

    awaitClient = findViewById(R.id.await_client);
    clientNotCame = findViewById(R.id.client_not_came);
    go = findViewById(R.id.go);
    finishTrip = findViewById(R.id.finish_trip);

    status = (TextView) findViewById(R.id.status);
    timeMinute = (TextView) findViewById(R.id.time_minute);
    timeSecond = (TextView) findViewById(R.id.time_second);
    address1 = (TextView) findViewById(R.id.address_1);
    address2 = (TextView) findViewById(R.id.address_2);
    address3 = (TextView) findViewById(R.id.address_3);
    address4 = (TextView) findViewById(R.id.address_4);
    comment = (TextView) findViewById(R.id.comment);
    call = (TextView) findViewById(R.id.call_client);
    navigator = findViewById(R.id.navigator);
    price = (TextView) findViewById(R.id.price);
    speed = (TextView) findViewById(R.id.speed);
    distance = (TextView) findViewById(R.id.distance);
    taximeterBlock = findViewById(R.id.taximeter_block);
    tariffName = (TextView) findViewById(R.id.tariff_name);
    timeHint = (TextView) findViewById(R.id.time_hint);

    // One listener serves all six clickable views, and onClick dispatches on the view id.
    call.setOnClickListener(this);
    navigator.setOnClickListener(this);
    awaitClient.setOnClickListener(this);
    go.setOnClickListener(this);
    clientNotCame.setOnClickListener(this);
    finishTrip.setOnClickListener(this);

    // With no app state yet, updateUI changes nothing beyond hiding the buttons, so this first
    // pass may leave the screen empty until onServiceConnect draws it again.
    updateUI();

    super.initialize();
  }

  @Override
  protected void onServiceConnect()
  {
    // Once the service is connected the state becomes available, so the screen is drawn again with
    // real data.
    updateUI();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    App.log("onResume");

    // Rebuilds the menu so the downtime icon matches the current taximeter status, then starts the
    // loop at once; UpdateTask reschedules itself after each run.
    supportInvalidateOptionsMenu();
    handler.post(updateTask);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    App.log("onPause");

    // Stops the loop; otherwise updateUI would keep running once a second while the screen is not
    // visible.
    handler.removeCallbacks(updateTask);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    // The downtime toggle appears only during the trip stage. Its item id 3 is what
    // onOptionsItemSelected checks, and its icon offers to end downtime when the session is
    // already in downtime.
    if (isTrip() && getAppState() != null && getAppState().taximeterSession != null)
    {
      MenuItem downtimeItem = menu.add(Menu.NONE, 3, 0, "");
      if (getAppState().taximeterSession.status.equals(TaximeterStatus.DOWNTIME))
      {
        downtimeItem.setIcon(icDisableDowntime);

      }
      else
      {
        downtimeItem.setIcon(icEnableDowntime);
      }
      MenuItemCompat.setShowAsAction(downtimeItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {

    boolean handled;
    // Item 3 flips the session between downtime and trip. The screen and menu are then refreshed
    // so the timer source and the icon follow the new status at once.
    if (item.getItemId() == 3)
    {
      if (getAppState() != null)
      {
        if (getAppState().taximeterSession.status.equals(TaximeterStatus.DOWNTIME))
        {
          getAppState().taximeterSession.stopDowntime();
        }
        else
        {
          getAppState().taximeterSession.startDowntime();
        }
      }
      updateUI();
      supportInvalidateOptionsMenu();
      handled = true;
    }
    else
    {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Every action button and the taximeter block are hidden first, so only the branch matching the
   * current state shows its own set. If no branch matches, all stay hidden. Without a current
   * order the screen closes; without a state yet it waits for one.
   */
  private void updateUI()
  {
    awaitClient.setVisibility(View.GONE);
    clientNotCame.setVisibility(View.GONE);
    go.setVisibility(View.GONE);
    finishTrip.setVisibility(View.GONE);
    taximeterBlock.setVisibility(View.GONE);

    if (getAppState() != null && getAppState().currentOrder != null)
    {
      int    minute       = 0;
      int    second       = 0;
      Date   diff         = null;

      // Any status other than FREE starts a taximeter that has not started yet, so reopening the
      // screen mid-order resumes metering without a button press.
      if (!getAppState().currentStatus.equals(ClientStatus.FREE) && !getAppState().taximeterSession.isStarted())
      {
        getAppState().taximeterSession.start();
      }

      if (getAppState().currentStatus.equals(ClientStatus.FREE))
      {
        status.setText("Еду за клиентом");
        awaitClient.setVisibility(View.VISIBLE);
        clientNotCame.setVisibility(View.GONE);
        go.setVisibility(View.GONE);
        finishTrip.setVisibility(View.GONE);
        taximeterBlock.setVisibility(View.GONE);
        timeHint.setText("Клиент дольше ждать\nне будет");

        // While driving to the client the timer counts down to the order's takeTime. Once that
        // time has passed, diff stays null and the timer shows 00:00. For example, takeTime
        // 1000300 at now 1000000 leaves 300 s, shown as 05:00.
        int startTime = TimeUtil.unixTimestamp();
        int endTime   = 0;
        if (getAppState().currentOrder != null)
        {
          endTime = getAppState().currentOrder.takeTime;
        }

        if (endTime - startTime > 0)
        {
          diff = new Date((endTime - startTime) * 1000);
        }

        if (price != null)
        {
          if (getAppState().currentOrder.tariff != null)
          {
            // Before metering, the price field shows the tariff's base price as an estimate, or
            // stays blank without a tariff.
            price.setText(DoubleUtil.doubleToString(getAppState().currentOrder.tariff.basePrice()));
          }
          else
          {
            price.setText("");
          }
        }
      }

      else if (getAppState().taximeterSession != null && getAppState().taximeterSession.status.equals(TaximeterStatus.CLIENT_WAITING))
      {
        status.setText("Жду клиента");
        awaitClient.setVisibility(View.GONE);
        clientNotCame.setVisibility(View.VISIBLE);
        go.setVisibility(View.VISIBLE);
        finishTrip.setVisibility(View.GONE);
        taximeterBlock.setVisibility(View.GONE);
        timeHint.setText("Время ожидания\nклиента");

        // The wait timer runs from the session's clientStartWaitTime to the device's current time,
        // both in seconds, corrected by delta.
        startTime = getAppState().taximeterSession.clientStartWaitTime;
        endTime = TimeUtil.unixTimestamp();

        App.log(String.format("startTime: %s",String.valueOf(startTime)));
        App.log(String.format("endTime: %s",String.valueOf(endTime)));
        // For a pre-booked order (arrivalTime above 0), a negative wait is shown by its size, so
        // the timer counts down to the wait start and then up from it. For example, start 1000600,
        // now 1000000 and delta 0 give -600, shown as 10:00. A regular order uses the signed
        // difference directly.
        if (getAppState().currentOrder.arrivalTime > 0)
        {
          //заказ с вбитым временем
          if(endTime - startTime - delta > 0)
          {
            diff = new Date((endTime - startTime - delta) * 1000);
            App.log(String.format("Predvar order, true: %s",String.valueOf(endTime - startTime - delta)));
          }
          else
          {
            diff = new Date((startTime - endTime + delta) * 1000);
            App.log(String.format("Predvar order, false: %s",String.valueOf(endTime - startTime - delta)));
          }
        }
        else
        {
          //обычный заказ
          diff = new Date((endTime - startTime - delta) * 1000);
          App.log(String.format("Simple order: %s",String.valueOf(endTime - startTime - delta)));
        }
        App.log(String.format("diff: %s", String.valueOf(diff)));
        if (price != null)
        {
          if (getAppState().currentOrder.tariff != null)
          {
            // While waiting, the price field shows the taximeter's running price, and it is blank
            // only when the order has no tariff.
            price.setText(DoubleUtil.doubleToString(getAppState().taximeterSession.price));
          }
          else
          {
            price.setText("");
          }
        }
      }

      else if (getAppState().taximeterSession != null && (getAppState().taximeterSession.status.equals(TaximeterStatus.TRIP) || getAppState().taximeterSession.status.equals(TaximeterStatus.DOWNTIME)))
      {
        // Trip and downtime share this layout, with the finish button and the taximeter block
        // visible; only the hint text and the timer source differ.
        status.setText("Мчусь на адрес");
        if (getAppState().taximeterSession != null && getAppState().taximeterSession.status.equals(TaximeterStatus.DOWNTIME))
        {
          timeHint.setText("Простой");
        }
        else
        {
          timeHint.setText("Время\nв пути");
        }
        awaitClient.setVisibility(View.GONE);
        clientNotCame.setVisibility(View.GONE);
        go.setVisibility(View.GONE);
        finishTrip.setVisibility(View.VISIBLE);
        taximeterBlock.setVisibility(View.VISIBLE);

        if (getAppState().taximeterSession != null)
        {
          tariffName.setText(getAppState().taximeterSession.tariff.tariffType.toString());
          if (getAppState().taximeterSession.status.equals(TaximeterStatus.DOWNTIME))
          {
            // Both downtime and elapsedTime are passed to Date as milliseconds, so the timer shows
            // the downtime total in downtime and the whole trip time otherwise.
            diff = new Date(getAppState().taximeterSession.downtime);
          }
          else
          {
            diff = new Date(Math.round(getAppState().taximeterSession.elapsedTime));
          }
        }

        String speedString = "";
        if (getGpsState() != null)
        {
          if (getGpsState().gpsSpeed != null)
          {
            // Multiplies by 3.6, the factor from metres per second to kilometres per hour, and
            // truncates: 10.0 becomes 36. With no GPS state the field is blank; with state but no
            // speed it reads 0.
            int curSpeed = (int) (getGpsState().gpsSpeed * 3.6);
            speedString = String.valueOf(curSpeed);
          }
          else
          {
            speedString = "0";
          }
        }
        // Right-aligns the speed in a 10-character field, so "36" is shown after eight spaces.
        speed.setText(padLeft(speedString, 10));

        double localTripDistance = 0d;
        if (getAppState().taximeterSession != null)
        {
          // Divides the session distance by 1000 and shows one decimal, so 12345 becomes 12.3; the
          // decimal separator follows the default locale.
          localTripDistance = (double) getAppState().taximeterSession.distance / 1000d;
        }
        String tripDistanceString = String.format("%.1f", localTripDistance);
        distance.setText(tripDistanceString);

        if (getAppState().taximeterSession != null && getAppState().taximeterSession.price != null)
        {
          price.setText(DoubleUtil.doubleToString(getAppState().taximeterSession.price));

        }
        else
        {
          // Without a session price the field shows 0, so it is never left empty during the trip.
          price.setText("0");
        }
      }

      // diff counts from the epoch, so whole minutes and seconds are taken from it directly, in no
      // time zone; an hour shows as 60 minutes. A branch that leaves diff null shows 00:00.
      if (diff != null)
      {
        minute = (int) (diff.getTime() / 60000);
        second = (int) (diff.getTime() / 1000 % 60);
      }

      // Pads to two digits, so 5 shows as 05; more than 99 minutes shows three digits.
      DecimalFormat decimalFormat = new DecimalFormat("00");
      timeMinute.setText(decimalFormat.format(minute));
      timeSecond.setText(decimalFormat.format(second));

      // The pickup point is always shown, with its parking details added by getAddressWithParking.
      NewCheckPoint point = getAppState().currentOrder.sourcePoint;
      address1.setText(point.getAddressWithParking(app));
      address1.setVisibility(View.VISIBLE);


      // Fills address2 to address4 from the first three destination points in order and hides the
      // fields with no point. For example, two points show address2 and address3 and hide
      // address4; points after the third are not shown.
      int i = 1;
      for (; i < 4; i++)
      {
        if (getAppState().currentOrder.destinationPoints != null && getAppState().currentOrder.destinationPoints.size() >= i)
        {
          NewCheckPoint p = getAppState().currentOrder.destinationPoints.get(i - 1);
          if (i == 1)
          {
            address2.setText(p.getAddressWithParking(app));
            address2.setVisibility(View.VISIBLE);
          }
          else if (i == 2)
          {
            address3.setText(p.getAddressWithParking(app));
            address3.setVisibility(View.VISIBLE);
          }
          else if (i == 3)
          {
            address4.setText(p.getAddressWithParking(app));
            address4.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (i == 1)
          {
            address2.setVisibility(View.GONE);
          }
          else if (i == 2)
          {
            address3.setVisibility(View.GONE);
          }
          else if (i == 3)
          {
            address4.setVisibility(View.GONE);
          }
        }
      }

      // The order name always comes first, and the note is added on its own line only when the
      // order comment is not empty.
      String commentString = getAppState().currentOrder.name;
      if (!TextUtils.isEmpty(getAppState().currentOrder.comment))
      {
        commentString += "\nПримечание: " + getAppState().currentOrder.comment;
      }
      comment.setText(commentString);

      call.setText(getAppState().currentOrder.phone);
    }
    else if (getAppState() != null)
    {
      // A state with no current order means the order has ended elsewhere, so the screen closes;
      // with no state at all it keeps waiting.
      finish();
    }
  }

  @Override
  public void onClick(final View view)
  {
    // All actions below need the app state, so taps before the service has supplied it do nothing.
    super.onClick(view);

    if (getAppState() != null)
    {
      if (view.getId() == R.id.call_client)
      {
        // On API 23 and above, the call starts only if CALL_PHONE is already granted. Otherwise
        // permission is requested with code 3, and this handler does not place the call on that
        // tap.
        String uri = "tel:" + getAppState().currentOrder.phone;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
        if (Build.VERSION.SDK_INT >= 23)
        {
          if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
          {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.CALL_PHONE},
                                              3);
          }
          else
          {
            startActivity(intent);
          }
        }
        else
        {
          startActivity(intent);
        }
      }
      else if (view.getId() == R.id.await_client)
      {

        DialogUtils.YesNoDialog(this,
                                "Вы на месте?",
                                new DialogInterface.OnClickListener()
                                {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                  {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                      // Confirming arrival replaces any existing session with a
                                      // new one for this order. For an order with a nonzero
                                      // startTime, the wait start is taken from that order time.
                                      TaximeterSession taximeterSession = new TaximeterSession(getStateService(), getAppState().currentOrder);
                                      if (getAppState().currentOrder.startTime != 0)
                                      {
                                        taximeterSession.clientStartWaitTime = getAppState().currentOrder.startTime;
                                      }
                                      // The session is stored before the server replies, so it
                                      // stays in place even if the status change fails.
                                      getAppState().taximeterSession = taximeterSession;

                                      startRequest(getString(R.string.changing_status_progress));
                                      getStateService().mTimeRunnable.run();

                                      // Only a successful reply switches the local status to
                                      // INVITE_CLIENT and redraws the screen; an error leaves the
                                      // driving-to-client layout in place.
                                      getStateService().setClientWaitStatus(new StateService.PacketResultListener()
                                      {
                                        @Override
                                        public void onResult(ServerBean bean)
                                        {
                                          stopRequest();
                                          if (bean.hasError())
                                          {
                                            showMessage("Не удалось изменить статус заказа, попробуйте позднее");
                                          }
                                          else
                                          {
                                            getStateService().setStatus(ClientStatus.INVITE_CLIENT);
                                            updateUI();
                                          }
                                          supportInvalidateOptionsMenu();
                                        }
                                      });
                                      // Device seconds minus the service's reported server time
                                      // gives the clock offset that the wait timer subtracts on
                                      // each refresh.
                                      delta = Math.round((System.currentTimeMillis() / 1000) - service.getTime_now());
                                      App.log(String.format("delta: %s",String.valueOf(delta)));
                                    }
                                  }
                                }
        );
      }
      else if (view.getId() == R.id.client_not_came)
      {
        DialogUtils.YesNoDialog(this, "Клиент действительно не вышел?", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              startRequest("Изменение статуса");
              getStateService().setClientNotCameOut(new StateService.PacketResultListener()
              {
                @Override
                public void onResult(ServerBean bean)
                {
                  stopRequest();
                  if (bean.hasError())
                  {
                    if (StringUtil.isEmpty(bean.errorMessage))
                    {
                      showMessage("Ошибка при смене статуса заказа, попробуйте позднее");
                    }
                    else
                    {
                      showMessage(bean.errorMessage);
                    }
                  }
                  else
                  {
                    // On success the wait is measured up to now, the client is marked as not
                    // having come out, and the price is recomputed before finishOrder. History is
                    // saved only when the session has a tariff.
                    getAppState().taximeterSession.waitTime = (long) (TimeUtil.unixTimestamp() - getAppState().taximeterSession.clientStartWaitTime);
                    getAppState().taximeterSession.clientCameOut = false;
                    getAppState().taximeterSession.calculatePrice();

                    Boolean saveInHistory = false;
                    if (getAppState().taximeterSession != null && getAppState().taximeterSession.tariff != null)
                    {
                      saveInHistory = true;
                    }
                    getStateService().finishOrder(saveInHistory,ClientStatus.CLIENT_NOT_COME);

                    finish();
                  }
                }
              });
            }
          }
        });
      }
      else if (view.getId() == R.id.go)
      {
        DialogUtils.YesNoDialog(this,
                                "Вы действительно хотите поехать?",
                                new DialogInterface.OnClickListener()
                                {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                  {
                                    // Starting the trip needs a tariff; without one, confirming
                                    // only refreshes the menu. The baggage question appears only
                                    // when the tariff charges for baggage, and any answer other
                                    // than yes starts the trip without baggage.
                                    if (which == DialogInterface.BUTTON_POSITIVE
                                      && getAppState().currentOrder.tariff != null)
                                    {
                                      if (getAppState().currentOrder.tariff.baggageCost > 0.00 )
                                      {
                                          DialogUtils.YesNoDialog(OrderActivity.this, "Есть ли багаж?", new DialogInterface.OnClickListener()
                                          {
                                            @Override
                                            public void onClick(DialogInterface baggageDialog, int baggageAnswer)
                                            {
                                              if(baggageAnswer == DialogInterface.BUTTON_POSITIVE)
                                              {
                                                startTrip(true);
                                              }
                                              else
                                              {
                                                startTrip(false);
                                              }
                                            }
                                          });
                                      }
                                      else
                                      {
                                        startTrip(false);
                                      }
                                    }
                                    supportInvalidateOptionsMenu();
                                  }
                                }
        );
      }
      else if (view.getId() == R.id.navigator)
      {
        // During the trip the navigator is sent to the destination coordinates; before it, to the
        // pickup coordinates.
        App.log("Координаты заказа x:"+String.valueOf(getAppState().currentOrder.x)+", y:"+String.valueOf(getAppState().currentOrder.y));
        if(isTrip())
        {
          openNavigator(getAppState().currentOrder.dest_x, getAppState().currentOrder.dest_y);
        }
        else
        {
          openNavigator(getAppState().currentOrder.x, getAppState().currentOrder.y);
        }
      }
      else if (view.getId() == R.id.finish_trip)
      {
        // The taximeter is stopped before the result screen opens; request code 1 is matched in
        // onActivityResult, which restarts the session if that screen is not confirmed.
        if (getAppState().taximeterSession != null)
        {
          getAppState().taximeterSession.stop();
          Intent intent = new Intent(this, TaximeterResultActivity.class);
          startActivityForResult(intent, 1);
        }
      }
      supportInvalidateOptionsMenu();
    }
  }

  private boolean isTrip()
  {
    // True once the order has left FREE and the session is not waiting for the client; a missing
    // session also counts as a trip.
    return getAppState() != null
      && !getAppState().currentStatus.equals(ClientStatus.FREE)
      && (getAppState().taximeterSession == null || !getAppState().taximeterSession.status.equals(TaximeterStatus.CLIENT_WAITING));
  }

  /**
   * On success the status becomes CLIENT_IN_CAR and the session records the wait from
   * clientStartWaitTime to its currentTime and the baggage flag. It then calls start and startTrip
   * in that order. On error nothing changes, and the waiting layout remains.
   */
  private void startTrip(final Boolean haveBaggage)
  {
    startRequest(getString(R.string.changing_status_progress));
    getStateService().setClientInCarStatus(new StateService.PacketResultListener()
    {
      @Override
      public void onResult(ServerBean bean)
      {
        stopRequest();
        if (bean.hasError())
        {
          showMessage("Ошибка при смене статуса заказа, попробуйте позднее");
        }
        else
        {
          getStateService().setStatus(ClientStatus.CLIENT_IN_CAR);
          if (getAppState().taximeterSession != null)
          {
            getAppState().taximeterSession.waitTime = (long) (getAppState().taximeterSession.currentTime - getAppState().taximeterSession.clientStartWaitTime);
            getAppState().taximeterSession.haveBaggage = haveBaggage;
            getAppState().taximeterSession.start();
            getAppState().taximeterSession.startTrip();
          }
          updateUI();
          supportInvalidateOptionsMenu();
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
      case 1:
        if (resultCode == RESULT_OK)
        {
          // A confirmed result closes the order and saves it to history. In AUTO mode the
          // stay-on-shift question follows after one second; otherwise the screen closes.
          getStateService().finishOrder(true, ClientStatus.ORDER_COMPLETE);
          if(getAppState().currentMode.equals(ClientMode.AUTO)){
            handler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                resultTrip();
              }
            }, 1000);
          }
          else {
            finish();
          }
        }
        else
        {
          // Any result other than OK, including backing out, restarts the stopped taximeter so the
          // trip goes on.
          getAppState().taximeterSession.start();
        }
        break;
    }
  }

  /**
   * The yes/no dialog is shown on the application's current activity. Yes asks the service to
   * start work, and No asks it to take a pause.
   */
  private void resultTrip()
  {
    DialogUtils.YesNoDialog(getCurrentApplication().getCurrentActivity(),
                            "Остаться на смене",
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (which == DialogInterface.BUTTON_POSITIVE)
          {
            startRequest("Отправка запроса");
            getStateService().startWork(new StateService.PacketResultListener()
            {
              @Override
              public void onResult(ServerBean bean)
              {
                stopRequest();
                // On a failed request an OK dialog closes the screen when tapped, and a
                // four-second timer closes it anyway; success closes it at once.
                if (bean.hasError())
                {
                  DialogUtils.OkDialog(getCurrentApplication().getCurrentActivity(),
                                       "Не удалось остаться на смене",
                                       new DialogInterface.OnClickListener()
                                       {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i)
                                         {
                                           finish();
                                         }
                                       }
                  );
                  handler.postDelayed(
                    new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        finish();
                      }
                    },4000);
                }
                else
                {
                  finish();
                }
              }
            });
          }
          else if (which == DialogInterface.BUTTON_NEGATIVE)
          {
            startRequest("Отправка запроса");
            getStateService().takePause(new StateService.PacketResultListener()
            {
              @Override
              public void onResult(ServerBean bean)
              {
                stopRequest();
                // Handled the same way as the stay-on-shift request: a tap on the error dialog or
                // the four-second timer closes the screen, and success closes it at once.
                if (bean.hasError())
                {
                  DialogUtils.OkDialog(getCurrentApplication().getCurrentActivity(),
                                       "Не удалось встать на паузу",
                                       new DialogInterface.OnClickListener()
                                       {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i)
                                         {
                                           finish();
                                         }
                                       }
                  );
                  handler.postDelayed(
                    new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        finish();
                      }
                    },4000);
                }
                else
                {
                  finish();
                }
              }
            });
          }
        }
      }
    );
  }

  /**
   * Left-justifies s to width n, so padRight("ab", 4) gives "ab" followed by two spaces; a string
   * longer than n is returned unchanged.
   */
  public static String padRight(String s, int n)
  {
    return String.format("%1$-" + n + "s", s);
  }

  public static String padLeft(String s, int n)
  {
    // Right-justifies s to width n by padding on the left, so padLeft("7", 3) gives "  7".
    return String.format("%1$" + n + "s", s);
  }

  /**
   * Each run redraws the screen and schedules itself again, so the loop continues until onPause
   * removes it.
   */
  private class UpdateTask implements Runnable
  {
    @Override
    public void run()
    {
      updateUI();
      handler.postDelayed(this, UPDATE_DELAY);
    }
  }
}
