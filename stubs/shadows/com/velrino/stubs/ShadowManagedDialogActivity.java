package com.velrino.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the OS's managed dialogs (Activity.showDialog). Robolectric's ShadowActivity calls
 * onPrepareDialog before the dialog has built its content, and only at the first show; Android
 * creates the dialog once (onCreateDialog, then the dialog's own onCreate, which inflates the view
 * given to an AlertDialog.Builder) and calls onPrepareDialog before every show. The rest of
 * ShadowActivity (dismissDialog, removeDialog, getDialogById) keeps working on the same map.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

    @ForType(Activity.class)
    interface ActivityDialogs {
        Dialog onCreateDialog(int id, Bundle args);

        void onPrepareDialog(int id, Dialog dialog, Bundle args);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = reflector(ActivityDialogs.class, realActivity).onCreateDialog(id, args);
            if (dialog == null) return false;
            dialog.create();
            dialogs.put(id, dialog);
        }
        reflector(ActivityDialogs.class, realActivity).onPrepareDialog(id, dialog, args);
        dialog.show();
        return true;
    }
}
