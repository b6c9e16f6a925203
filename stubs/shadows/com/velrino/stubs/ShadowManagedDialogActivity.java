package com.velrino.stubs;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the OS's managed dialogs (Activity.showDialog, dismissDialog, removeDialog):
 * Robolectric's own calls onPrepareDialog before the new dialog has made its views, where Android
 * creates the dialog (onCreateDialog, then the dialog's onCreate) before preparing it. These run
 * Android's own code. Everything else is Robolectric's.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return Shadow.directlyOn(realActivity, Activity.class, "showDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
    }

    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected void dismissDialog(int id) {
        Shadow.directlyOn(realActivity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
    }

    @Implementation
    protected void removeDialog(int id) {
        Shadow.directlyOn(realActivity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
    }
}
