/*
 * Lets the user pick a history period and opens HistoryActivity for it. The period is either a
 * fixed 30, 60 or 90 days or a custom range. The custom range starts as the last seven days up to
 * today, and tapping either date field opens a picker whose listener stores the chosen year, month
 * and day and redraws both fields. A custom range is passed as second-based start and stop times,
 * while a preset button passes only its day count.
 */
package com.milavel.driverclient.Activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.milavel.driverclient.App;
import com.milavel.driverclient.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SelectHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Months are zero-based, as in Calendar and DatePickerDialog.
     */
    private int year_1;
    private int month_1;
    private int day_1;

    private int year_2;
    private int month_2;
    private int day_2;

    private TextView intervalStart;
    private TextView intervalStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_history);

        // End defaults to today and start to seven days earlier. Calendar.add rolls over months
        // and years, so 3 March gives 24 February in a non-leap year.
        Calendar c = Calendar.getInstance();
        year_2 = c.get(Calendar.YEAR);
        month_2 = c.get(Calendar.MONTH);
        day_2 = c.get(Calendar.DATE);

        c.add(Calendar.DATE, -7);
        year_1 = c.get(Calendar.YEAR);
        month_1 = c.get(Calendar.MONTH);
        day_1 = c.get(Calendar.DATE);

        View dayBtn_1 = findViewById(R.id.day_30);
        View dayBtn_2 = findViewById(R.id.day_60);
        View dayBtn_3 = findViewById(R.id.day_90);

        intervalStart = (TextView) findViewById(R.id.period_start);
        intervalStop = (TextView) findViewById(R.id.period_end);

        View showHistoryBtn = findViewById(R.id.show_history);

        dayBtn_1.setOnClickListener(this);
        dayBtn_2.setOnClickListener(this);
        dayBtn_3.setOnClickListener(this);

        intervalStart.setOnClickListener(this);
        intervalStop.setOnClickListener(this);

        showHistoryBtn.setOnClickListener(this);

        showDates();
    }

    @SuppressLint("SimpleDateFormat")
    private void showDates() {
        App.log("showFates");
        // set changes only the date fields; the current time of day stays, but the dd.MM.yyyy
        // format does not show it.
        Calendar c1 = Calendar.getInstance();
        c1.set(year_1,month_1,day_1);

        Calendar c2 = Calendar.getInstance();
        c2.set(year_2,month_2,day_2);

        App.log(new SimpleDateFormat("dd.MM.yyyy").format(c1.getTime()));

        intervalStart.setText(new SimpleDateFormat("dd.MM.yyyy").format(c1.getTime()));
        intervalStop.setText(new SimpleDateFormat("dd.MM.yyyy").format(c2.getTime()));
    }

    DatePickerDialog.OnDateSetListener onStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            year_1 = year;
            month_1 = monthOfYear;
            day_1 = dayOfMonth;

            showDates();
        }
    };

    DatePickerDialog.OnDateSetListener onEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            year_2 = year;
            month_2 = monthOfYear;
            day_2 = dayOfMonth;

            showDates();
        }
    };

    @Override
    public void onClick(View v) {
        // Stays 0 unless a preset button was clicked, which is what keeps other clicks from
        // sending a dayCount intent below.
        int dayCount = 0;

        if(v.getId() == R.id.day_30)
            dayCount = 30;
        else if(v.getId() == R.id.day_60)
            dayCount = 60;
        else if(v.getId() == R.id.day_90)
            dayCount = 90;
        else if(v.getId() == R.id.period_start) {
            showStartDateDialog();
        }
        else if(v.getId() == R.id.period_end) {
            showStopDateDialog();
        }
        else if(v.getId() == R.id.show_history) {
            Calendar c = Calendar.getInstance();
            // The time of day is set to 00:00:00. The value is seconds since the epoch, narrowed to
            // int.
            c.set(year_1,month_1,day_1,0,0,0);
            int start_time = (int) (c.getTime().getTime() / 1000);

            c = Calendar.getInstance();
            c.set(year_2,month_2,day_2,0,0,0);
            // Stop is the day after the end date, so the end day is included; for example, an end
            // of 10.05 gives a stop on 11.05, 00:00:00.
            c.add(Calendar.DATE, 1);
            int stop_time = (int) (c.getTime().getTime() / 1000);

            Intent intent = new Intent(this, HistoryActivity.class);
            intent.putExtra("intervalStart", start_time);
            intent.putExtra("intervalStop", stop_time);
            startActivity(intent);
        }

        if(dayCount != 0) {
            Intent intent = new Intent(this, HistoryActivity.class);
            intent.putExtra("dayCount", dayCount);
            startActivity(intent);
        }
    }

    /**
     * The picker opens on the stored start date, and its listener writes the chosen date back.
     */
    void showStartDateDialog() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, onStartDateSetListener, year_1, month_1, day_1);
        datePickerDialog.show();
    }

    /**
     * Same as the start picker, but for the end date fields.
     */
    void showStopDateDialog() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, onEndDateSetListener, year_2, month_2, day_2);
        datePickerDialog.show();
    }
}
