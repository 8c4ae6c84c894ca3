/*
 * A plain Dialog subclass that adds two LiveData holders, for the chosen state and plate type,
 * which observers can read and code can update, plus int constants for how a state is entered,
 * limited by the StateInputMode annotation.
 */
package com.veldavik.opsmobile.parking;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.IntDef;
import androidx.lifecycle.MutableLiveData;

import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.State;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LpnDialog extends Dialog {

    /**
     * SOURCE retention makes this a lint-only check that values marked StateInputMode are one of
     * the two constants; nothing is kept at run time.
     */
    @IntDef({
            STATE_INPUT_MODE_SPINNER, STATE_INPUT_MODE_AUTOCOMPLETE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface StateInputMode {}

    static final int STATE_INPUT_MODE_SPINNER = 0;
    static final int STATE_INPUT_MODE_AUTOCOMPLETE = 1;

    /**
     * Holds no value until something sets or posts one.
     */
    public final MutableLiveData<State> selectedStateLiveData = new MutableLiveData<>();
    public final MutableLiveData<PlateType> selectedPlateTypeLiveData = new MutableLiveData<>();

    public LpnDialog(Context context) {
        super(context);
    }

    public LpnDialog(Context context, int themeId) {
        super(context, themeId);
    }

    protected LpnDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

}
