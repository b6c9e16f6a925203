/*
 * Shows live details of the current connection and refreshes them about once a second while shown.
 * onCreateView keeps the view, creates the Handler, and fetches the connector and the selected
 * site's host and user. A DetailsRefresher posted on that Handler calls requestSession on the
 * connector. Each onStateChanged fills the string fields, pushes them to the views and schedules
 * the next refresher one second later. setMenuVisibility, onResume and onPause start or stop this
 * loop; stopRefresh removes the pending refresher and calls clearSession on the connector.
 */
package com.velrino.CloudConnector;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class DetailsFragment extends Fragment implements MessageConstants, ConnectionStateListener {

    /**
     * Package-visible so DetailsRefresher can reach it; stays null until onCreateView.
     */
    CloudConnector connector = null;

    private View view;
    private Handler handler;
    /**
     * One instance per fragment, so removeCallbacks can find and drop exactly the runnable posted
     * earlier.
     */
    private final Runnable refresher = new DetailsRefresher(this);
    /**
     * Mirrors the last setMenuVisibility value; onResume and onPause only start or stop refreshing
     * when it is true.
     */
    private boolean visible = false;

    private String host;
    private String user;

    /**
     * Kept across updates to tell whether an update belongs to the same session; 0 means no
     * session has been seen yet.
     */
    private long expiration = 0;
    private long sessionStart = 0;
    private int selectedSite;

    private String statusText;
    private String expirationText;
    private String tunType;
    private String peer;
    private String omAddress;
    /**
     * Counters are held as decimal strings because updateViews parses them with Long.parseLong, so
     * they must never be empty; that is why clearDetails resets them to "0".
     */
    private String pktsIn;
    private String bytesIn;
    private String pktsOut;
    private String bytesOut;
    private String qos;
    private String connectedTime;
    private String dns1;
    private String dns2;
    private String dns3;
    private String searchDomain;
    private String alg;

    /**
     * Divides by 1024 while the value is at least 1024 and a larger unit remains, stopping at TB.
     * For example, 1536 becomes 1.5 after one step and gives "1.50 KB". 500 is never divided and
     * comes back as the plain integer "500".
     */
    private static String formatBytes(long input) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        float bytes = input;

        while (bytes / 1024 >= 1 && i < units.length - 1) {
            bytes /= 1024;
            i++;
        }

        if (i > 0)
            return String.format("%.2f %s", bytes, units[i]);
        else
            return Integer.toString((int)bytes);
    }

    /**
     * Needs the view from onCreateView, and throws NumberFormatException if a counter field does
     * not hold a number.
     */
    private void updateViews() {
        ((TextView)view.findViewById(R.id.connstate)).setText(statusText);
        ((TextView)view.findViewById(R.id.host)).setText(host);
        ((TextView)view.findViewById(R.id.user)).setText(user);
        ((TextView)view.findViewById(R.id.peer)).setText(peer);
        ((TextView)view.findViewById(R.id.tuntype)).setText(tunType);
        ((TextView)view.findViewById(R.id.connectedTime)).setText(connectedTime);
        ((TextView)view.findViewById(R.id.sessionExpiration)).setText(expirationText);
        ((TextView)view.findViewById(R.id.omAddress)).setText(omAddress);
        ((TextView)view.findViewById(R.id.pktsin)).setText(NumberFormat.getNumberInstance().
                format(Long.parseLong(pktsIn)));
        ((TextView)view.findViewById(R.id.bytesin)).setText(formatBytes(Long.parseLong(bytesIn)));
        ((TextView)view.findViewById(R.id.pktsout)).setText(NumberFormat.getNumberInstance().
                format(Long.parseLong(pktsOut)));
        ((TextView)view.findViewById(R.id.bytesout)).setText(formatBytes(Long.parseLong(bytesOut)));
        ((TextView)view.findViewById(R.id.qos)).setText(formatBytes(Long.parseLong(qos)));
        ((TextView)view.findViewById(R.id.dns1)).setText(dns1);
        ((TextView)view.findViewById(R.id.dns2)).setText(dns2);
        ((TextView)view.findViewById(R.id.dns3)).setText(dns3);
        ((TextView)view.findViewById(R.id.searchDomain)).setText(searchDomain);
        ((TextView)view.findViewById(R.id.alg)).setText(alg);
    }

    /**
     * Resets every displayed field and pushes the blanks to the screen; counters become "0" so
     * updateViews can still parse them. Host and user are left as they are.
     */
    private void clearDetails() {
        statusText = "";
        expirationText = "";
        tunType = "";
        peer = "";
        omAddress = "";
        pktsIn = "0";
        bytesIn = "0";
        pktsOut = "0";
        bytesOut = "0";
        qos = "0";
        connectedTime = "";
        dns1 = "";
        dns2 = "";
        dns3 = "";
        searchDomain = "";
        alg = "";
        updateViews();
    }

    /**
     * Also works before onCreateView: with no handler only the connector call can run, and that is
     * skipped too while the connector is null.
     */
    private void stopRefresh() {
        if(handler != null && refresher != null)
            handler.removeCallbacks(refresher);
        if(connector != null)
            connector.clearSession(this);
    }

    @Override
    public final void onStateChanged(ConnectionState state, Bundle params) {
        String connstate = null;

        // A null state, DISCONNECTED or missing params leave all fields as they were, but the
        // refresher is still rescheduled below.
        if(state == null || state == ConnectionState.DISCONNECTED || params == null) {
            Logger.debug("onDetailsUpdate: got disconnected/error status. ignoring");
        } else {
            // getActivity() must be non-null here; the state supplies the string resource for its
            // label.
            connstate = getActivity().getApplication().getString(state.getStringResId());
            if(state != ConnectionState.CONNECTED) {
                // Clearing has to come first because clearDetails blanks statusText; the label is
                // set afterwards and only the status view is rewritten.
                clearDetails();
                statusText = connstate;
                ((TextView)view.findViewById(R.id.connstate)).setText(statusText);
            } else {
                statusText = connstate;

                try {
                    long curExpiration = params.getLong("expiration");
                    long curSessionStart = params.getLong("session_start");
                    // An expiration within 2 of the previous value counts as the same session.
                    // With a previous value of 1000 and a current one of 1001 the difference is 1,
                    // so sessionStart is kept. A jump to 5000 starts a new session and takes the
                    // new session_start. The first update always takes it, because sessionStart is
                    // still 0.
                    boolean isSameSession = ((curExpiration - expiration) < 2);

                    expiration = curExpiration;
                    if (!isSameSession || (sessionStart == 0))
                        sessionStart = curSessionStart;

                    expirationText = Utils.formatTimestamp(expiration);
                    peer = params.getString("peer");
                    omAddress = Utils.formatIpAddress(params.getLong("om_addr"));
                    pktsIn = Long.toString(params.getLong("pkts_in"));
                    bytesIn = Long.toString(params.getLong("bytes_in"));
                    pktsOut = Long.toString(params.getLong("pkts_out"));
                    bytesOut = Long.toString(params.getLong("bytes_out"));
                    tunType = params.getString("tuntype");
                    qos = Integer.toString(params.getInt("fwcloud_qos"));
                    // sessionStart is in seconds, so the difference from the current milliseconds
                    // is the elapsed time. Formatting it in UTC makes it read as a duration:
                    // 3,725,000 ms since the start prints 01:02:05.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    connectedTime = formatter.format(new Date(System.currentTimeMillis() - (1000 * sessionStart)));
                    dns1 = Utils.formatIpAddress(params.getLong("dns1"));
                    dns2 = Utils.formatIpAddress(params.getLong("dns2"));
                    dns3 = Utils.formatIpAddress(params.getLong("dns3"));
                    searchDomain = params.getString("search_domain");
                    alg = params.getString("alg");
                    updateViews();
                } catch (Exception e) {
                    // Any missing key or bad value ends up here, and clearDetails then blanks
                    // everything, including the status label set above.
                    Logger.warn("In DetailsFragment::onDetailsUpdate(): exception during data extraction", e);
                    clearDetails();
                }
            }
        }

        // Removing first keeps at most one refresher queued, even if an update arrives while one
        // is still pending; the next request goes out one second later.
        handler.removeCallbacks(refresher);
        handler.postDelayed(refresher, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug( "DetailsFragment: onCreateView");

        View detailsView = inflater.inflate(R.layout.fragment_details, container, false);
        view = detailsView;

        View scrollView = detailsView.findViewById(R.id.detailsScrollView);
        scrollView.setVerticalScrollBarEnabled(false);

        // The Handler binds to the Looper of the thread running onCreateView, so the refresher
        // runs on that thread too.
        handler = new Handler();

        connector = ((ApplicationManager)getActivity().getApplication()).getConnector();

        clearDetails();

        // Host and user are read only here, so later changes to the site show up only after the
        // view is recreated.
        selectedSite = ((ApplicationManager)getActivity().getApplication()).getSelectedSite();

        Map<String, String> detailSite = ((ApplicationManager)getActivity().getApplication()).getSite(selectedSite);

        // With no site at that index, host and user keep their previous values.
        if (detailSite != null) {
            host = detailSite.get("host");
            user = detailSite.get("user");
        }

        return detailsView;
    }

    @Override
    public void onDestroy() {
        Logger.debug( "DetailsFragment: onDestroy");
        stopRefresh();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug( "DetailsFragment: onDestroyView");
        // Both view teardown and fragment teardown stop the loop, so no refresher fires against a
        // destroyed view.
        stopRefresh();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.debug( "DetailsFragment: onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Only a visible fragment has a running loop to stop.
        if (visible) {
            stopRefresh();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing resumes only if the service is bound and the fragment is marked visible.
        if (CloudConnector.isServiceBound() && visible) {
            handler.post(refresher);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        this.visible = visible;
        if (visible) {
            // The handler null check covers calls made before onCreateView; in that case onResume
            // starts the refresh instead.
            if (CloudConnector.isServiceBound() && (handler != null)) {
                handler.post(refresher);
            }
        } else if (!visible) {
            stopRefresh();
        }
    }
}
