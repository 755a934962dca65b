package com.milavel.driverclient;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Spinner selection as Android reports it: only a position that the adapter holds is announced
 * to the listener. Robolectric's own shadow announces any position, even on an empty adapter.
 */
@Implements(AbsSpinner.class)
public class AndroidSpinner extends org.robolectric.shadows.ShadowAbsSpinner {
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(Real.class, spinner).setSelection(position);
        SpinnerAdapter adapter = spinner.getAdapter();
        if (spinner.getOnItemSelectedListener() != null && adapter != null && position < adapter.getCount()) {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, adapter.getItemId(position));
        }
    }

    @ForType(AbsSpinner.class)
    interface Real {
        @Direct
        void setSelection(int position);
    }
}
