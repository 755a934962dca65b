package com.milavel.driverclient;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Spinner selection as Android reports it: setSelection only records the position, and Android's
 * own AdapterView announces it to the listener later, from the message queue after layout, and
 * only for a position that the adapter holds. Robolectric's own shadow announces any position at
 * once, inside setSelection.
 */
@Implements(AbsSpinner.class)
public class AndroidSpinner extends org.robolectric.shadows.ShadowAbsSpinner {
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(Real.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Real {
        @Direct
        void setSelection(int position);
    }
}
