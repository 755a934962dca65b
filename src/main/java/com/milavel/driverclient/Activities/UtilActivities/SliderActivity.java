/*
 * Adds a sliding drawer to the basic activity setup, with a handle button that shows an up arrow
 * while the drawer is closed and a down arrow while it is open. initialize finds both views in the
 * current layout, so it must run after the content view is set; layouts without them leave the
 * fields null.
 */
package com.milavel.driverclient.Activities.UtilActivities;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.SlidingDrawer;

import com.milavel.driverclient.R;

public class SliderActivity extends BasicActivity implements SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener {

    private SlidingDrawer slidingDrawer;
    private Button sliderHandle;

    private Drawable arrowUp;
    private Drawable arrowDown;

    @Override
    protected void initialize() {

        super.initialize();

        slidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
        sliderHandle = (Button) findViewById(R.id.slider_handle);



        if (slidingDrawer != null) {
            slidingDrawer.setOnDrawerOpenListener(this);
            slidingDrawer.setOnDrawerCloseListener(this);
        }

        // When the layout has a handle, the handle and the drawer both start hidden.
        if (sliderHandle  != null) {
            sliderHandle.setVisibility(View.GONE);
            slidingDrawer.setVisibility(View.GONE);
        }

        // The drawer callbacks swap between these two images, so they are loaded once here during
        // setup.
        arrowUp = getResources().getDrawable(R.drawable.arrow_up_composite);
        arrowDown = getResources().getDrawable(R.drawable.arrow_down);

    }




    /**
     * The arrow sits in the top compound-drawable slot, above the button text.
     */
    @Override
    public void onDrawerClosed() {
        sliderHandle.setCompoundDrawablesWithIntrinsicBounds(null, arrowUp, null, null);
    }

    @Override
    public void onDrawerOpened() {
        sliderHandle.setCompoundDrawablesWithIntrinsicBounds(null, arrowDown, null, null);
    }

}
