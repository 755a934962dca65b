/*
 * Lets the driver pick a meet time for the order text passed in "ordStr", then returns it to the
 * caller. Each of the four buttons puts a "meetTime" string extra, sets result code 1 and
 * finishes. AutoOrdersActivity parses the extra and treats "0" as a cancel.
 */
package com.milavel.driverclient.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milavel.driverclient.R;

/**
 * Диалоговое окно, выбора времени подачи от водителя.
 */
public class ChoiceTimeActivity extends ActionBarActivity implements View.OnClickListener{
    Button meet5;
    Button meet10;
    Button meet15;
    Button meetCancel;
    TextView orderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_time);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        meet5 = (Button)findViewById(R.id.meet5);
        meet10 = (Button)findViewById(R.id.meet10);
        meet15 = (Button)findViewById(R.id.meet15);
        meetCancel = (Button)findViewById(R.id.meetCancel);
        orderInfo = (TextView)findViewById(R.id.orderInfo);

        meet5.setOnClickListener(this);
        meet10.setOnClickListener(this);
        meet15.setOnClickListener(this);
        meetCancel.setOnClickListener(this);

        Intent intent = getIntent();
        // Shows the confirmation text built in AutoOrdersActivity.onItemClick.
        orderInfo.setText(intent.getStringExtra("ordStr"));
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.meet5:
                // The values are strings because the caller reads them with getStringExtra and
                // Integer.parseInt. Every button, cancel included, returns result code 1, so only
                // the "0" value marks a cancel.
                intent.putExtra("meetTime","300");
                setResult(1, intent);
                finish();
                break;
            case R.id.meet10:
                intent.putExtra("meetTime","600");
                setResult(1, intent);
                finish();
                break;
            case R.id.meet15:
                intent.putExtra("meetTime","900");
                setResult(1, intent);
                finish();
                break;
            case R.id.meetCancel:
                intent.putExtra("meetTime","0");
                setResult(1,intent);
                finish();
                break;
        }
    }
}
