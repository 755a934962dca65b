/*
 * Trip receipt screen that shows the fare breakdown of the current taximeter session and, once the
 * driver confirms, reports the trip as finished. onCreate finds every row, label, price and
 * divider, then, if a session exists, hides rows that do not apply, labels the base row by tariff
 * type and fills in amounts, distance and times. onServiceConnect fills the same amounts again
 * once the service link is made. The yes button opens a confirmation dialog whose buttons call
 * back into this activity; confirming sends the finished status through the state service and
 * closes with a result code for the caller.
 */
package com.milavel.driverclient.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milavel.driverclient.Activities.UtilActivities.ListenerActivity;
import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.TariffType;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Utils.DoubleUtil;

public class TaximeterResultActivity extends ListenerActivity implements
        View.OnClickListener, DialogInterface.OnClickListener,
        com.milavel.driverclient.Activities.UtilActivities.OrderActivity {

    /**
     * Intent extra key read into callMode; INTENT_CALL_MODE_CLIENT_NOT_CAME_OUT is one value for
     * it.
     */
    public final static String INTENT_CALL_MODE = "call_mode";

    public static final int INTENT_CALL_MODE_CLIENT_NOT_CAME_OUT = 1;

    /**
     * Callers starting this screen for a result get RESULT_OK after a successful or "forbidden"
     * finish report, or RESULT_CANCELED when there is no current order.
     */
    public final static int REQUEST_CODE_TRIP_RESULT = 1;

    private App app;
    private TextView time;
    private TextView basic;
    private TextView downtime;
    private TextView pause;
    private TextView distance;
    private TextView timePrice;
    private TextView downtimePrice;
    private TextView pausePrice;
    private TextView distancePrice;
    private TextView baggage;
    private TextView baggagePrice;
    private TextView totalPrice;
    private TextView basicPrice;
    private View yes;
    /**
     * Each fare row has a block and a divider view, and both are hidden together so no stray
     * divider is left where a row is gone.
     */
    private View basicBlock;
    private View timeBlock;
    private View timeDelimetr;
    private View waitingBlock;
    private View downtimeDelimeter;
    private View baggageBlock;
    private View baggageDelimeter;
    private View pauseBlock;
    private View pauseDelimeter;
    private View distanceBlock;
    private View distanceDelimetr;

    private int callMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taximeter_result);

        app = (App) getApplication();

        yes = findViewById(R.id.yes);
        yes.setOnClickListener(this);

        // Without the extra, callMode is 0, which is not the not-came-out value 1.
        callMode = getIntent().getIntExtra(INTENT_CALL_MODE, 0);

        basicBlock = findViewById(R.id.basic_block);
        basic = (TextView) findViewById(R.id.basic);
        basicPrice = (TextView) findViewById(R.id.basic_price);
        distanceBlock = findViewById(R.id.distance_block);
        distance = (TextView) findViewById(R.id.distance);
        distancePrice = (TextView) findViewById(R.id.distance_price);
        distanceDelimetr = findViewById(R.id.kilometer_delimetr);
        timeBlock = findViewById(R.id.time_block);
        time = (TextView) findViewById(R.id.time);
        timePrice = (TextView) findViewById(R.id.time_price);
        timeDelimetr = findViewById(R.id.time_delimetr);
        waitingBlock = findViewById(R.id.waiting_block);
        downtime = (TextView) findViewById(R.id.downtime);
        downtimePrice = (TextView) findViewById(R.id.downtime_price);
        downtimeDelimeter = findViewById(R.id.downtime_delimeter);
        pauseBlock = findViewById(R.id.pause_block);
        pause = (TextView) findViewById(R.id.pause);
        pausePrice = (TextView) findViewById(R.id.pause_price);
        pauseDelimeter = findViewById(R.id.pause_delimeter);
        baggageBlock = findViewById(R.id.baggage_block);
        baggage = (TextView) findViewById(R.id.baggage);
        baggagePrice = (TextView) findViewById(R.id.baggage_price);
        baggageDelimeter = findViewById(R.id.baggage_delimeter);
        totalPrice = (TextView) findViewById(R.id.total_price);

        // Without app state or a session nothing is filled, and the views keep their layout
        // defaults.
        if (getAppState() != null && getAppState().taximeterSession != null) {
            double _distancePrice = getAppState().taximeterSession.tariff.distancePrice;
            double _timePrice = getAppState().taximeterSession.tariff.timePrice;
            double _pauseTimePrice = getAppState().taximeterSession.tariff.pausePrice;
            double _waitTimePrice = getAppState().taximeterSession.tariff.waitPrice;
            double _baggagePrice = getAppState().taximeterSession.tariff.baggagePrice;
            double _totalPrice = getAppState().taximeterSession.tariff.totalPrice;
            double _basicPrice = getAppState().taximeterSession.tariff.basicPrice;

            // A component priced at exactly 0 does not apply; for example, distancePrice 0.0 hides
            // both distance_block and kilometer_delimetr.
            if (_distancePrice == 0) {
                distanceBlock.setVisibility(View.GONE);
                distanceDelimetr.setVisibility(View.GONE);
            }
            if (_timePrice == 0) {
                timeBlock.setVisibility(View.GONE);
                timeDelimetr.setVisibility(View.GONE);
            }
            if (_waitTimePrice == 0) {
                waitingBlock.setVisibility(View.GONE);
                downtimeDelimeter.setVisibility(View.GONE);
            }
            if (_pauseTimePrice == 0) {
                pauseBlock.setVisibility(View.GONE);
                pauseDelimeter.setVisibility(View.GONE);
            }

            // Baggage is shown by the session flag, not by price, so a flagged trip shows the row
            // even when its price is 0.
            if (!getAppState().taximeterSession.haveBaggage) {
                baggageBlock.setVisibility(View.GONE);
                baggageDelimeter.setVisibility(View.GONE);
            }

            // tariffType is compared with equals on the session value, so it has to be non-null;
            // types other than FIXED and KILOMETER keep the layout's label.
            if (getAppState().taximeterSession.tariff.tariffType.equals(TariffType.FIXED)) {
                basic.setText("Цена");
            } else if (getAppState().taximeterSession.tariff.tariffType.equals(TariffType.KILOMETER)) {
                basic.setText("Посадка");
            }

            basicPrice.setText(DoubleUtil.doubleToString(_basicPrice));

            double dst_ = getAppState().taximeterSession.tariff.totalDistance;
            // Formatting uses the default locale, so a distance of 12.345 shows as "12.3", or
            // "12,3" under a comma-decimal locale.
            distance.setText(String.format("%.1f", dst_));
            distancePrice.setText(DoubleUtil.doubleToString(_distancePrice));

            // Times are shown as raw numbers from the tariff, with no unit conversion.
            time.setText(String.valueOf(getAppState().taximeterSession.tariff.totalTime));
            timePrice.setText(DoubleUtil.doubleToString(_timePrice));

            downtime.setText(String.valueOf(getAppState().taximeterSession.tariff.addedWaitTime));
            downtimePrice.setText(DoubleUtil.doubleToString(_waitTimePrice));

            pause.setText(String.valueOf(getAppState().taximeterSession.tariff.totalPauseTime));
            pausePrice.setText(DoubleUtil.doubleToString(_pauseTimePrice));

            baggagePrice.setText(DoubleUtil.doubleToString(_baggagePrice));

            totalPrice.setText(DoubleUtil.doubleToString(_totalPrice));
        }

        // Runs only after all views are bound and filled.
        super.initialize();
    }

    @Override
    protected void onServiceConnect() {
        // Refreshes amounts from the session; unlike onCreate it hides only the waiting, pause and
        // baggage rows and leaves the base row label and price as onCreate set them.
        if (getAppState() != null && getAppState().taximeterSession != null) {
            double _distancePrice = getAppState().taximeterSession.tariff.distancePrice;
            double _timePrice = getAppState().taximeterSession.tariff.timePrice;
            double _pauseTimePrice = getAppState().taximeterSession.tariff.pausePrice;
            double _waitTimePrice = getAppState().taximeterSession.tariff.waitPrice;
            double _baggagePrice = getAppState().taximeterSession.tariff.baggagePrice;
            double _totalPrice = getAppState().taximeterSession.tariff.totalPrice;
            double basicPrice = getAppState().taximeterSession.tariff.basicPrice;

            if (_waitTimePrice == 0) {
                waitingBlock.setVisibility(View.GONE);
                downtimeDelimeter.setVisibility(View.GONE);
            }
            if (_pauseTimePrice == 0) {
                pauseBlock.setVisibility(View.GONE);
                pauseDelimeter.setVisibility(View.GONE);
            }

            if (!getAppState().taximeterSession.haveBaggage) {
                baggageBlock.setVisibility(View.GONE);
                baggageDelimeter.setVisibility(View.GONE);
            }

            double dst_ = getAppState().taximeterSession.tariff.totalDistance;
            distance.setText(String.format("%.1f", dst_));
            distancePrice.setText(DoubleUtil.doubleToString(_distancePrice));

            time.setText(String.valueOf(getAppState().taximeterSession.tariff.totalTime));
            timePrice.setText(DoubleUtil.doubleToString(_timePrice));

            downtime.setText(String.valueOf(getAppState().taximeterSession.tariff.addedWaitTime));
            downtimePrice.setText(DoubleUtil.doubleToString(_waitTimePrice));

            pause.setText(String.valueOf(getAppState().taximeterSession.tariff.totalPauseTime));
            pausePrice.setText(DoubleUtil.doubleToString(_pauseTimePrice));

            baggagePrice.setText(DoubleUtil.doubleToString(_baggagePrice));

            totalPrice.setText(DoubleUtil.doubleToString(_totalPrice));
        }
    }

    @Override
    public void onClick(View view) {

        // The base class gets every click first; only the yes button opens the dialog here.
        super.onClick(view);

        if (view.getId() == R.id.yes) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TaximeterResultActivity.this);
            // Both buttons report back to this activity's dialog listener, which tells them apart
            // by the which argument.
            builder.setMessage("Вы действительно хотите завершить поездку?")
                    .setPositiveButton("Да", this)
                    .setNegativeButton("Нет", this);
            AlertDialog alert = builder.create();
            alert.show();

        }
    }


    @Override
    public void onClick(final DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

                // Sending a finish report needs a current order; without one the screen closes at
                // once.
                if (getAppState().currentOrder != null) {

                    // Starts the request with its progress and failure texts; only the success
                    // branch below stops it.
                    startRequest("Отправка чека поездки", "Не удалось отправить чек");
                    getStateService().setFinishedStatus(new StateService.PacketResultListener() {
                        @Override
                        public void onResult(final ServerBean bean) {

                            // A "forbidden" error is handled like success and closes the screen
                            // with RESULT_OK; any other error shows its message after one second
                            // and leaves the screen open, so yes can be pressed again.
                            if (bean.hasError() && !"forbidden".equals(bean.error)) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(bean.errorMessage);
                                    }
                                }, 1000);
                            } else {
                                stopRequest();

                                // The result is set before finish so the caller receives it.
                                setResult(RESULT_OK);
                                finish();
                            }

                        }
                    });

                } else {
                    // The message is posted with a delay while the activity finishes right away,
                    // and RESULT_CANCELED tells the caller the trip was not reported.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showMessage("Нет соединения с сервером");
                        }
                    }, 1000);
                    setResult(RESULT_CANCELED);
                    finish();
                }


                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // Cancelling only closes the dialog; the receipt stays open and nothing is sent.
                dialogInterface.cancel();
                break;
        }
    }

}
