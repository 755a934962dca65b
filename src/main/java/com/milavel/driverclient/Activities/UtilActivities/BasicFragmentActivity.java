/*
 * Fragment-based counterpart of the base activity, without service binding or broadcasts. onCreate
 * removes the title bar, picks a theme from app.uiMode and creates the handler that acts on
 * request timeouts. startRequest shows a progress dialog and posts a delayed timeout message that
 * hides the dialog and shows the error text; stopRequest cancels both, and onDestroy calls it.
 * onResume reapplies keep-screen-on and orientation. The back view finishes the activity, the
 * settings view opens settings without a result, and openNavigator starts a route or store page.
 */
package com.milavel.driverclient.Activities.UtilActivities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.milavel.driverclient.Activities.OrderActivity;
import com.milavel.driverclient.Activities.SettingsActivity;
import com.milavel.driverclient.App;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Utils.DialogUtils;

import java.util.List;

public class BasicFragmentActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Private here, so subclasses cannot post or remove this message code themselves.
     */
    private static final int TRIGGER_REQUEST_TIMEOUT = 7001;

    protected App app;

    private View back;
    private View settings;

    private Handler handler;
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (App)getApplication();
        // Must be called before any content is set, so it runs in onCreate ahead of subclass
        // layout code.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (app.uiMode == 3) {
            super.setTheme(R.style.AppTheme);
        } else if (app.uiMode == 1) {
            super.setTheme(R.style.AppThemeLight);
        } else if (app.uiMode == 2) {
            super.setTheme(R.style.AppThemeDark);
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On timeout the dialog closes; a null error text means no message is shown.
                if(msg.what == TRIGGER_REQUEST_TIMEOUT) {
                    hideProgress();
                    if(msg.obj != null) {
                        showMessage((String)msg.obj);
                    }
                }
            }
        };
    }

    @SuppressWarnings("all")
    protected void useKeepScreenOnFlags() {
        if(app.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void startRequest(String waitingText, final String errorText, int duration) {
        showProgress(waitingText);
        Message msg = handler.obtainMessage(TRIGGER_REQUEST_TIMEOUT, errorText);
        handler.sendMessageDelayed(msg, duration);
    }

    public void startRequest(String waitingText, String errorText) {
        // The default timeout here is 10000 ms (10 s), shorter than the base activity's 35 s.
        startRequest(waitingText, errorText, 10000);
    }

    public void startRequest(String waitingText) {
        startRequest(waitingText, null);
    }

    public void stopRequest() {
        hideProgress();
        handler.removeMessages(TRIGGER_REQUEST_TIMEOUT);
    }

    protected void showMessage(String text) {
        // Always shows on this activity, with no finishing check.
        DialogUtils.OkDialog(this, text);
    }

    protected void showProgress(String text) {
        hideProgress();
        // There is no isFinishing check, unlike in the base activity.
        progressDialog = ProgressDialog.show(this, "", text);
    }

    protected void hideProgress() {
        if(progressDialog != null) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception ex) {

            }
            // Cleared even when dismiss throws, so a failed dialog is not dismissed again.
            progressDialog = null;
        }
    }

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
        if(view.getId() == R.id.back) {
            this.finish();
        }
        else if(view.getId() == R.id.settings) {
            Intent intent = new Intent(this,SettingsActivity.class);
            // Started without a result, so this activity is not recreated after settings change.
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        useKeepScreenOnFlags();
        // Reapplied on every resume so changed settings take effect on return.
        useScreenOrientation();
    }

    @SuppressWarnings("all")
    protected void useScreenOrientation() {
        setRequestedOrientation(app.screenOrientation);
    }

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
        // A pending timeout must not show its message on a screen that is gone.
        stopRequest();
        super.onDestroy();
    }

    /**
     *
     * Переопределяется потомками. Если возможно открыть текущий активный заказ, то вернуть истину
     */
    @SuppressWarnings("all")
    protected Boolean canOpenActiveOrder() {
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

    protected void openNavigator(long x, long y) {
        Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");

        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
        if (infos != null && infos.size() != 0) {
            App.log("Открытие навигатора");

            // Both coordinates are scaled by 1e6, as in the base activity. With a zero coordinate
            // the navigator opens directly at its launch screen, with no question to the user.
            if(x != 0 && y != 0) {
                intent.putExtra("lat_to", (float)(y / 1E6));
                intent.putExtra("lon_to", (float)(x / 1E6));
            }
            else {
                intent = getPackageManager().getLaunchIntentForPackage("ru.yandex.yandexnavi");
            }

            // The route intent or the plain launch intent, whichever was chosen above.
            startActivity(intent);
        }
        else {
            try {
                App.log("Открытие страницы загрузки навигатора в google play");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.yandex.yandexnavi")));
            } catch (ActivityNotFoundException e) {
                App.log("Открытие страницы загрузки навигатора в браузере");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ru.yandex.yandexnavi")));
            }
        }
    }
}
