/*
 * Periodic TimerTask that checks which app is in the foreground while the service is disconnected
 * but still has a network. Each tick passes a chain of guards on the service's app object,
 * connector status, selected site, service state and suspension before it reads the top task's
 * package name. With that name it may ask the service to connect, if VPN permission is already
 * held. When blocking while disconnected is on, it also records the foreground app as suspended
 * and opens MainHandler with the isSuspendView extra, unless the package is allowed.
 */
package com.velrino.VPN;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;

import com.velrino.CloudConnector.MainHandler;
import com.velrino.CloudConnector.ServiceStateId;
import com.velrino.CloudConnector.Logger;
import com.velrino.CloudConnector.ConnectionState;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

final class ForegroundAppTask extends TimerTask {
    private ActivityManager activityManager;
    private Service service;
    /**
     * Packages that are never blocked, matched by exact string equality against the foreground
     * package name.
     */
    private final String[] whitelistedPackages = new String[] { "com.velrino.CloudConnector", "com.velrino.CloudConnector.BlockActivity", "com.google.android.deskclock", "com.google.android.googlequicksearchbox", "com.google.android.GoogleCamera", "com.google.android.gallery3d", "com.lge.launcher2", "com.lge.settings.easy", "com.lge.clock", "com.lge.camera", "com.sec.android.app.launcher" };
    /**
     * Packages that are blocked even though they start with com.android, a prefix that otherwise
     * exempts a package from blocking.
     */
    private final String[] browserPackages = new String[] { "com.android.browser", "com.android.chrome", "com.android.vending" };

    ForegroundAppTask(final Service service, final ActivityManager activityManager) {
        this.service = service;
        this.activityManager = activityManager;
    }

    @Override
    public final void run() {
        if (this.service.app != null && this.service.app.isReady()) {
            // Continues only when the connector is not CONNECTED or no site is selected (a
            // negative index); a connected tunnel with a selected site ends the tick here.
            if (this.service.app.getConnector().getStatus() != ConnectionState.CONNECTED || this.service.app.getSelectedSite() < 0) {
                // The service must be in DISCONNECTED state and must have a known network; with
                // NetworkType.NONE nothing is connected or blocked.
                if (this.service.currentState == ServiceStateId.DISCONNECTED && this.service.connectionState != NetworkType.NONE) {
                    if (!this.service.app.isSuspended()) {
                        // Only the top task is queried. No task or a null top activity leaves
                        // packageName null, and the rest of this tick is skipped.
                        final List<ActivityManager.RunningTaskInfo> tasks = this.activityManager.getRunningTasks(1);
                        final ComponentName topActivity = tasks.isEmpty() ? null : tasks.get(0).topActivity;
                        String packageName = null;
                        if (topActivity != null) {
                            packageName = topActivity.getPackageName();
                        }
                        else {
                            Logger.debug("cloud-debug: Service::getForegroundTaskAppName: componentInfo = null");
                        }
                        if (packageName != null) {
                            Logger.debug("componentName = " + packageName);
                            final ConnectionState status = this.service.app.getConnector().getStatus();
                            // Status is read again rather than reused from the outer check, and a
                            // connect is tried only if it is exactly DISCONNECTED and the
                            // foreground package is not com.velrino.CloudConnector.
                            if (!this.service.app.isSuspended() && status == ConnectionState.DISCONNECTED && !packageName.equals("com.velrino.CloudConnector")) {
                                // VpnService.prepare returns null when VPN permission is already
                                // granted; a non-null intent means consent is still needed, so no
                                // connect request is sent.
                                final Intent pre = VpnService.prepare(this.service);
                                Logger.debug("cloud-debug: Serive::onStartCommand: TimerTask: after VpnService.prepare() - pre = " + pre);
                                if (pre == null) {
                                    Logger.debug("Going to start application after suspension");
                                    this.service.sendConnectRequest(0L);
                                }
                                else {
                                    Logger.debug("Vpn cannot be started - not auto connecting");
                                }
                            }
                            // Blocking does not depend on the connect attempt above, so on a
                            // single tick a connect may be requested and the foreground app still
                            // be blocked.
                            if (this.service.app.isBlockWhenDisconnected()) {
                                if (!Arrays.asList(this.whitelistedPackages).contains(packageName)) {
                                    final Set<String> whitelistedApps = this.service.app.getWhiteListApps();
                                    // Blocks when the package is not in the user's whitelist (a
                                    // null set counts as empty) and either lacks the com.android
                                    // prefix or is in browserPackages; e.g. com.android.settings
                                    // passes, com.android.chrome is blocked.
                                    if ((whitelistedApps == null || !whitelistedApps.contains(packageName)) && (!packageName.startsWith("com.android") || Arrays.asList(this.browserPackages).contains(packageName))) {
                                        final String appLabel = this.service.app.getAppLabel(packageName);
                                        // The package and its label are saved before the activity
                                        // is started.
                                        this.service.app.saveSuspendedApp(packageName, appLabel);
                                        final Intent intent = new Intent(this.service.getApplicationContext(), MainHandler.class);
                                        intent.putExtra("isSuspendView", true);
                                        // The flags are one combined integer literal, and setFlags
                                        // replaces any flags set earlier on this intent.
                                        intent.setFlags(1350598656);
                                        this.service.startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
