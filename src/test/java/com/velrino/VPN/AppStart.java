package com.velrino.VPN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app (com.velrino.CloudConnector) as Android's host would, under Robolectric, and shows its first screen: prints
 * the texts on it and draws it to target/screen.png. Not part of the test suite (pom.xml excludes
 * it); README.md gives the command. -Duri=cpcloudvpn:///?... is given to the app as the launch
 * Intent's data, as a link or Receiver would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // made from the manifest
        // The application's CloudConnector started and bound the Service as it was made. The host
        // creates the Service from the manifest and hands its onBind binder to that bindService
        // (robolectric.bindRealServices, pom.xml) when the main looper runs, then delivers the start.
        shadowOf(Looper.getMainLooper()).idle();
        Service.instance.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setComponent(new ComponentName(app, launcher.activityInfo.name));
        String uri = System.getProperty("uri");
        if (uri != null && !uri.isEmpty()) launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        Activity screen = null;
        for (Intent next = launch; next != null; next = shadowOf(screen).getNextStartedActivity()) {
            // the launcher activity, then each activity the shown one starts (a site creation URI)
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            for (int i = 0; i < 100; i++) { // the looper idled while the Service's threads answer
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen drawn to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
