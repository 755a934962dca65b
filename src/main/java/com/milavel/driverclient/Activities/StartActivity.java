/*
 * Splash screen that holds app startup until fine location is granted and the application's state
 * service exists, then opens the menu. onCreate calls checkPermissions, which either calls init at
 * once or asks for the permission and leaves onRequestPermissionsResult to call init or finish.
 * init fits the parking colors kept in App to the current theme, shows the version, and posts the
 * polling runnable on a new Handler. The runnable reposts itself every second until the service
 * appears, starts location there and hands over to MenuActivity, while onDestroy drops any pending
 * poll.
 */
package com.milavel.driverclient.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.milavel.driverclient.App;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Utils.DialogUtils;

public class StartActivity extends Activity {

    private App app;
    /**
     * Created only in init, so it stays null while the permission is still being asked for or was
     * refused.
     */
    private Handler handler;
    private Boolean dialogShown = false;


    // Polls once a second until the state service is available, giving up after ten retries.
    private Runnable checkServiceIsRunning = new Runnable() {

        // Lives in the single runnable instance and is never reset, so every repost counts toward
        // the same limit.
        int tryCount = 0;

        @Override
        public void run() {

            // The first run comes one second after init with tryCount 0, and each failed check
            // adds one, so run 12 sees tryCount 11 and shows the dialog about twelve seconds in;
            // no repost happens then, so polling ends.
            if (tryCount > 10) {
                DialogUtils.OkDialog(StartActivity.this, "Не удалось запустить сервис Zebra, попробуйте еще раз", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            } else if (app.getStateService() != null) {
                // The service is known non-null here, so location tracking starts before the menu
                // is shown.
                app.getStateService().initLocation();
                Intent intent = new Intent(StartActivity.this, MenuActivity.class);
                startActivity(intent);
                // Finishing keeps the splash out of the back stack.
                finish();
            } else {
                handler.postDelayed(checkServiceIsRunning, 1000);
                tryCount++;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);

        checkPermissions();

    }


    private void init() {

        App.log("init");
        app = (App) getApplication();

        // Each color is read by its position in this array, and an attribute missing from the
        // theme falls back to white.
        int[] attrs = new int[] {R.attr.n2_parking_color_1, R.attr.n2_parking_color_2, R.attr.n2_parking_color_3, R
                .attr.n2_parking_color_4, R.attr.n2_parking_color_5, R.attr.n2_parking_color_6};
        TypedArray ta = obtainStyledAttributes(attrs);
        int color1     = ta.getColor(0, Color.WHITE);
        int color2     = ta.getColor(1, Color.WHITE);
        int color3     = ta.getColor(2, Color.WHITE);
        int color4     = ta.getColor(3, Color.WHITE);
        int color5     = ta.getColor(4, Color.WHITE);
        int color6     = ta.getColor(5, Color.WHITE);
        ta.recycle();

        // A stored color not matching any of the six theme colors is replaced: active parking
        // takes the second color, current parking the first.
        if (app.colorActiveParking != color1 && app.colorActiveParking != color2 && app.colorActiveParking != color3
                && app.colorActiveParking != color4 && app.colorActiveParking != color5 && app.colorActiveParking !=
                color6) {
            app.colorActiveParking = color2;
        }

        if (app.colorCurrentParking != color1 && app.colorCurrentParking != color2 && app.colorCurrentParking !=
                color3 && app.colorCurrentParking != color4 && app.colorCurrentParking != color5 && app
                .colorCurrentParking != color6) {
            app.colorCurrentParking = color1;
        }

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, versionName "1.4" and versionCode 27 give "1.4.27", which is shown and
            // also kept in App.
            String appVersion = pi.versionName + "." + pi.versionCode;

            TextView textViewVersion = (TextView) findViewById(R.id.version);
            textViewVersion.setText(appVersion);

            App.appVersion = appVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        handler = new Handler();
        handler.postDelayed(checkServiceIsRunning, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A screen left with back stops waiting for the service.
        if (handler != null) handler.removeCallbacks(checkServiceIsRunning);
        super.onDestroy();
    }

    public void checkPermissions() {

        App.log("checkPermissions");
        // Below API 23 permissions are granted at install time, so init runs directly.
        if (Build.VERSION.SDK_INT >= 23) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                    .PERMISSION_GRANTED) {

                App.log("checkPermissions - true");

                // Request code 1 is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        "123"}, 1);


            } else {
                init();
            }
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 1) {
            App.log("requestCode == 1");
            // Only the first result, fine location, decides; an empty array, as when the request
            // is interrupted, also closes the screen.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            } else {
                init();
            }
        } else {
            App.log("super.onRequestPermissionsResult");
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
