/*
 * Opens SelectAuthMethodActivity afresh for each tap and reads the chosen method from its
 * finishing result. The list shows four rows. Rows 0, 1 and 3 return their position at once. Row 2
 * keeps the activity open and shows a spinner, whose selection comes back as 4 plus the spinner
 * index. Both kinds of result are indices into the auth_methods array.
 */
package com.velrino.CloudConnector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelectAuthMethodActivityTest {

    /**
     * Constructing ServiceHost waits for the app's Service binding before any activity starts.
     */
    @org.junit.Before public void host() { new ServiceHost(); }

    private static SelectAuthMethodActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAuthMethodActivity.class);
        return Robolectric.buildActivity(SelectAuthMethodActivity.class, intent).setup().get();
    }

    /**
     * The default -1 separates a missing extra from a real method index 0.
     */
    private static int chosen(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getIntExtra("chosenAuthMethod", -1);
    }

    /** Rows 0, 1, 3 return their position (an index of auth_methods); row 2 opens the token spinner. */
    @Test
    public void theTappedMethodOrTheChosenTokenIsReturned() {
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.auth_methods);
        for (int row : new int[] {0, 1, 3}) {
            SelectAuthMethodActivity a = open();
            ListView list = a.getListView();
            assertEquals(4, list.getCount());
            assertEquals(names[row], list.getAdapter().getItem(row));
            shadowOf(list).performItemClick(row);
            assertEquals(row, chosen(a));
        }
        // The names expected at auth_methods indices 4 and 5.
        String[] tokens = {"SecurID PinPad", "SecurID KeyFob"};
        for (int token = 0; token < 2; token++) {
            SelectAuthMethodActivity a = open();
            shadowOf(a.getListView()).performItemClick(2);
            assertFalse(a.isFinishing());
            Spinner spinner = a.findViewById(R.id.spinnerPKeyID);
            spinner.setSelection(token);
            // The spinner's selection callback is posted, so the looper is idled before the result
            // is read.
            ShadowLooper.idleMainLooper();
            int method = chosen(a);
            // Spinner index 0 gives method 4 and index 1 gives 5; both map to the cert type code
            // p.
            assertEquals(4 + token, method);
            assertEquals(tokens[token], names[method]);
            assertEquals("p", Utils.toCertTypeCode(method));
        }
    }
}
