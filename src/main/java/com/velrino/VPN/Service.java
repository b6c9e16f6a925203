/*
 * Runs the VPN side of the app as an Android VpnService. It feeds a native client through
 * CCCWrapper, builds the tunnel interface, and reports state to bound clients through Messengers
 * and to two home-screen widgets. Native callbacks (onConnectCallback, onVerifyCallback,
 * onChallenge, onPolicyNotification, onTunnelCallback and the others) are checked against
 * currentRequest and answered with sendReply. Network broadcasts, alarms and delayed Runnables
 * turn into ServiceEvents for the synchronized changeState machine, which decides on reconnects,
 * back-off and session expiry. Site and certificate settings come from shared preferences into
 * activeSite and activeCertInfo, both guarded by siteLock. onCreate must run first, because it
 * creates the handler threads, the wrapper and the preferences that every other path uses.
 */
package com.velrino.VPN;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.widget.RemoteViews;
import android.view.View;

import com.velrino.CloudConnector.ApplicationManager;
import com.velrino.CloudConnector.CloudActivity;
import com.velrino.CloudConnector.ConnectingTaskActivity;
import com.velrino.CloudConnector.MainHandler;
import com.velrino.CloudConnector.PasswordGenerator;
import com.velrino.CloudConnector.SendLogActivity;
import com.velrino.CloudConnector.VpnWidgetProvider;
import com.velrino.CloudConnector.VpnWidgetProviderSmall;
import com.velrino.CloudConnector.MessageConstants;
import com.velrino.CloudConnector.PasswordPolicy;
import com.velrino.CloudConnector.ServiceStateId;
import com.velrino.CloudConnector.Logger;
import com.velrino.CloudConnector.Utils;
import com.velrino.CloudConnector.PasswordStats;
import com.velrino.CloudConnector.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageConstants for messageTypeNames and the date format. It also listens to its own
 * preferences, so editing the selected site, the site list or the certificate list reloads the
 * active settings.
 */
public class Service extends VpnService implements SharedPreferences.OnSharedPreferenceChangeListener, MessageConstants {
    /**
     * Parameters of the last successful connect, such as expiration, addresses, DNS, routes and
     * MTU. onConnected stores them only once a tunnel fd exists. They are copied into every status
     * update and sent as the reply to the client that asked to connect.
     */
    private Bundle connectedBundle;
    NetworkType connectionState;
    /**
     * When set, each updateWidgets call sends it message 101 with the state ordinal as arg1.
     */
    Messenger statusMessenger;
    /**
     * The client that started the current session. setClient sets it and resetSession clears it.
     * onTunnelCallback sends the final connect reply through it.
     */
    private Messenger clientMessenger;
    Messenger eventMessenger;
    /**
     * The request now waiting on the native client. Every native callback first checks this
     * record's state code, and drops it or complains if the code is not one it handles.
     */
    ClientRecord currentRequest;
    /**
     * Assigned only inside changeState, so every state move passes through that synchronized
     * method and ends with a widget refresh.
     */
    ServiceStateId currentState;
    /**
     * Handler on the cmThread looper. The network receiver is registered with it, so connectivity
     * broadcasts are handled off the main thread.
     */
    private LooperHandler handler;
    /**
     * Guarded by lock. onCreate seeds it from the active network.
     */
    private boolean online;
    private final Object lock;
    /**
     * Consecutive connect failures that look like network errors. A success resets it, and it also
     * resets after the third failure triggers logNetworkInfo.
     */
    private int connectFailures;
    /**
     * Reconnect attempts since the last CONNECTED. It picks the back-off delay in changeState and
     * ends retrying once it passes 50.
     */
    private int reconnectRetries;
    /**
     * Stops scheduleReconnectExpiration from posting reconnectExpiryRunnable twice. The
     * auth-expiration schedule and cancel methods clear it.
     */
    private boolean reconnectExpirationScheduled;
    /**
     * Set in onCreate. Static helpers (sendReply, getErrorDescription) and AlarmReceiver reach the
     * running service through it, and they do nothing or return an empty string while it is null.
     */
    static Service instance;
    /**
     * Handler on the cccDoer thread. It receives service messages from sendServiceMessage and runs
     * every delayed task, timeout and Runnable this class posts.
     */
    VpnServiceHandler cccHandler;
    /**
     * Bridge to the native client. sendToCccThread posts to its mCCCThread. It also holds the last
     * error text and the auth data that cleanseAuth wipes.
     */
    CCCWrapper cccWrapper;
    /**
     * Filled by loadSiteSettings only after a site is selected, so changeState guards most uses
     * with a null check.
     */
    ApplicationManager app;
    /**
     * Selected site as a key/value map, loaded from the siteInfo preference. Read and written only
     * under siteLock.
     */
    Map activeSite;
    /**
     * Certificate entry matched to the active site by loadCertificateInfo. It is null when no
     * entry matches. Guarded by siteLock.
     */
    Map activeCertInfo;
    /**
     * Used by onPolicyNotification to test the current certificate password against the site's
     * complexity rules. If it is null when that check is needed, the policy step is cancelled as
     * an internal error.
     */
    PasswordStats passwordCharacteristics;
    private SharedPreferences prefs;
    /**
     * After a successful establishTunnel, both vpnBuilder and tunnelFd are set. closeTunnel clears
     * the pair together.
     */
    private VpnService.Builder vpnBuilder;
    private ParcelFileDescriptor tunnelFd;
    /**
     * Guards activeSite and activeCertInfo. It is taken in nested form (canAutoConnect calls
     * loadCertificateInfo), which Java monitors allow.
     */
    final Object siteLock;
    /**
     * Session end in seconds since the epoch, taken from the connect bundle.
     * scheduleAuthExpiration multiplies it by 1000 for the alarm.
     */
    private long expirationTime;
    /**
     * From the site's always_on flag. With it set, an auth timeout tries a silent certificate
     * reconnect, and a plain start posts the always-on notification.
     */
    private boolean alwaysOn;
    /**
     * From the site's automatic_reconnect flag. Only when it is false does losing the network
     * start the two-minute reconnect expiry.
     */
    private boolean autoReconnect;
    /**
     * Kept so cancelAuthExpiration can cancel the same alarm that scheduleAuthExpiration set.
     */
    private PendingIntent alarmIntent;
    /**
     * Created once by the first onStartCommand and cancelled in onDestroy.
     */
    private Timer foregroundTimer;
    public String syncName;
    /**
     * True while a cloud-site connect that failed certificate checks is waiting on a verify round
     * trip. While it is set, onVerifyCallback accepts a request whose state is not the verify
     * code.
     */
    boolean verifyPending;
    static final String TAG;
    public static final List requestCodes;
    /**
     * Only these keys are printed by logMessage. Other keys in a message bundle stay out of the
     * log.
     */
    private static final String[] bundleKeys;
    public static final List bundleKeyList;
    /**
     * For these keys logMessage prints an asterisk instead of the value.
     */
    private static final String[] secretKeys;
    static List secretKeyList;
    /**
     * The Runnables are built once and kept in fields because Handler.removeCallbacks matches by
     * instance. The cancel methods can only remove the very objects that were posted.
     */
    final Runnable authExpiryRunnable;
    private final Runnable reconnectRunnable;
    private final Runnable reconnectExpiryRunnable;
    private final Runnable tunnelReadyRunnable;
    /**
     * Wraps ForwardingHandler. onBind returns its binder to ordinary clients, and sendToCccThread
     * sets it as replyTo so native-thread answers come back through the same handler.
     */
    private final Messenger replyMessenger;
    private final BroadcastReceiver networkReceiver;
    
    static {
        TAG = Service.class.getSimpleName();
        requestCodes = Arrays.asList(new Integer[] { 5, 6, 7, 8, 12, 19, 21, 99 });
        bundleKeys = new String[] { "host", "port", "fingerprint", "cn", "auth", "user", "p12file", "password", "p12pass", "regkey", "tuntype", "cacert", "tunfd", "wifi_ifaddr", "osname", "osver", "devid", "clname", "clver", "clbuild", "devname", "devtype", "devtypeextended", "macAddress", "cloud" };
        bundleKeyList = Arrays.asList(Service.bundleKeys);
        secretKeys = new String[] { "password", "p12pass", "regkey" };
        Service.secretKeyList = Arrays.asList(Service.secretKeys);
        Service.instance = null;
    }
    
    public Service() {
        this.eventMessenger = null;
        this.connectionState = NetworkType.NONE;
        this.connectFailures = 0;
        this.expirationTime = 0L;
        this.cccWrapper = null;
        this.syncName = "Sync";
        this.lock = new Object();
        this.siteLock = new Object();
        this.currentRequest = null;
        this.reconnectRetries = 0;
        this.reconnectExpirationScheduled = false;
        this.currentState = ServiceStateId.DISCONNECTED;
        this.clientMessenger = null;
        this.statusMessenger = null;
        this.cccHandler = null;
        this.prefs = null;
        this.vpnBuilder = null;
        this.tunnelFd = null;
        this.alwaysOn = false;
        // Defaults to true, so the reconnect expiry stays off until a site says otherwise.
        this.autoReconnect = true;
        this.alarmIntent = null;
        this.verifyPending = false;
        this.app = null;
        this.authExpiryRunnable = new SessionTimeoutTask(this);
        this.reconnectRunnable = new ReconnectTimeoutTask(this);
        this.reconnectExpiryRunnable = new ReconnectExpiredTask(this);
        this.tunnelReadyRunnable = new TunnelDisconnectedTask(this);
        new NoInternetTimeoutTask(this);
        new DisconnectTask(this);
        this.replyMessenger = new Messenger(new ForwardingHandler(this));
        this.networkReceiver = new NetworkStateReceiver(this);
    }
    
    static {
        // Loads the native library when the class initialises, before onCreate calls the native
        // putenv.
        System.loadLibrary("nemo");
    }
    
    /**
     * Builds the VPN interface from a connect bundle and returns the tunnel fd, or -1 on failure.
     * The bundle carries om_addr, dns1-3, search_domain, route, tunmtu and expiration.
     */
    private int establishTunnel(final Bundle bundle) {
        // Stored before anything can fail, because scheduleAuthExpiration later reads it when the
        // state becomes CONNECTED.
        this.expirationTime = bundle.getLong("expiration");
        final String searchDomains = bundle.getString("search_domain");
        final String routes = bundle.getString("route");
        // Closes any earlier interface first, so a reconnect never leaves two tunnel fds open.
        this.closeTunnel();
        this.vpnBuilder = new VpnService.Builder();
        final String officeModeAddress = Utils.formatIpAddress(bundle.getLong("om_addr"));
        Logger.debug("Office Mode Address " + officeModeAddress);
        // The assigned address is added as a single host (/32). Traffic reaches other networks
        // only through the routes added below.
        this.vpnBuilder.addAddress(officeModeAddress, 32);
        final long dns1 = bundle.getLong("dns1");
        // A zero value means "no server". For example, dns1 set with dns2 and dns3 at 0 gives the
        // interface one DNS server.
        if (0L != dns1) {
            this.vpnBuilder.addDnsServer(Utils.formatIpAddress(dns1));
        }
        final long dns2 = bundle.getLong("dns2");
        if (0L != dns2) {
            this.vpnBuilder.addDnsServer(Utils.formatIpAddress(dns2));
        }
        final long dns3 = bundle.getLong("dns3");
        if (0L != dns3) {
            this.vpnBuilder.addDnsServer(Utils.formatIpAddress(dns3));
        }
        if (searchDomains != null && !searchDomains.equals("")) {
            // Splits on any run of semicolons, commas or spaces. For example, "corp.example;
            // lab.example" gives the two domains corp.example and lab.example.
            final String[] domains = searchDomains.split("[;, ]+");
            int totalLength = 0;
            for (int i = 0; i < domains.length; ++i) {
                final String domain = domains[i].trim();
                if (domain.length() != 0) {
                    // Counts each domain plus one separator. For corp.example (12) and lab.example
                    // (11) the total is 13 + 12 = 25, well under the 90 limit. The domain is added
                    // either way. setError only records text that onConnectCallback reports if
                    // onConnected returns -1.
                    totalLength += domain.length() + 1;
                    if (domain.length() > 90) {
                        Logger.error("In service: illigal argument search domain - " + domain);
                    }
                    if (totalLength > 90) {
                        Logger.error("In service: search domains too long - " + searchDomains);
                        this.cccWrapper.setError("error with gateway configuration - please contact your administrator");
                    }
                    this.vpnBuilder.addSearchDomain(domain);
                }
            }
        }
        if (routes != null && !routes.equals("")) {
            final String[] entries = routes.split(":");
            for (int j = 0; j < entries.length; ++j) {
                if (!Utils.isNullOrEmpty(entries[j])) {
                    final String[] parts = entries[j].split("_");
                    if (parts.length > 1) {
                        final int prefix = Integer.parseInt(parts[1]);
                        // A route the builder rejects is logged and skipped. The remaining routes
                        // are still added.
                        try {
                            this.vpnBuilder.addRoute(parts[0], prefix);
                        }
                        catch (IllegalArgumentException ex) {
                            Logger.error("cloud-debug: Service::startVpnTunnel: " + ex.getMessage() + " - Failed to mVif.addRoute - ent = " + parts[0] + " - prefix = " + prefix, ex);
                        }
                    }
                }
            }
        }
        String sessionName;
        // The session label shown by the system comes from the active site's name, or "Default
        // Site" when there is no site or no name.
        synchronized (this.siteLock) {
            if (this.activeSite != null) {
                sessionName = (String)this.activeSite.get("name");
            }
            else {
                sessionName = null;
            }
            if (sessionName == null) {
                sessionName = "Default Site";
            }
        }
        this.vpnBuilder.setSession(sessionName);
        final int mtu = bundle.getInt("tunmtu");
        this.vpnBuilder.setMtu(mtu);
        Logger.debug("cloud-debug: Service::startVpnTunnel: mVif = " + this.vpnBuilder);
        try {
            // VpnService.Builder.establish returns null when the app has not been prepared for
            // VPN. That case and both caught exceptions end in the -1 branch below.
            this.tunnelFd = this.vpnBuilder.establish();
            Logger.debug("cloud-debug: Service::startVpnTunnel: after mVif.establish() - mVpnFd = " + this.tunnelFd);
        }
        catch (IllegalArgumentException ex2) {
            Logger.error("cloud-debug: Service::startVpnTunnel: couldn't establish VIF got illigal argument - e = " + ex2.getMessage());
            this.tunnelFd = null;
        }
        catch (IllegalStateException ex3) {
            Logger.error("In Service: couldn't establish VIF parameter couldn't be applied by the OS", ex3);
            this.tunnelFd = null;
        }
        int fd;
        // -1 tells onConnected to stop the VPN. The builder is dropped so closeTunnel sees nothing
        // left to close.
        if (this.tunnelFd == null) {
            this.vpnBuilder = null;
            fd = -1;
        }
        else {
            fd = this.tunnelFd.getFd();
        }
        return fd;
    }
    
    /**
     * Event-driven state machine for the connection. Each case either sets the next state and
     * leaves the outer switch with break stateSwitch, or breaks only the inner switch and reaches
     * the shared follow-up code after it. The method is synchronized and re-entrant: some branches
     * call changeState again, for example the rooted-device check, or notifyClientDisconnect
     * through resetSession. It always returns 0.
     */
    synchronized int changeState(final ServiceEvent event) {
        final ServiceStateId previousState = this.currentState;
        Logger.debug("In Service::changeState(): Enter - current state = '" + this.currentState.toString() + "' - new ev.state = '" + event.toString() + "'");
        // The label lets an inner case skip the shared code that follows each inner switch.
        stateSwitch:
        switch (this.currentState) {
            case NO_INTERNET:
                switch (event) {
                    // Coming out of airplane mode leads to the reconnect below only if the active
                    // network is already online. Otherwise the state stays NO_INTERNET.
                    case AIRPLANE_MODE_OFF:
                        if (this.isNetworkOnline(0)) {
                            break;
                        }
                        break stateSwitch;
                    // A new network always falls through to the reconnect block below, which first
                    // drops cached cloud settings.
                    case NEW_NETWORK:
                        break;
                    // On these events, an online network triggers a direct reconnect without
                    // clearing cloud settings. An offline one leaves the state alone.
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK:
                        if (this.isNetworkOnline(0)) {
                            this.startReconnect();
                            this.currentState = ServiceStateId.RECONNECTING;
                            Logger.debug("In Service: state=RECONNECTING - CHANGE_NETWORK");
                        }
                        break stateSwitch;
                    case DISCONNECT:
                        this.cancelAuthExpiration();
                        this.currentState = ServiceStateId.DISCONNECTED;
                        Logger.debug("In Service: state=DISCONNECTED");
                        break stateSwitch;
                    // notifyClientDisconnect calls resetSession, which fires a nested DISCONNECT.
                    // That nested call moves NO_INTERNET to DISCONNECTED, and only after that is
                    // the client told with message 100.
                    case NO_INTERNET_TIMEOUT:
                        this.notifyClientDisconnect();
                        break stateSwitch;
                    case AUTH_TIMEOUT:
                        this.stopVpn();
                        this.currentState = ServiceStateId.DISCONNECTED;
                        Logger.debug("In Service: state=DISCONNECTED");
                        break stateSwitch;
                    default:
                        Logger.error("In changeState(): at state " + this.currentState.toString() + " disregarding unexpected event " + event.toString());
                        break stateSwitch;
                }
                // network is back: reconnect
                if (this.app != null) {
                    // Any pending cloud-settings fetch and the cached settings are dropped before
                    // reconnecting on the new network.
                    this.app.cancelCloudSettingsRequest();
                    this.app.clearCloudSettings();
                }
                this.startReconnect();
                this.currentState = ServiceStateId.RECONNECTING;
                Logger.debug("In Service: state=RECONNECTING - NEW_NETWORK");
                break;
            // Only CONNECT leaves DISCONNECTED. Every other event is logged and ignored.
            case DISCONNECTED:
                switch (event) {
                    case CONNECT:
                        this.currentState = ServiceStateId.CONNECTING;
                        Logger.debug("In Service: state=CONNECTING");
                        if (this.app != null) {
                            Logger.debug("cloud-debug: Service::changeState: ( DISCONNECTED -> CONNECT ) calling mAppMgr.getCloudSettings ()");
                            this.app.cancelCloudSettingsRequest();
                            this.app.clearCloudSettings();
                            // A fresh cloud-settings fetch starts on every connect, after the old
                            // request and cache are cleared.
                            this.app.getCloudSettings(0);
                        }
                        break;
                    default:
                        Logger.debug("In changeState(): at state DISCCONECT disregarding event " + event.toString());
                        break;
                }
                break;
            case CONNECTING:
                switch (event) {
                    // An unexpected tunnel loss is logged and then handled like a network change
                    // below.
                    case TUNNEL_DISCONNECTED:
                        Logger.error("In changeState(): at state " + this.currentState.toString() + " got unexpected event " + event.toString() + ", disconnecting!");
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK:
                    case AIRPLANE_MODE_ON:
                    case NO_NETWORK:
                        // Drops the pending request and stops the VPN. After the inner switch, the
                        // state becomes DISCONNECTED.
                        this.cccHandler.clearRequest();
                        this.stopVpn();
                        break;
                    // These go straight to DISCONNECTED through the shared code after the inner
                    // switch, with no stopVpn.
                    case DISCONNECT:
                    case ERROR:
                        break;
                    case CONNECTED:
                        // On a rooted device with the secure flag set, the nested DISCONNECT moves
                        // CONNECTING to DISCONNECTED, and message 10 is queued. Here app must be
                        // non-null.
                        if (this.app.isRooted() && this.app.getSecureFlag()) {
                            this.changeState(ServiceEvent.DISCONNECT);
                            this.sendServiceMessage(10, null, 0L);
                            Logger.debug("Device is rooted - don't connect");
                            break stateSwitch;
                        }
                        // Reaching CONNECTED arms the session-expiry alarm, removes the always-on
                        // notification (id 0) and resets the retry counter.
                        this.scheduleAuthExpiration();
                        this.currentState = ServiceStateId.CONNECTED;
                        this.cancelNotification();
                        this.reconnectRetries = 0;
                        Logger.debug("In Service: state=CONNECTED");
                        break stateSwitch;
                    default:
                        Logger.error("In changeState(): at state " + this.currentState.toString() + " disregarding unexpected event " + event.toString());
                        break stateSwitch;
                }
                this.currentState = ServiceStateId.DISCONNECTED;
                Logger.debug("In Service: state=DISCONNECTED");
                break;
            case RECONNECTING: {
                switch (event) {
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK:
                    case NO_NETWORK:
                        // While reconnecting, a network change matters only if it leaves the
                        // device offline. The pending reconnect keeps running otherwise.
                        if (!this.isNetworkOnline(0)) {
                            this.currentState = ServiceStateId.NO_INTERNET;
                            Logger.debug("In Service: state=NO_INTERNET");
                        }
                        break stateSwitch;
                    case DISCONNECT:
                        this.cancelAuthExpiration();
                        this.stopVpn();
                        this.reconnectRetries = 0;
                        this.currentState = ServiceStateId.DISCONNECTED;
                        Logger.debug("In Service: state=DISCONNECTED");
                        break stateSwitch;
                    // A session timeout is retried silently only for always-on sites whose
                    // certificate needs no password. The state then stays RECONNECTING, because
                    // reconnectWithCertificate(false) sends a new connect.
                    case AUTH_TIMEOUT: {
                        boolean autoConnect = false;
                        if (this.alwaysOn) {
                            synchronized (this.siteLock) {
                                autoConnect = this.canAutoConnect(this.activeSite);
                            }
                        }
                        if (autoConnect) {
                            this.reconnectWithCertificate(false);
                        }
                        else {
                            this.stopVpn();
                            this.currentState = ServiceStateId.DISCONNECTED;
                            Logger.debug("In Service: state=DISCONNECTED");
                        }
                        break stateSwitch;
                    }
                    case CONNECTED:
                        this.scheduleAuthExpiration();
                        this.currentState = ServiceStateId.CONNECTED;
                        this.cancelNotification();
                        this.reconnectRetries = 0;
                        Logger.debug("In Service: state=CONNECTED");
                        break stateSwitch;
                    // Both TUNNEL_DISCONNECTED and ERROR count as a failed attempt and fall to the
                    // retry logic below.
                    case TUNNEL_DISCONNECTED:
                        Logger.debug("In Service Main: in state RECONNECTING got unexpected event TUNNEL_DISCONNECTED, assuming ERROR");
                        break;
                    case AIRPLANE_MODE_ON:
                        this.currentState = ServiceStateId.NO_INTERNET;
                        Logger.debug("In Service: state=NO_INTERNET");
                        break stateSwitch;
                    case ERROR:
                        break;
                    default:
                        Logger.error("In changeState(): at state " + this.currentState.toString() + " disregarding unexpected event " + event.toString());
                        break stateSwitch;
                }
                // Gives up once a failure arrives with more than 50 retries, which means the
                // failure seen at 51 returns the service to DISCONNECTED.
                if (this.reconnectRetries > 50) {
                    this.cancelAuthExpiration();
                    this.reconnectRetries = 0;
                    this.currentState = ServiceStateId.DISCONNECTED;
                    Logger.debug("In Service: state=DISCONNECTED");
                    break;
                }
                this.currentState = ServiceStateId.RECONNECT_WAIT;
                Logger.debug("In Service: state=RECONNECT_WAIT - mReconnectRetries = " + this.reconnectRetries);
                // back off: 1s for the first tries, then 5s, then 10s
                int delaySeconds = 1;
                // Worked values: retries 0 or 1 wait 1 s, retries 2 or 3 wait 5 s, and 4 or more
                // wait 10 s.
                if (this.reconnectRetries >= 2) {
                    if (this.reconnectRetries < 4) {
                        delaySeconds = 5;
                    }
                    else {
                        delaySeconds = 10;
                    }
                }
                // The same reconnectRunnable instance is posted each time, so cancelReconnect can
                // remove it.
                this.cccHandler.postDelayed(this.reconnectRunnable, delaySeconds * 1000);
                Logger.debug("In service: scheduled reconnect try in " + Integer.toString(delaySeconds) + " seconds");
                break;
            }
            case RECONNECT_WAIT:
                switch (event) {
                    // A new network cancels the pending timer and falls to the code below, which
                    // retries at once instead of waiting.
                    case NEW_NETWORK:
                        this.cancelReconnect();
                        break;
                    // Logged, then treated like a network change: it matters only if the device is
                    // now offline.
                    case TUNNEL_DISCONNECTED:
                        Logger.error("In changeState(): at state " + this.currentState.toString() + " got unexpected event " + event.toString() + ", handled");
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK:
                    case NO_NETWORK:
                        if (!this.isNetworkOnline(0)) {
                            this.cancelReconnect();
                            this.currentState = ServiceStateId.NO_INTERNET;
                            Logger.debug("In Service: state=NO_INTERNET");
                        }
                        break stateSwitch;
                    // Failure or a user disconnect while waiting drops both the reconnect timer
                    // and the expiry timers.
                    case DISCONNECT:
                    case ERROR:
                        this.currentState = ServiceStateId.DISCONNECTED;
                        this.cancelReconnect();
                        this.cancelAuthExpiration();
                        Logger.debug("In Service: state=DISCONNECTED");
                        break stateSwitch;
                    // Like the RECONNECTING case, but here the state becomes CONNECTING on a
                    // silent reconnect, since no attempt was in flight.
                    case AUTH_TIMEOUT: {
                        this.cancelReconnect();
                        boolean autoConnect = false;
                        if (this.alwaysOn) {
                            synchronized (this.siteLock) {
                                autoConnect = this.canAutoConnect(this.activeSite);
                            }
                        }
                        if (autoConnect) {
                            this.reconnectWithCertificate(false);
                            this.currentState = ServiceStateId.CONNECTING;
                            Logger.debug("In Service: state=CONNECTING");
                        }
                        else {
                            this.currentState = ServiceStateId.DISCONNECTED;
                            Logger.debug("In Service: state=DISCONNECTED");
                        }
                        break stateSwitch;
                    }
                    // A new user connect replaces the waiting retry. The connect itself is started
                    // by whoever sent the event.
                    case CONNECT:
                        this.currentState = ServiceStateId.CONNECTING;
                        this.cancelReconnect();
                        this.cancelAuthExpiration();
                        Logger.debug("In Service: state=CONNECTING");
                        break stateSwitch;
                    case CONNECTED:
                        Logger.warn("In changeState(): at state " + this.currentState.toString() + " got unexpected event " + event.toString() + ", handled");
                        this.cancelReconnect();
                        this.scheduleAuthExpiration();
                        this.currentState = ServiceStateId.CONNECTED;
                        this.cancelNotification();
                        this.reconnectRetries = 0;
                        Logger.debug("In Service: state=CONNECTED");
                        break stateSwitch;
                    case AIRPLANE_MODE_ON:
                        this.cancelReconnect();
                        this.currentState = ServiceStateId.NO_INTERNET;
                        Logger.debug("In Service: state=NO_INTERNET");
                        break stateSwitch;
                    // The back-off timer fired. It falls to the retry below.
                    case RECONNECT_TIMEOUT:
                        break;
                    default:
                        Logger.error("In changeState(): at state " + this.currentState.toString() + " disregarding unexpected event " + event.toString());
                        break stateSwitch;
                }
                // Each retry counts, so the next failure in RECONNECTING picks a longer delay. For
                // example, the third retry (count 3) waits 5 s after failing.
                ++this.reconnectRetries;
                this.startReconnect();
                this.currentState = ServiceStateId.RECONNECTING;
                Logger.debug("In Service: state=RECONNECTING - RECONNECT_TIMEOUT");
                break;
            case CONNECTED:
                switch (event) {
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK:
                    case TUNNEL_DISCONNECTED:
                    case NO_NETWORK:
                        // A network change or tunnel loss while online starts a reconnect straight
                        // away.
                        if (this.isNetworkOnline(0)) {
                            this.currentState = ServiceStateId.RECONNECTING;
                            Logger.debug("In Service: state=RECONNECTING - MOVE_TO_WIFI");
                            this.startReconnect();
                            break;
                        }
                        // Offline: the reconnect expiry is scheduled (only when automatic
                        // reconnect is off), message 10 goes to the native thread, and the service
                        // waits in NO_INTERNET for the network to return.
                        this.scheduleReconnectExpiration();
                        this.sendToCccThread(10, null);
                        this.currentState = ServiceStateId.NO_INTERNET;
                        Logger.debug("In Service: state=NO_INTERNET");
                        break;
                    case DISCONNECT:
                    case ERROR:
                        this.cancelAuthExpiration();
                        this.currentState = ServiceStateId.DISCONNECTED;
                        Logger.debug("In Service: state=DISCONNECTED");
                        if (this.app != null) {
                            // Cached cloud settings are dropped so the next connect fetches them
                            // again.
                            this.app.clearCloudSettings();
                        }
                        break;
                    case AUTH_TIMEOUT: {
                        boolean autoConnect = false;
                        if (this.alwaysOn) {
                            synchronized (this.siteLock) {
                                autoConnect = this.canAutoConnect(this.activeSite);
                            }
                        }
                        if (autoConnect) {
                            // Passing true makes reconnectWithCertificate call startReconnect
                            // itself instead of sending a fresh connect.
                            this.reconnectWithCertificate(true);
                            this.currentState = ServiceStateId.RECONNECTING;
                            Logger.debug("In Service: state=RECONNECTING - AUTH_TIMEOUT");
                        }
                        else {
                            this.stopVpn();
                            this.reconnectRetries = 0;
                            this.currentState = ServiceStateId.DISCONNECTED;
                            Logger.debug("In Service: state=DISCONNECTED");
                        }
                        break;
                    }
                    case AIRPLANE_MODE_ON:
                        this.scheduleReconnectExpiration();
                        this.sendToCccThread(10, null);
                        this.currentState = ServiceStateId.NO_INTERNET;
                        Logger.debug("In Service: state=NO_INTERNET");
                        break;
                    default:
                        Logger.error("In changeState(): at state " + this.currentState.toString() + " disregarding unexpected event " + event.toString());
                        break;
                }
                break;
            default:
                break;
        }
        // The tunnel is closed only on a move into DISCONNECTED. A repeated DISCONNECT while
        // already DISCONNECTED does not touch it.
        if (this.currentState != previousState && this.currentState == ServiceStateId.DISCONNECTED && this.tunnelFd != null) {
            this.closeTunnel();
        }
        // Widgets and the status listener are refreshed after every event, including ignored ones.
        this.updateWidgets();
        return 0;
    }
    
    /**
     * Called from onConnectCallback after a successful connect. Returns 0 once a tunnel fd exists,
     * or -1 after stopping the VPN. The caller then reports the failure with the wrapper's error
     * text.
     */
    private synchronized int onConnected(final boolean verified, final Bundle connectedBundle) {
        int result = -1;
        final int establishTunnel = this.establishTunnel(connectedBundle);
        Logger.debug("cloud-debug: Service::onConnected: fd = " + establishTunnel);
        if (establishTunnel == -1) {
            this.stopVpn();
            Logger.debug("In Service: startVpnTunnel() failed");
        }
        else {
            // connectedBundle is stored only on success, so status updates never show a half-built
            // session.
            this.connectedBundle = connectedBundle;
            // Settings are reloaded here so alwaysOn, autoReconnect and the certificate entry
            // match the site that just connected.
            this.loadSiteSettings();
            final Bundle bundle = new Bundle();
            bundle.putString("tunfd", Integer.toString(establishTunnel));
            // Message 14 passes the tunnel fd to the handler as a decimal string under "tunfd".
            // The logs name 14 the TUNNEL request, which onTunnelCallback completes.
            this.sendServiceMessage(14, bundle, 0L);
            result = 0;
        }
        return result;
    }
    
    /**
     * Formats the body rows of a /proc/net/route dump. Row 0 is the header, which logNetworkInfo
     * prints itself, so the loop starts at 1.
     */
    private static String formatRoutingTable(final String[] lines) {
        String string;
        if (lines != null) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 1; i < lines.length; ++i) {
                final String[] split = lines[i].split("\t");
                // Rows with fewer than 11 tab-separated fields are skipped. This drops short or
                // padded trailing lines.
                if (split.length >= 11) {
                    for (int j = 0; j < split.length; ++j) {
                        if (j == 1) {
                            // In /proc/net/route, columns 1, 2 and 7 (destination, gateway, mask)
                            // are hexadecimal. They are decoded with a "0x" prefix and printed as
                            // addresses. All other columns are copied as text.
                            sb.append(Utils.formatIpAddressReversed(Long.decode("0x" + split[j])));
                            sb.append(' ');
                        }
                        else if (j == 2 || j == 7) {
                            sb.append(Utils.formatIpAddressReversed(Long.decode("0x" + split[j])));
                            sb.append(' ');
                        }
                        else {
                            sb.append(split[j]);
                            sb.append(' ');
                        }
                    }
                    sb.append('\n');
                }
            }
            string = sb.toString();
        }
        else {
            string = "";
        }
        return string;
    }
    
    /**
     * Posts a message to the native client's thread. arg1 is set to 3 and replyTo to
     * replyMessenger, so its answers return through ForwardingHandler. cccWrapper must not be
     * null, and onDestroy sets it to null.
     */
    void sendToCccThread(final int what, final Bundle data) {
        final Message obtain = Message.obtain();
        if (data != null) {
            obtain.setData(data);
        }
        obtain.what = what;
        obtain.arg1 = 3;
        obtain.replyTo = this.replyMessenger;
        this.cccWrapper.mCCCThread.sendMessage(obtain);
    }
    
    /**
     * Queues a message on cccHandler. It always carries a bundle marked service_message with the
     * current Wi-Fi address. arg1 is 1, which sets it apart from sendToCccThread's 3.
     */
    void sendServiceMessage(final int what, Bundle data, final long delayMillis) {
        if (data == null) {
            data = new Bundle();
        }
        data.putBoolean("service_message", true);
        // The key is always present: it holds the Wi-Fi address, or an empty string when there is
        // none.
        final String wifiAddress = ConnectingTaskActivity.getWifiIpAddress(this);
        if (!wifiAddress.equals("")) {
            data.putString("wifi_ifaddr", wifiAddress);
        }
        else {
            data.putString("wifi_ifaddr", "");
        }
        final Message obtain = Message.obtain();
        obtain.setData(data);
        obtain.arg1 = 1;
        obtain.arg2 = 0;
        obtain.what = what;
        obtain.replyTo = null;
        // Without a handler the message is dropped. A zero delay sends it at once.
        if (null != this.cccHandler) {
            if (delayMillis == 0L) {
                this.cccHandler.sendMessage(obtain);
            }
            else {
                this.cccHandler.sendMessageDelayed(obtain, delayMillis);
            }
        }
    }
    
    /**
     * Starts a certificate connect without the UI, used by widget and toggle commands. It does
     * nothing unless a site and its certificate entry are both loaded and the state is
     * DISCONNECTED.
     */
    void sendConnectRequest(final long delayMillis) {
        boolean haveSiteAndCert;
        synchronized (this.siteLock) {
            haveSiteAndCert = this.activeSite != null && this.activeCertInfo != null;
        }
        if (haveSiteAndCert && this.currentState == ServiceStateId.DISCONNECTED) {
            final Bundle bundle = new Bundle();
            String certPassSalt;
            String authString;
            // Site values are copied under siteLock, so a concurrent preference reload cannot swap
            // the maps halfway through.
            synchronized (this.siteLock) {
                for (final String key : CloudActivity.siteKeys) {
                    final String value = (String)this.activeSite.get(key);
                    if (value != null) {
                        bundle.putString(key, value);
                    }
                }
                certPassSalt = (String)this.activeCertInfo.get("cert_pass_salt");
                authString = (String)this.activeSite.get("authString");
                bundle.putString("tuntype", (String)this.activeSite.get("tuntype"));
            }
            bundle.putString("osname", "Android");
            bundle.putString("osver", Build.VERSION.RELEASE);
            final UUID deviceId = Utils.getDeviceId(this);
            bundle.putString("devid", deviceId.toString());
            bundle.putString("devname", Build.MODEL);
            bundle.putString("devtypeextended", Build.MODEL);
            // The MAC address comes from the current Wi-Fi connection info. It is left out only
            // when there is no Wi-Fi service.
            final WifiManager wifiManager = (WifiManager)this.getSystemService("wifi");
            if (wifiManager != null) {
                bundle.putString("macAddress", wifiManager.getConnectionInfo().getMacAddress());
            }
            bundle.putString("clname", "Cloud Connector");
            final String version = SendLogActivity.getAppVersion(this);
            bundle.putString("clver", version);
            // The build is the text after the last '.' (character 46). For example, version
            // "1.2.345" gives "345". With no dot, lastIndexOf returns -1 and the whole string is
            // used.
            bundle.putString("clbuild", version.substring(1 + version.lastIndexOf(46)));
            // For certificate auth, the PKCS#12 password is generated from the device id and the
            // entry's cert_pass_salt, so no user input is needed. authString must be non-null
            // here.
            if (authString.equals("Certificate")) {
                bundle.putCharArray("p12pass", PasswordGenerator.generatePassword(deviceId, Utils.stringToBytes(certPassSalt), false));
            }
            final String wifiAddress = ConnectingTaskActivity.getWifiIpAddress(this);
            if (!wifiAddress.equals("")) {
                bundle.putString("wifi_ifaddr", wifiAddress);
            }
            // The connect message and ConnectTask use the same delay, so both run after it.
            this.sendServiceMessage(5, bundle, delayMillis);
            this.cccHandler.postDelayed(new ConnectTask(this), delayMillis);
        }
    }
    
    /**
     * Logs a request's type name and its known bundle keys. For example, a bundle with host and
     * password logs "set host<value>  set password*  ". Values for other keys are not printed.
     */
    public static void logMessage(final Message message) {
        // Codes at or beyond the length of messageTypeNames are logged as unknown and nothing else
        // is printed.
        if (message.what < MessageConstants.messageTypeNames.length) {
            Logger.debug("In Service Main: got " + MessageConstants.messageTypeNames[message.what] + " request.");
            final Bundle data = message.getData();
            final StringBuilder sb = new StringBuilder();
            if (data != null) {
                for (final String key : data.keySet()) {
                    if (Service.bundleKeyList.contains(key)) {
                        sb.append("set ");
                        sb.append(key);
                        if (Service.secretKeyList.contains(key)) {
                            sb.append("*");
                        }
                        else {
                            sb.append(data.getString(key));
                        }
                        sb.append("  ");
                    }
                }
                Logger.verbose(sb.toString());
            }
        }
        else {
            Logger.error("In logMsg(): message code (" + Integer.toString(message.what) + ") is an unknown request code.");
        }
    }
    
    /**
     * Sends what and arg1 with a bundle that is never null. A null messenger sends nothing, and a
     * RemoteException is only logged.
     */
    private static void replyTo(final Messenger messenger, final int what, final int arg1, Bundle data) {
        if (messenger != null) {
            if (data == null) {
                data = new Bundle();
            }
            final Message obtain = Message.obtain();
            obtain.what = what;
            obtain.arg1 = arg1;
            obtain.setData(data);
            try {
                messenger.send(obtain);
            }
            catch (RemoteException ex) {
                Logger.error("service reply", (Throwable)ex);
            }
        }
    }
    
    /**
     * With ignore false, it records the client and fires CONNECT. That only has an effect from
     * DISCONNECTED or RECONNECT_WAIT.
     */
    synchronized void setClient(final Messenger clientMessenger, final boolean ignore) {
        if (!ignore) {
            this.clientMessenger = clientMessenger;
            this.changeState(ServiceEvent.CONNECT);
        }
    }
    
    // Forwards the native client's log stream line by line; the first character gives the level.
    static void readLogStream(final InputStream stream) {
        final StringBuilder sb = new StringBuilder();
        try {
            final InputStreamReader reader = new InputStreamReader(stream, "UTF8");
            int read;
            while ((read = reader.read()) >= 0) {
                // Character 10 is a newline and ends a line. Empty lines are skipped without
                // logging.
                if (read == 10) {
                    if (sb.length() != 0) {
                        switch (sb.charAt(0)) {
                            case 'D':
                                Logger.debug(sb.toString());
                                break;
                            case 'E':
                                Logger.error(sb.toString());
                                break;
                            case 'V':
                                Logger.verbose(sb.toString());
                                break;
                            // Lines whose first character is not D, E or V are logged as errors,
                            // so no output is lost.
                            default:
                                Logger.error(sb.toString());
                                break;
                        }
                        sb.setLength(0);
                    }
                    continue;
                }
                sb.append((char)read);
            }
            Logger.debug("EOF on log stream");
        }
        catch (IOException ex) {
            Logger.error("Debug IO exception", ex);
        }
    }
    
    /**
     * Wipes the native auth data and forgets the client, then fires ERROR or DISCONNECT. The state
     * that follows depends on changeState's current case.
     */
    synchronized void resetSession(final boolean error) {
        this.cccWrapper.cleanseAuth();
        this.clientMessenger = null;
        if (error) {
            this.changeState(ServiceEvent.ERROR);
        }
        else {
            this.changeState(ServiceEvent.DISCONNECT);
        }
    }
    
    /**
     * Replies to a Messenger with arg2 set to 1 for success and 0 for failure. A null replyTo
     * sends nothing.
     */
    public static void sendReply(final boolean success, final int errorCode, final String errorName, final int what, final int arg1, Bundle data, final Messenger replyTo) {
        if (replyTo != null) {
            final Message obtain = Message.obtain();
            obtain.arg1 = arg1;
            if (success) {
                obtain.arg2 = 1;
            }
            else {
                obtain.arg2 = 0;
            }
            obtain.what = what;
            // A bundle is created only when there is an error to attach. A success with no data
            // carries no bundle.
            if (data == null && errorCode != 0) {
                data = new Bundle();
            }
            String errorMessage = errorName;
            if (errorCode != 0) {
                data.putInt("error_code", errorCode);
                Logger.debug("Service::getLocalizedErrorDescriptionByErrorCode: ccc_error_code_name = '" + errorName + "'");
                if (null != Service.instance && errorName != null) {
                    // Looks up a string resource named "_" plus the error name. For example,
                    // "CCC_E_NETWORK_CONNECT" becomes resource "_CCC_E_NETWORK_CONNECT".
                    // getIdentifier returns 0 when it does not exist, and the raw name is sent
                    // instead.
                    final int identifier = Service.instance.getResources().getIdentifier("_" + errorName, "string", Service.instance.getPackageName());
                    if (identifier > 0) {
                        errorMessage = Service.instance.getString(identifier);
                    }
                }
                data.putString("error_msg", errorMessage);
            }
            if (data != null) {
                obtain.setData(data);
            }
            try {
                replyTo.send(obtain);
            }
            catch (RemoteException ex) {
                Logger.error("In sendReply(): error on send", (Throwable)ex);
            }
        }
    }
    
    /**
     * Loads a KeyChain alias into the native client. KeyChain.getCertificateChain and
     * getPrivateKey block, so this must not run on the main thread. Returns false when either is
     * missing or the lookup throws.
     */
    boolean loadCertificate(final String alias) {
        boolean loaded = false;
        try {
            final X509Certificate[] certificateChain = KeyChain.getCertificateChain(this, alias);
            final PrivateKey privateKey = KeyChain.getPrivateKey(this, alias);
            if (certificateChain != null && privateKey != null) {
                // Only the leaf certificate, element 0 of the chain, is passed with the key.
                this.cccWrapper.setCertAndKey(certificateChain[0], privateKey);
                loaded = true;
            }
            else {
                Logger.error("In Service Main: couldn't retrieve the certificate for alias=" + alias);
            }
        }
        catch (KeyChainException ex) {
            Logger.error("In Service Main:", (Throwable)ex);
        }
        catch (InterruptedException ex2) {
            Logger.error("In Service Main:", (Throwable)ex2);
        }
        return loaded;
    }
    
    /**
     * Decides whether a site can connect with no user input. That requires certificate or
     * certificate-token auth, a matching certificate entry, and an entry that does not require a
     * password. It loads that entry into activeCertInfo as a side effect.
     */
    private boolean canAutoConnect(final Map site) {
        synchronized (this.siteLock) {
            if (site != null) {
                final String authString = (String)site.get("authString");
                if (authString != null && (authString.equals("Certificate") || authString.equals("Certificate Token"))) {
                    this.loadCertificateInfo((String)site.get("p12file"), Utils.stringToIndex(authString));
                    if (this.activeCertInfo != null) {
                        if ("true".equals(this.activeCertInfo.get("cert_pass_req"))) {
                            return false;
                        }
                        Logger.debug("In Service: can auto-connect to site " + (String)site.get("name"));
                        return true;
                    }
                    Logger.error("In Service: internal error - couldn't get certificate information for site " + (String)site.get("name"));
                }
            }
            // Non-certificate sites and unmatched certificates leave activeCertInfo null.
            // sendConnectRequest and reconnectWithCertificate then do nothing.
            this.activeCertInfo = null;
            return false;
        }
    }
    
    /**
     * The preference stores bare base64 certificates. They are wrapped in PEM armour so
     * CertificateFactory can parse them.
     */
    private static X509Certificate parseCertificate(final String base64) throws CertificateException {
        return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n").getBytes()));
    }
    
    /**
     * Finds the entry for a site in the certInfo preference, whose JSON has a "certificates"
     * array. The first match becomes activeCertInfo. A null file, a missing preference, no match
     * or bad JSON all leave it null.
     */
    private void loadCertificateInfo(final String p12file, final int authType) {
        if (p12file != null) {
            final String string = this.prefs.getString("certInfo", (String)null);
            if (string != null) {
                try {
                    final JSONArray jsonArray = new JSONObject(string).getJSONArray("certificates");
                    for (int length = jsonArray.length(), i = 0; i < length; ++i) {
                        final Map certInfo = ApplicationManager.jsonToStringMap(jsonArray.getJSONObject(i));
                        if (certInfo != null) {
                            boolean equals = false;
                            // authType comes from Utils.stringToIndex on the site's authString.
                            // Type 0 matches on p12file and type 6 matches on alias. Any other
                            // type matches nothing, so activeCertInfo ends null.
                            switch (authType) {
                                case 0: {
                                    final String certFile = (String)certInfo.get("p12file");
                                    equals = (certFile != null && certFile.equals(p12file));
                                    break;
                                }
                                case 6: {
                                    final String alias = (String)certInfo.get("alias");
                                    equals = (alias != null && alias.equals(p12file));
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (equals) {
                                synchronized (this.siteLock) {
                                    this.activeCertInfo = certInfo;
                                    return;
                                }
                            }
                        }
                    }
                }
                catch (JSONException ex) {
                    Logger.error("In Service: internal error - parsing preferences", (Throwable)ex);
                }
            }
        }
        synchronized (this.siteLock) {
            this.activeCertInfo = null;
        }
    }
    
    /**
     * Re-authenticates with the active certificate. true continues an existing session through
     * startReconnect, false sends a fresh connect (message 5). With no certificate entry it does
     * nothing.
     */
    private void reconnectWithCertificate(final boolean reconnect) {
        String certType;
        String certPassSalt;
        synchronized (this.siteLock) {
            if (this.activeCertInfo != null) {
                certType = (String)this.activeCertInfo.get("type");
                String siteName;
                if (this.activeSite != null) {
                    siteName = (String)this.activeSite.get("name");
                }
                else {
                    siteName = "NULL";
                }
                Logger.debug(new StringBuilder("In Service: about to auto-reconnect to ").append(siteName).toString());
                // Only PKCS#12 entries carry a salt. Other types skip the password step below.
                if (certType.equals("pkcs#12")) {
                    certPassSalt = (String)this.activeCertInfo.get("cert_pass_salt");
                }
                else {
                    certPassSalt = null;
                }
            }
            else {
                certType = null;
                certPassSalt = null;
            }
        }
        if (certType != null) {
            if (certType.equals("pkcs#12")) {
                final Bundle bundle = new Bundle();
                // The generated PKCS#12 password goes to the native thread as message 3 before the
                // connect or reconnect that uses it.
                bundle.putCharArray("p12pass", PasswordGenerator.generatePassword(Utils.getDeviceId((Context)this), Utils.stringToBytes(certPassSalt), false));
                this.sendToCccThread(3, bundle);
            }
            if (reconnect) {
                this.startReconnect();
                return;
            }
            this.sendToCccThread(5, null);
        }
    }
    
    /**
     * Resolves a string resource through the running instance, or returns "" while no service
     * exists.
     */
    public static String getErrorDescription(final int resId) {
        String string;
        if (null != Service.instance) {
            string = Service.instance.getString(resId);
        }
        else {
            string = "";
        }
        return string;
    }
    
    /**
     * Subtype 0 asks for the active network. Other values are ConnectivityManager network types.
     * Online means both available and connected.
     */
    final boolean isNetworkOnline(final int subtype) {
        NetworkInfo networkInfo;
        String name;
        if (subtype == 0) {
            networkInfo = ((ConnectivityManager)this.getSystemService("connectivity")).getActiveNetworkInfo();
            name = "Active network";
        }
        else {
            networkInfo = ((ConnectivityManager)this.getSystemService("connectivity")).getNetworkInfo(subtype);
            switch (subtype) {
                default: {
                    name = "Active network";
                    break;
                }
                case 0: {
                    name = "Mobile network";
                    break;
                }
                case 1: {
                    name = "WiFi network";
                    break;
                }
            }
        }
        if (networkInfo != null) {
            Logger.debug(networkInfo.toString());
        }
        boolean online;
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            Logger.debug(String.valueOf(name) + " is Online");
            online = true;
        }
        else {
            Logger.debug(String.valueOf(name) + " is Offline");
            online = false;
        }
        return online;
    }
    
    /**
     * Type 0 is ConnectivityManager's mobile type, which isNetworkOnline(0) cannot ask for since
     * 0 there means the active network.
     */
    final boolean isMobileOnline() {
        final NetworkInfo networkInfo = ((ConnectivityManager)this.getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }
    
    /**
     * The first running process named after this package decides. The result is true only for
     * IMPORTANCE_FOREGROUND, and false when no such process is listed.
     */
    private boolean isAppForeground() {
        final ActivityManager activityManager = (ActivityManager)this.getSystemService("activity");
        final String packageName = this.getPackageName();
        for (final ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (packageName.equals(processInfo.processName)) {
                return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
    
    /**
     * Safe to call repeatedly: both fields are cleared even if close throws, so a later
     * establishTunnel starts clean.
     */
    final void closeTunnel() {
        if (this.vpnBuilder != null || this.tunnelFd != null) {
            try {
                if (this.tunnelFd != null) {
                    this.tunnelFd.close();
                }
            }
            catch (IOException ex) {
                Logger.error("could not close", (Throwable)ex);
            }
            this.vpnBuilder = null;
            this.tunnelFd = null;
        }
    }
    
    /**
     * Cancels any challenge waiting for user input before asking the handler, with message 10, to
     * stop.
     */
    final void stopVpn() {
        this.cccHandler.cancelChallenge();
        this.sendServiceMessage(10, null, 0L);
    }
    
    /**
     * The messenger is copied first because resetSession clears clientMessenger. The client then
     * gets message 100 after the session is reset.
     */
    private void notifyClientDisconnect() {
        final Messenger clientMessenger = this.clientMessenger;
        this.resetSession(false);
        if (clientMessenger != null) {
            replyTo(clientMessenger, 100, 0, null);
        }
    }
    
    /**
     * Arms the reconnect expiry if it applies, then asks the handler to reconnect with message 16.
     * The logs pair 16 with the CONNECT code as RE/CONNECT.
     */
    private void startReconnect() {
        this.scheduleReconnectExpiration();
        this.sendServiceMessage(16, null, 0L);
    }
    
    /**
     * Posts reconnectExpiryRunnable two minutes (120000 ms) ahead, only when automatic reconnect
     * is off and none is pending. Reaching CONNECTED or cancelling auth expiration removes it.
     */
    private void scheduleReconnectExpiration() {
        if (!this.reconnectExpirationScheduled) {
            if (!this.autoReconnect) {
                Logger.debug("Service::setReconnectExpirationIfNeeded: scheduling reconnect expiration in 2 minutes");
                this.reconnectExpirationScheduled = true;
                this.cccHandler.postDelayed(this.reconnectExpiryRunnable, 120000L);
            }
        }
    }
    
    /**
     * Sets a wall-clock alarm (type 0 is RTC_WAKEUP) at the session end. For example, with
     * expiration one hour ahead, remainingSeconds is 3600. It also clears any pending reconnect
     * expiry, since a live session replaces it.
     */
    private void scheduleAuthExpiration() {
        final long expirationMillis = this.expirationTime * 1000L;
        final long remainingSeconds = (expirationMillis - System.currentTimeMillis()) / 1000L;
        this.reconnectExpirationScheduled = false;
        this.cccHandler.removeCallbacks(this.reconnectExpiryRunnable);
        final AlarmManager alarmManager = (AlarmManager)this.getSystemService("alarm");
        final Intent intent = new Intent((Context)this, (Class)AlarmReceiver.class);
        // AlarmReceiver accepts only intents carrying this alarm_type value and no action.
        intent.putExtra("alarm_type", 1337);
        // Flag 134217728 is FLAG_UPDATE_CURRENT. With request code 0 and the same intent, each
        // call reuses one PendingIntent, which cancelAuthExpiration can cancel.
        this.alarmIntent = PendingIntent.getBroadcast((Context)this, 0, intent, 134217728);
        if (this.alarmIntent == null) {
            Logger.error("In Service: filed to get pending intent for alarm.");
        }
        alarmManager.set(0, expirationMillis, this.alarmIntent);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MessageConstants.DATE_FORMAT, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Logger.debug("In scheduleAuthExpiration(): alarm set to " + simpleDateFormat.format(new Date(expirationMillis)));
        Logger.debug("In scheduleAuthExpiration(): alarm session time out in " + Long.toString(remainingSeconds) + " seconds");
    }
    
    /**
     * Cancels the session alarm, if one was set, and any pending reconnect expiry.
     */
    private void cancelAuthExpiration() {
        if (this.alarmIntent != null) {
            ((AlarmManager)this.getSystemService("alarm")).cancel(this.alarmIntent);
        }
        this.reconnectExpirationScheduled = false;
        this.cccHandler.removeCallbacks(this.reconnectExpiryRunnable);
        Logger.debug("In service: cancelled session expiration timeout");
    }
    
    /**
     * Removes the back-off retry posted by changeState. If the retry has already run, nothing
     * happens.
     */
    private void cancelReconnect() {
        this.cccHandler.removeCallbacks(this.reconnectRunnable);
        Logger.debug("In service: cancelled reconnect event");
    }
    
    /**
     * Reloads the selected site from preferences into activeSite, plus its certificate entry and
     * the alwaysOn and autoReconnect flags. Missing flags fall back to false and true.
     */
    final void loadSiteSettings() {
        final int selectedSite = this.prefs.getInt("selectedSite", -1);
        boolean alwaysOn = false;
        boolean autoReconnect = true;
        if (selectedSite >= 0) {
            final String siteInfo = this.prefs.getString("siteInfo", (String)null);
            try {
                if (siteInfo != null) {
                    final JSONArray jsonArray = new JSONObject(siteInfo).getJSONArray("sites");
                    Map site;
                    // An index out of range falls back to the first site. For example,
                    // selectedSite 3 with two sites loads site 0.
                    if (selectedSite >= 0 && selectedSite < jsonArray.length()) {
                        site = ApplicationManager.jsonToMap(jsonArray.getJSONObject(selectedSite));
                    }
                    else if (jsonArray.length() > 0) {
                        site = ApplicationManager.jsonToMap(jsonArray.getJSONObject(0));
                    }
                    else {
                        site = null;
                    }
                    // An empty sites array leaves the previous activeSite in place while the flags
                    // reset to their defaults.
                    if (site != null) {
                        String alwaysOnValue;
                        String autoReconnectValue;
                        String siteName;
                        String p12file;
                        String authString;
                        synchronized (this.siteLock) {
                            this.activeSite = site;
                            alwaysOnValue = (String)site.get("always_on");
                            autoReconnectValue = (String)site.get("automatic_reconnect");
                            siteName = (String)site.get("name");
                            p12file = (String)site.get("p12file");
                            authString = (String)site.get("authString");
                        }
                        if (alwaysOnValue != null) {
                            alwaysOn = "true".equals(alwaysOnValue);
                            Logger.debug(new StringBuilder("In Service: Always-On mode for site ").append(siteName).append(alwaysOn ? " is enabled" : " is disabled").toString());
                        }
                        if (p12file != null) {
                            this.loadCertificateInfo(p12file, Utils.stringToIndex(authString));
                        }
                        if (autoReconnectValue != null) {
                            autoReconnect = "true".equals(autoReconnectValue);
                            Logger.debug(new StringBuilder("In Service: automatic_reconnect mode for site ").append(siteName).append(autoReconnect ? " is enabled" : " is disabled").toString());
                        }
                    }
                }
                // app is set only when a site is selected and the JSON parses. With no selection
                // (-1) it keeps its old value.
                this.app = (ApplicationManager)this.getApplication();
            }
            catch (JSONException ex) {
                Logger.error("Error in reading preferences", (Throwable)ex);
            }
        }
        // Applied even with no site selected, so clearing the selection turns always-on off.
        this.alwaysOn = alwaysOn;
        this.autoReconnect = autoReconnect;
    }
    
    /**
     * Id 0 is the always-on notification posted by onStartCommand. It is removed once CONNECTED is
     * reached.
     */
    private void cancelNotification() {
        ((NotificationManager)this.getSystemService("notification")).cancel(0);
    }
    
    /**
     * Pushes the state to the status listener and rebuilds both widgets. The small widget gets
     * only the icon and the click action. The large one also shows the state text, site name and
     * expiry.
     */
    private synchronized void updateWidgets() {
        if (this.statusMessenger != null) {
            replyTo(this.statusMessenger, 101, this.currentState.ordinal(), (this.connectedBundle == null) ? null : new Bundle(this.connectedBundle));
        }
        final ComponentName component = new ComponentName(this, VpnWidgetProvider.class);
        final ComponentName component2 = new ComponentName(this, VpnWidgetProviderSmall.class);
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        final RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_wordpress);
        final RemoteViews remoteViews2 = new RemoteViews(this.getPackageName(), R.layout.widget_wordpress_small);
        // RECONNECT_WAIT is shown as RECONNECTING, so users see one state for the whole retry
        // cycle.
        remoteViews.setTextViewText(R.id.widget_state, (this.currentState == ServiceStateId.RECONNECT_WAIT) ? ServiceStateId.RECONNECTING.toString() : this.currentState.toString());
        remoteViews.setTextViewText(R.id.widget_site_name, (this.activeSite != null) ? (String)this.activeSite.get("name") : this.getResources().getString(R.string.widget_no_site));
        if (this.currentState == ServiceStateId.CONNECTED) {
            remoteViews.setImageViewResource(R.id.widget_status_icon, R.drawable.widget_connected);
            remoteViews2.setImageViewResource(R.id.widget_status_icon, R.drawable.widget_connected);
            if (this.connectedBundle != null) {
                // The expiry row appears only while connected.
                remoteViews.setViewVisibility(R.id.widget_expiry_row, View.VISIBLE);
                remoteViews.setTextViewText(R.id.widget_expiry_text, this.getResources().getString(R.string.widget_expires) + " " + Utils.formatTimestamp(this.connectedBundle.getLong("expiration")));
            }
        }
        else {
            remoteViews.setViewVisibility(R.id.widget_expiry_row, View.GONE);
            remoteViews.setTextViewText(R.id.widget_expiry_text, "");
            if (this.currentState == ServiceStateId.DISCONNECTED) {
                remoteViews.setImageViewResource(R.id.widget_status_icon, R.drawable.widget_disconnected);
                remoteViews2.setImageViewResource(R.id.widget_status_icon, R.drawable.widget_disconnected);
            }
            else {
                remoteViews.setImageViewResource(R.id.widget_status_icon, R.drawable.widget_busy);
                remoteViews2.setImageViewResource(R.id.widget_status_icon, R.drawable.widget_busy);
            }
        }
        // Both widgets start this service with widgetAction on click, which onStartCommand treats
        // as a connect/disconnect toggle.
        final Intent intent = new Intent(this, this.getClass());
        intent.setAction(VpnWidgetProvider.widgetAction);
        final PendingIntent clickIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn, clickIntent);
        remoteViews2.setOnClickPendingIntent(R.id.widget_btn, clickIntent);
        widgetManager.updateAppWidget(component, remoteViews);
        widgetManager.updateAppWidget(component2, remoteViews2);
    }
    
    /**
     * Sets a variable in the native process environment. onCreate uses it for LD_LIBRARY_PATH.
     */
    private native void putenv(final String p0);
    
    /**
     * Logs every interface address and the kernel routing table. onConnectCallback calls it after
     * repeated network-type failures. All errors are logged and swallowed.
     */
    private static void logNetworkInfo() {
        FileReader fileReader = null;
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            final StringBuilder sb = new StringBuilder();
            for (final NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                sb.append("Display name: ");
                sb.append(networkInterface.getDisplayName());
                sb.append(". Name: ");
                sb.append(networkInterface.getName());
                sb.append(". ");
                for (final InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    sb.append("InetAddress: ");
                    sb.append(interfaceAddress.getAddress().toString());
                    sb.append("/");
                    sb.append(interfaceAddress.getNetworkPrefixLength());
                    final InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast != null) {
                        sb.append(", Broadcast: ");
                        sb.append(broadcast.toString());
                    }
                    sb.append(". ");
                }
                sb.append('\n');
            }
            fileReader = new FileReader(new File("/proc/net/route"));
            final char[] buffer = new char[1024];
            final char[] content = new char[2048];
            int length = 0;
            int overflow = 0;
            while (true) {
                final int read = fileReader.read(buffer);
                if (read < 0) {
                    break;
                }
                // Reads at most 2047 characters. A chunk that would reach 2048 is skipped whole,
                // and only its size is added to the overflow count.
                if (length + read < 2048) {
                    System.arraycopy(buffer, 0, content, length, read);
                    length += read;
                    continue;
                }
                overflow += read;
                Logger.error("In sendIfInformationToLog(): buffer too small (size = " + Integer.toString(content.length) + ", overflow = " + Integer.toString(overflow) + ")");
            }
            // The unused tail of the char array is included in the string. formatRoutingTable's
            // 11-field check skips the padded last line.
            final String[] split = new String(content).split("\n");
            if (split != null) {
                sb.append("Routing table:\n");
                // Row 0 is the header. Its tabs become spaces.
                sb.append(String.valueOf(split[0].replace('\t', ' ')) + "\n");
                sb.append(formatRoutingTable(split));
            }
            Logger.debug(sb.toString());
        }
        catch (SocketException ex) {
            Logger.error("In Service: couldn't get network information", (Throwable)ex);
        }
        catch (IOException ex2) {
            Logger.error("In Service: couldn't get network information", (Throwable)ex2);
        }
        catch (NullPointerException ex3) {
            Logger.error("In Service: couldn't get network information", (Throwable)ex3);
        }
        catch (ArrayIndexOutOfBoundsException ex4) {
            Logger.error("In Service: couldn't get network information", (Throwable)ex4);
        }
        finally {
            // Closed on every path. A failure to close is ignored, since the data is already
            // logged.
            if (fileReader != null) {
                try {
                    fileReader.close();
                }
                catch (IOException ex5) {}
            }
        }
    }
    
    /**
     * Ends the pending connect (code 5) when an upgrade step reports -1 or 2. Each case resets the
     * session and replies with its own localized message. Other results leave the request pending.
     */
    public final void onUpgradeResult(final int result) {
        if (this.currentRequest == null || this.currentRequest.state != 5) {
            return;
        }
        switch (result) {
            case -1: {
                this.resetSession(true);
                final ClientRecord currentRequest = this.currentRequest;
                this.currentRequest = null;
                sendReply(false, -1, getErrorDescription(R.string.connect_error_failed), 5, 2, null, currentRequest.messenger);
                break;
            }
            case 2: {
                this.resetSession(true);
                final ClientRecord finished = this.currentRequest;
                this.currentRequest = null;
                Logger.debug("In Service Main: finished handling CONNECT request due to upgrade error");
                sendReply(false, -1, getErrorDescription(R.string.connect_error_upgrade), 5, 2, null, finished.messenger);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Native result of a connect or reconnect (codes 5 and 16). Code 11 is ignored, and any other
     * request or no request resets the session. On success it builds the tunnel. On failure it may
     * start certificate verification, or replies with the error.
     */
    public final void onConnectCallback(int result, final long expiration, final long officeModeAddress, final String peer, int tunnelType, final long dns1, final long dns2, final long dns3, final String searchDomain, final String routes, final int mtu, final int updated, final boolean certPassRequired, final boolean certPassAlphanumeric, final int certPassMinLength, final int certPassMinComplexity) {
        if (this.currentRequest != null) {
            if (this.currentRequest.state != 5 && this.currentRequest.state != 16) {
                if (this.currentRequest.state != 11) {
                    Logger.error("In Service Main thread: connect_cb() called, but there is no CONNECT request (request=" + MessageConstants.messageTypeNames[this.currentRequest.state] + ")");
                    this.resetSession(true);
                }
            }
            else {
                // The request is taken off before replying. Only the verification path below puts
                // it back.
                final ClientRecord currentRequest = this.currentRequest;
                this.currentRequest = null;
                // Result 1 is success. The connect parameters are packed under the keys
                // establishTunnel and the client read.
                if (1 == result) {
                    this.connectFailures = 0;
                    final Bundle bundle = new Bundle();
                    bundle.putLong("expiration", expiration);
                    bundle.putLong("om_addr", officeModeAddress);
                    bundle.putString("peer", peer);
                    bundle.putInt("tuntype", tunnelType);
                    bundle.putLong("dns1", dns1);
                    bundle.putLong("dns2", dns2);
                    bundle.putLong("dns3", dns3);
                    bundle.putString("search_domain", searchDomain);
                    bundle.putString("route", routes);
                    bundle.putInt("tunmtu", mtu);
                    bundle.putInt("updated", updated);
                    bundle.putBoolean("cert_pass_req", certPassRequired);
                    bundle.putBoolean("cert_pass_alphanum", certPassAlphanumeric);
                    bundle.putInt("cert_pass_min_len", certPassMinLength);
                    bundle.putInt("cert_pass_min_complex", certPassMinComplexity);
                    // The failure reply uses the wrapper's last error, such as the search-domain
                    // message, or a generic text when there is none.
                    if (this.onConnected(currentRequest.verified, bundle) == -1) {
                        String error = this.cccWrapper.getError();
                        if (Utils.isNullOrEmpty(error)) {
                            error = this.getResources().getString(R.string.connect_error_unknown);
                            Logger.debug("cloud-debug: Service::connect_cb: onConnected failed");
                        }
                        Logger.debug("In Service Main: finished handling " + MessageConstants.messageTypeNames[currentRequest.state] + " request due to error");
                        sendReply(false, -1, error, 5, 2, null, currentRequest.messenger);
                    }
                }
                else {
                    // Stops the request timeout before the failure is reported.
                    this.cccHandler.removeCallbacks(this.cccHandler.requestTimeout);
                    final String error = this.cccWrapper.getError();
                    if (error != null && (error.contains("Please verify the address and check your Internet connection") || error.contains("CCC_E_NETWORK_RESOLVE") || error.contains("CCC_E_NETWORK_CONNECT") || error.contains("CCC_E_NETWORK_CONNECT_TIMEOUT"))) {
                        ++this.connectFailures;
                        // The third consecutive network-type error dumps interface and route data,
                        // then the count starts again at 0.
                        if (this.connectFailures >= 3) {
                            this.connectFailures = 0;
                            logNetworkInfo();
                        }
                    }
                    // Certificate trust errors on a cloud site get one verify round trip, but only
                    // if this request was not verified yet and the app is in the foreground, so
                    // the user can answer.
                    if (error != null && (error.contains("The site used an invalid fingerprint") || error.contains("CCC_E_SSL_INVALID_FINGERPRINT") || error.contains("The site used an unverified CA certificate") || error.contains("CCC_E_SSL_UNVERIFIED_CACERT") || error.contains("The site's name has changed") || error.contains("CCC_E_SSL_CN_MISMATCH")) && this.activeSite != null && "true".equals(this.activeSite.get("cloud")) && !currentRequest.verified && this.isAppForeground()) {
                        this.verifyPending = true;
                        this.currentRequest = currentRequest;
                        // The CCC thread verifies only a request that names its host.
                        final Bundle verifyData = new Bundle();
                        verifyData.putString("host", this.cccWrapper.mHost);
                        this.sendToCccThread(6, verifyData);
                        return;
                    }
                    // Any other failure resets the session with ERROR and replies. result == 1 is
                    // always false here, so the reply reports failure.
                    this.resetSession(true);
                    Logger.debug(new StringBuilder("In Service Main: finished handling ").append(MessageConstants.messageTypeNames[currentRequest.state]).append(" request due to error = ").append((error == null) ? "Unknown" : error).toString());
                    sendReply(result == 1, -1, error, 5, 2, null, currentRequest.messenger);
                }
                // Reached on success and on plain failure. The verification path returned above
                // and keeps the auth data for the retry.
                this.cccWrapper.cleanseAuth();
            }
        }
        else {
            Logger.error("In Service Main thread: connect_cb() called, but there is no request");
            this.resetSession(true);
        }
    }
    
    /**
     * Answers an enrolment or renewal request (codes 7 and 8) with the new certificate's subject
     * and expiration, or with the wrapper's error.
     */
    public final void onNewCertCallback(final int result, final String subject, final long expiration) {
        if (this.currentRequest != null) {
            if (this.currentRequest.state != 7 && this.currentRequest.state != 8) {
                if (this.currentRequest.state != 11) {
                    Logger.error("In new_cert_cb(): called but I do not have an ENROLL or RENEW request");
                }
            }
            else {
                String error = null;
                int errorCode = -1;
                Bundle data = null;
                if (1 == result) {
                    data = new Bundle();
                    data.putString("subject", subject);
                    data.putLong("expiration", expiration);
                    errorCode = 0;
                    error = null;
                }
                else {
                    error = this.cccWrapper.getError();
                }
                final ClientRecord currentRequest = this.currentRequest;
                this.currentRequest = null;
                Logger.debug("In Service Main: finished handling " + MessageConstants.messageTypeNames[currentRequest.state] + " request");
                // The reply's what is the request's own code, so the client can tell enrolment
                // from renewal.
                sendReply(1 == result, errorCode, error, currentRequest.state, 2, data, currentRequest.messenger);
            }
        }
        else {
            Logger.error("In new_cert_cb(): called but I do not have a request");
        }
    }
    
    /**
     * Answers a verify request (code 6), or the verification started by onConnectCallback. On
     * success it adds trust and host-name checks made on the device.
     */
    public final void onVerifyCallback(final int result, final String host, final String fingerprint, final String commonName, final String caCert) {
        if (this.currentRequest != null) {
            if (this.currentRequest.state != 6 && !this.verifyPending) {
                if (this.currentRequest.state != 11) {
                    Logger.error("In verify_cb(): called but I do not have a VERIFY request");
                }
            }
            else {
                int errorCode = 0;
                String error = null;
                Bundle bundle = null;
                if (1 == result) {
                    final Bundle data = new Bundle();
                    data.putString("fingerprint", fingerprint);
                    data.putString("cn", commonName);
                    data.putString("cacert", caCert);
                    final boolean[] checks = { false, false };
                    checks[0] = false;
                    checks[1] = false;
                    // caCert holds one base64 certificate per line. chain[0] is trust-checked and
                    // the last line is name-checked. With a single line, both checks use the same
                    // certificate.
                    final String[] chain = caCert.split("\n");
                    if (chain.length <= 0) {
                        Logger.error("Service: evaluateTrust: short chain");
                    }
                    try {
                        // A TrustManagerFactory initialised with a null KeyStore uses the
                        // platform's default trust store. checkServerTrusted throws when the
                        // certificate does not chain to it.
                        final TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        instance.init((KeyStore)null);
                        ((X509TrustManager)instance.getTrustManagers()[0]).checkServerTrusted(new X509Certificate[] { parseCertificate(chain[0]) }, "RSA");
                        checks[0] = true;
                    }
                    catch (Exception ex) {
                        Logger.error("Service: evaluateTrust: not trusted", ex);
                    }
                    try {
                        new StrictHostnameVerifier().verify(host, parseCertificate(chain[chain.length - 1]));
                        checks[1] = true;
                    }
                    catch (Exception ex2) {
                        Logger.error("Service: evaluateTrust: not matched", ex2);
                    }
                    // The keys are present only when a check passed, so their absence means
                    // failure.
                    if (checks[0]) {
                        data.putString("trusted", "true");
                    }
                    if (checks[1]) {
                        data.putString("matched", "true");
                    }
                    bundle = data;
                }
                else {
                    errorCode = -1;
                    error = this.cccWrapper.getError();
                }
                // Pending verification replies with code 20 on the original connect's messenger. A
                // failure ends that request, and a success leaves it open.
                if (this.verifyPending) {
                    sendReply(1 == result, errorCode, error, 20, 2, bundle, this.currentRequest.messenger);
                    if (result != 1) {
                        this.resetSession(true);
                        final ClientRecord currentRequest = this.currentRequest;
                        this.verifyPending = false;
                        this.currentRequest = null;
                        Logger.debug(new StringBuilder("In Service Main: finished handling ").append(MessageConstants.messageTypeNames[currentRequest.state]).append(" due to error (").append((error == null) ? "Unknown" : error).append(")").toString());
                    }
                    else {
                        // After a successful verification, the request timeout waits 120 s for the
                        // client to continue the connect.
                        this.cccHandler.postDelayed(this.cccHandler.requestTimeout, 120000L);
                    }
                }
                else {
                    // For a plain verify request, the reply code is the request's own, 6.
                    final ClientRecord finished = this.currentRequest;
                    this.currentRequest = null;
                    Logger.debug("In Service Main: finished handling VERIFY request");
                    sendReply(1 == result, errorCode, error, finished.state, 2, bundle, finished.messenger);
                }
            }
        }
        else {
            Logger.error("In verify_cb(): called but I do not have a request");
        }
    }
    
    /**
     * Passes an authentication challenge from the native client to the UI as message 12. For
     * request code 11, it instead begins a challenge and cancels it after 100 ms.
     */
    public final void onChallenge(final String challenge, final int done) {
        if (this.currentRequest != null) {
            if (this.currentRequest.state == 5 || this.currentRequest.state == 16) {
                if (challenge != null) {
                    final ClientRecord currentRequest = this.currentRequest;
                    final Bundle data = new Bundle();
                    data.putString("challenge", challenge);
                    data.putBoolean("done", done == 1);
                    int errorCode;
                    boolean success;
                    // Challenges starting with "reset" or "disconnect" end the connect. The
                    // session is reset and message 15 goes to the native thread. The challenge
                    // text becomes the error message.
                    if (challenge.startsWith("reset") || challenge.startsWith("disconnect")) {
                        this.currentRequest = null;
                        Logger.debug("In Service Main: finished handling CONNECT request due to error");
                        this.resetSession(true);
                        this.sendToCccThread(15, null);
                        success = false;
                        errorCode = -1;
                    }
                    else if (done != 1) {
                        this.cccHandler.beginChallenge();
                        this.cccHandler.postDelayed(this.cccHandler.challengeTimeout, 120000L);
                        errorCode = 0;
                        success = true;
                    }
                    else {
                        Logger.debug("");
                        errorCode = 0;
                        success = true;
                    }
                    sendReply(success, errorCode, (errorCode == -1) ? challenge : "", 12, 2, data, currentRequest.messenger);
                }
                else {
                    Logger.error("In Service issueChallenge(): challenge is null!");
                }
            }
            else if (this.currentRequest.state == 11) {
                this.cccHandler.beginChallenge();
                this.cccHandler.postDelayed(this.cccHandler.challengeCancel, 100L);
            }
            else {
                Logger.error("In Service issueChallenge(): current request is not CONNECT (" + MessageConstants.messageTypeNames[this.currentRequest.state] + ")");
            }
        }
        else {
            Logger.error("In Service issueChallenge(): current request is null!");
        }
    }
    
    /**
     * Checks the gateway's certificate-password policy for a connect. It continues, cancels, or
     * asks the user through message 19, depending on whether the stored certificate password
     * complies.
     */
    public final void onPolicyNotification(final boolean certPassRequired, final boolean certPassAlphanumeric, final int certPassMinLength, final int certPassMinComplexity) {
        if (this.currentRequest != null) {
            if (this.currentRequest.state != 5 && this.currentRequest.state != 16) {
                Logger.error("In Service issuePolicyNotification() - current request isn't RE/CONNECT (" + MessageConstants.messageTypeNames[this.currentRequest.state] + ")");
            }
            else {
                boolean internalError = false;
                synchronized (this.siteLock) {
                    // The policy is saved on the site as strings, so Utils.meetsComplexityRules
                    // can read it from the same map.
                    if (null != this.activeSite) {
                        this.activeSite.put("cert_pass_req", Boolean.toString(certPassRequired));
                        this.activeSite.put("cert_pass_alphanum", Boolean.toString(certPassAlphanumeric));
                        this.activeSite.put("cert_pass_min_len", Integer.toString(certPassMinLength));
                        this.activeSite.put("cert_pass_min_complex", Integer.toString(certPassMinComplexity));
                    }
                    else {
                        internalError = true;
                    }
                }
                PasswordPolicy policy = PasswordPolicy.NEW_PASSWORD;
                boolean compliant;
                if (internalError) {
                    Logger.error("In Service: mActiveSiteInfo is NULL");
                    compliant = false;
                }
                else {
                    String auth;
                    String p12file;
                    String sitePassRequired;
                    boolean certInfoMissing;
                    String certPassRequiredValue = null;
                    synchronized (this.siteLock) {
                        auth = (String)this.activeSite.get("auth");
                        p12file = (String)this.activeSite.get("p12file");
                        sitePassRequired = (String)this.activeSite.get("cert_pass_req");
                        certInfoMissing = this.activeCertInfo == null;
                        if (p12file != null && !certInfoMissing) {
                            if (p12file.equals(this.activeCertInfo.get("p12file"))) {
                                certPassRequiredValue = (String)this.activeCertInfo.get("cert_pass_req");
                            }
                            else {
                                certInfoMissing = true;
                            }
                        }
                    }
                    // Only auth "c" sites are checked further. Any other auth value complies.
                    if ("c".equals(auth)) {
                        if (certInfoMissing) {
                            // If the loaded entry is missing or belongs to another file, it is
                            // reloaded by p12file (type 0) and compared again.
                            this.loadCertificateInfo(p12file, 0);
                            synchronized (this.siteLock) {
                                certInfoMissing = this.activeCertInfo == null;
                                if (!certInfoMissing) {
                                    if (p12file.equals(this.activeCertInfo.get("p12file"))) {
                                        certPassRequiredValue = (String)this.activeCertInfo.get("cert_pass_req");
                                    }
                                    else {
                                        certInfoMissing = true;
                                    }
                                }
                            }
                        }
                        if (certInfoMissing) {
                            Logger.error("In Service: internal error - no certificate information");
                            internalError = true;
                            compliant = false;
                        }
                        else if ("true".equals(sitePassRequired)) {
                            if ("true".equals(certPassRequiredValue)) {
                                if (this.passwordCharacteristics != null) {
                                    boolean meetsRules;
                                    synchronized (this.siteLock) {
                                        meetsRules = Utils.meetsComplexityRules(this.passwordCharacteristics, this.activeSite);
                                    }
                                    if (!meetsRules) {
                                        policy = PasswordPolicy.STRONGER_PASSWORD;
                                        compliant = false;
                                    }
                                    else {
                                        compliant = true;
                                    }
                                }
                                else {
                                    Logger.error("In Service: internal error - mPasswordCharacteristics is null!");
                                    internalError = true;
                                    compliant = false;
                                }
                            }
                            else {
                                policy = PasswordPolicy.NEW_PASSWORD;
                                compliant = false;
                            }
                        }
                        else {
                            compliant = true;
                        }
                    }
                    else {
                        compliant = true;
                    }
                }
                // Outcomes reach the native side through cccHandler: a cancel for internal errors,
                // notifyWaiter to continue, or a user prompt with a 120 s timeout. Each cancel or
                // continue is posted after 100 ms.
                if (internalError) {
                    this.cccHandler.setPolicyContinue(false);
                    this.cccHandler.postDelayed(this.cccHandler.policyCancel, 100L);
                }
                else if (compliant) {
                    this.cccHandler.setPolicyContinue(true);
                    this.cccHandler.postDelayed(this.cccHandler.notifyWaiter, 100L);
                }
                else {
                    Logger.debug("In Service: need user interaction for policy compliance");
                    // A prompt is sent only while the app is in the foreground. In the background
                    // the policy step is cancelled.
                    if (this.isAppForeground()) {
                        this.cccHandler.beginPolicyNotification();
                        final Bundle data = new Bundle();
                        data.putBoolean("cert_pass_req", certPassRequired);
                        data.putBoolean("cert_pass_alphanum", certPassAlphanumeric);
                        data.putInt("cert_pass_min_len", certPassMinLength);
                        data.putInt("cert_pass_min_complex", certPassMinComplexity);
                        data.putInt("password_policy", policy.ordinal());
                        sendReply(true, 0, null, 19, 2, data, this.currentRequest.messenger);
                        this.cccHandler.postDelayed(this.cccHandler.policyTimeout, 120000L);
                    }
                    else {
                        this.cccHandler.setPolicyContinue(false);
                        this.cccHandler.postDelayed(this.cccHandler.policyCancel, 100L);
                    }
                }
            }
        }
        else {
            Logger.error("In Service issuePolicyNotification() - mCurrRequest is null!");
        }
    }
    
    /**
     * Called by the native side to collect the user's challenge answer. It returns null when there
     * is no handler.
     */
    public final char[] takeChallengeResponse() {
        char[] takeResponse;
        if (this.cccHandler != null) {
            takeResponse = this.cccHandler.takeResponse();
        }
        else {
            takeResponse = null;
        }
        return takeResponse;
    }
    
    /**
     * Tunnel state from the native side. 1 completes a TUNNEL request (code 14) and moves to
     * CONNECTED. 0 outside a connect or reconnect posts the tunnel-disconnected task.
     */
    public final synchronized void onTunnelCallback(final int result) {
        if (1 == result) {
            if (this.currentRequest == null) {
                Logger.error("In tunnel_cb(): got 'tunnel is up' but I do not have a request");
            }
            else if (this.currentRequest.state == 14) {
                this.cccHandler.removeCallbacks(this.cccHandler.requestTimeout);
                // The state before CONNECTED is kept so that only a first connect, coming from
                // CONNECTING, answers the client. Reconnects change the state silently.
                final ServiceStateId currentState = this.currentState;
                this.changeState(ServiceEvent.CONNECTED);
                this.currentRequest = null;
                Logger.debug("In Service Main: finished handling TUNNEL request");
                if (this.clientMessenger != null && currentState == ServiceStateId.CONNECTING) {
                    sendReply(true, 0, null, 5, 2, this.connectedBundle, this.clientMessenger);
                }
            }
            else {
                Logger.error("In tunnel_cb(): got 'tunnel is up' but I do not have a TUNNEL request (got " + MessageConstants.messageTypeNames[this.currentRequest.state] + " instead)");
            }
        }
        // Tunnel loss during a connect or reconnect is left to onConnectCallback instead.
        if (0 == result && (this.currentRequest == null || (this.currentRequest.state != 5 && this.currentRequest.state != 16))) {
            this.cccHandler.post(this.tunnelReadyRunnable);
        }
    }
    
    /**
     * Called by the native side to learn whether to continue after a policy notification. It
     * returns false when there is no handler.
     */
    public final boolean takePolicyContinue() {
        boolean takePolicyContinue;
        if (this.cccHandler != null) {
            takePolicyContinue = this.cccHandler.takePolicyContinue();
        }
        else {
            takePolicyContinue = false;
        }
        return takePolicyContinue;
    }
    
    /**
     * The system binds with action android.net.VpnService (VpnService.SERVICE_INTERFACE) and gets
     * RevokeBinder. Every other bind gets the Messenger binder that clients use to send requests.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        Logger.debug(this.getClass().toString() + " onBind " + ((intent == null) ? "null intent" : "with intent"));
        IBinder binder;
        if (intent != null && "android.net.VpnService".equals(intent.getAction())) {
            binder = new RevokeBinder(this);
        }
        else {
            binder = this.replyMessenger.getBinder();
        }
        return binder;
    }
    
    /**
     * Sets up everything the rest of the class relies on: the static instance, the crash logger,
     * the cmThread network receiver, the native wrapper and its callbacks, the cccDoer handler,
     * the native library path, the log-reader thread, and the preferences.
     */
    @Override
    public void onCreate() {
        Logger.debug(String.valueOf(this.getClass().toString()) + "onCreate");
        Service.instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger());
        final HandlerThread handlerThread = new HandlerThread("cmThread");
        handlerThread.start();
        this.handler = new LooperHandler(handlerThread.getLooper());
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.intent.action.AIRPLANE_MODE");
        // Connectivity and airplane-mode broadcasts are delivered on cmThread through handler, not
        // on the main thread.
        this.registerReceiver(this.networkReceiver, intentFilter, (String)null, this.handler);
        (this.cccWrapper = new CCCWrapper()).registerCallbacks(this);
        final HandlerThread cccDoerThread = new HandlerThread("cccDoer");
        cccDoerThread.start();
        this.cccHandler = new VpnServiceHandler(this, cccDoerThread.getLooper());
        final ApplicationInfo applicationInfo = this.getApplicationInfo();
        String nativeLibraryDir;
        try {
            // Reads nativeLibraryDir by reflection. If that fails, it falls back to dataDir/lib.
            nativeLibraryDir = (String)applicationInfo.getClass().getField("nativeLibraryDir").get(applicationInfo);
        }
        catch (Throwable t) {
            nativeLibraryDir = new File(applicationInfo.dataDir, "lib").getAbsolutePath();
        }
        // Appends the library directory to any existing LD_LIBRARY_PATH. For example,
        // "/system/lib" becomes "/system/lib:<libdir>". The native putenv then sets it so native
        // code can load its libraries.
        final String environment = System.getenv("LD_LIBRARY_PATH");
        String string = "";
        if (!Utils.isNullOrEmpty(environment)) {
            string = String.valueOf(environment) + ":";
        }
        final String value = String.valueOf(string) + nativeLibraryDir;
        this.putenv("LD_LIBRARY_PATH=" + value);
        // Drains the native client's error stream on its own thread through readLogStream, until
        // EOF.
        new Thread(new LogReaderTask(this.cccWrapper.getErrorStream()), "CCClogger").start();
        this.prefs = this.getSharedPreferences("Nemo", Context.MODE_PRIVATE);
        this.prefs.registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener)this);
        synchronized (this.lock) {
            this.online = false;
        }
        // Seeds the online flag from the active network. The comparison only logs when nothing
        // changes.
        final boolean networkOnline = this.isNetworkOnline(0);
        synchronized (this.lock) {
            if (this.online == networkOnline) {
                Logger.debug(new StringBuilder("In onOnlineChanged(): already ").append(networkOnline ? "online" : "offline").toString());
            }
            else {
                this.online = networkOnline;
            }
        }
    }
    
    /**
     * Tears down in order: the session alarm, the receiver, the native wrapper, the foreground
     * timer, then both looper threads. Logging is turned off last.
     */
    @Override
    public void onDestroy() {
        Logger.debug(String.valueOf(this.getClass().toString()) + " onDestroy");
        this.cancelAuthExpiration();
        this.unregisterReceiver(this.networkReceiver);
        if (this.cccWrapper != null) {
            this.cccWrapper.Stop();
            this.cccWrapper = null;
        }
        if (this.foregroundTimer != null) {
            this.foregroundTimer.cancel();
        }
        this.handler.getLooper().quitSafely();
        this.cccHandler.getLooper().quitSafely();
        Logger.setEnabled(false);
        Logger.debug(String.valueOf(this.getClass().toString()) + " onDestroy: done");
    }
    
    /**
     * The system or user withdrew VPN permission. The interface is closed first, then the session
     * resets and the client gets message 100.
     */
    @Override
    public void onRevoke() {
        Logger.debug("VPN permissions revoked by OS/user");
        this.closeTunnel();
        this.notifyClientDisconnect();
    }
    
    /**
     * Snapshots whether a site and certificate entry are loaded before any reload. A site-list
     * change reloads only an already active site. A certificate-list change refreshes only an
     * existing entry.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        boolean hasSite;
        boolean hasCertInfo = true;
        synchronized (this.siteLock) {
            hasSite = this.activeSite != null;
            if (this.activeCertInfo == null) {
                hasCertInfo = false;
            }
        }
        if (key.equals("selectedSite")) {
            this.loadSiteSettings();
            this.updateWidgets();
        }
        if (key.equals("siteInfo") && hasSite) {
            this.loadSiteSettings();
        }
        if (key.equals("certInfo") && hasSite && hasCertInfo) {
            String p12file;
            String authString;
            synchronized (this.siteLock) {
                p12file = (String)this.activeSite.get("p12file");
                authString = (String)this.activeSite.get("authString");
            }
            this.loadCertificateInfo(p12file, Utils.stringToIndex(authString));
        }
    }
    
    /**
     * Handles widget clicks, "toggle" commands and plain starts. The first call schedules
     * ForegroundAppTask at a 3-second rate, once for the Service's life. Returns 1 (START_STICKY),
     * so after a restart the intent is null and only the else branch runs.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The foreground-app task runs every 3000 ms from the first start onward. The timer is
        // created only while the field is null.
        final ActivityManager activityManager = (ActivityManager)this.getSystemService("activity");
        if (this.foregroundTimer == null) {
            (this.foregroundTimer = new Timer()).scheduleAtFixedRate(new ForegroundAppTask(this, activityManager), 0L, 3000L);
        }
        if (intent != null) {
            Logger.debug("In Service Main: got command from client");
            final Bundle extras = intent.getExtras();
            // A widget click, or an extra VPNAction of "toggle", toggles the connection. Any other
            // intent reloads settings and may post the always-on notification.
            if (intent.getAction() == VpnWidgetProvider.widgetAction || (extras != null && extras.getString("VPNAction", "").equals("toggle"))) {
                if (intent.getAction() == VpnWidgetProvider.widgetAction) {
                    Logger.debug("In Service Main: got onClick widget");
                }
                if (this.activeSite == null) {
                    Logger.debug("no active site");
                }
                else if (this.currentState == ServiceStateId.DISCONNECTED) {
                    boolean needsUi = true;
                    // With a password-free certificate site and VPN permission already granted
                    // (VpnService.prepare returns null), it connects at once. Otherwise it opens
                    // MainHandler, which needs FLAG_ACTIVITY_NEW_TASK when started from a service.
                    if (this.canAutoConnect(this.activeSite)) {
                        final Intent pre = VpnService.prepare(this);
                        Logger.debug("cloud-debug: Serive::onStartCommand: shouldAutoConnect: after VpnService.prepare() - pre = " + pre);
                        if (pre == null) {
                            this.sendConnectRequest(0L);
                            needsUi = false;
                        }
                    }
                    if (needsUi) {
                        final Intent intent2 = new Intent(this, MainHandler.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(intent2);
                    }
                }
                else if (this.currentRequest != null) {
                    this.cccHandler.clearRequest();
                }
                else {
                    this.stopVpn();
                    this.resetSession(false);
                }
            }
            else {
                this.loadSiteSettings();
                // The notification appears only when always-on is set, the service is disconnected
                // and the app is not suspended. Here app must already be set by loadSiteSettings.
                if (this.currentState == ServiceStateId.DISCONNECTED && this.alwaysOn && !this.app.isSuspended()) {
                    // FLAG_CANCEL_CURRENT replaces an earlier notification intent.
                    final PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainHandler.class), PendingIntent.FLAG_CANCEL_CURRENT);
                    final NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
                    final Resources resources = this.getResources();
                    final Notification.Builder builder = new Notification.Builder(this);
                    String siteName;
                    synchronized (this.siteLock) {
                        siteName = (String)this.activeSite.get("name");
                    }
                    builder.setContentIntent(activity).setSmallIcon(R.drawable.notification_icon).setTicker(resources.getString(R.string.notify_always_on_ticker)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS).setContentTitle(resources.getString(R.string.notify_always_on_title)).setContentText(String.format(resources.getString(R.string.notify_always_on_text), siteName));
                    // Id 0 matches cancelNotification, so reaching CONNECTED removes this
                    // notification.
                    notificationManager.notify(0, builder.getNotification());
                }
            }
        }
        else {
            Logger.debug("Service started without intent, startId =" + Integer.toString(startId));
        }
        this.updateWidgets();
        return START_STICKY;
    }
    
    /**
     * Receives the session-expiry alarm set by scheduleAuthExpiration and hands it to the running
     * service.
     */
    public static class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only action-less broadcasts carrying alarm_type 1337 count. When there is no
            // instance or handler, it only logs a warning.
            if (intent.getAction() == null && intent.getIntExtra("alarm_type", -1) == 1337) {
                if (Service.instance == null) {
                    Logger.warn(Service.TAG + ": recieved AUTH_EXP_REQ alarm but instance is null.");
                }
                else if (Service.instance.cccHandler == null) {
                    Logger.warn(Service.TAG + ": recieved AUTH_EXP_REQ alarm but CCCDoer is null");
                }
                else {
                    // The expiry Runnable runs on cccHandler's thread, the same thread as the
                    // other timed tasks.
                    Service.instance.cccHandler.post(Service.instance.authExpiryRunnable);
                }
            }
        }
    }
}
