/*
 * Shows the selected site's host and user and the connection state read from the application's
 * connector. While connected, it also shows the elapsed session time and the time left before
 * expiry. onCreateView fills the views and reads the session timestamps, and onResume starts a
 * ClockTicker that calls updateTimers every second until onPause removes it. updateStatus is
 * called from outside to refresh the state text and, when connected, the timestamps the ticker
 * formats. The connect button reports clicks to the containing activity, which onAttach requires
 * to implement OnConnectedPageListener.
 */
package com.velrino.CloudConnector;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is responsible for showing the current state of the connection.
 * 
 */
public class ConnectedStatusFragment extends Fragment implements MessageConstants
{

    private Button connectButton;
    private String host;
    private String user;
    /**
     * Session expiry and start are held in seconds; updateTimers multiplies them by 1000 to
     * compare them with System.currentTimeMillis().
     */
    private long timeoutAt;
    private long connectedAt;
    private View view;
    /**
     * Created in onCreateView, so it exists before onResume posts the ticker; ClockTicker also
     * uses it to reschedule itself.
     */
    Handler handler;
    private int siteId;
    final Runnable ticker = new ClockTicker(this);
    /**
     * Set in onAttach to the containing activity.
     */
    OnConnectedPageListener listener; 

    /**
     * Updates the timers depending on the connected state.
     */
    final void updateTimers()
    {
        TextView text = (TextView) view.findViewById(R.id.connect_status_connect_state);
        String elapsed = "";
        String remain = "";
        String connectedText = getActivity().getApplication().getString(ConnectionState.CONNECTED.getStringResId());
        // updateStatus and onCreateView store the state text upper-cased, so the match against the
        // connected string ignores case; any other state leaves both timer texts empty.
        if(connectedText.equalsIgnoreCase(text.getText().toString())) 
        {
            // Formats a duration in milliseconds as a time of day in UTC, so no zone offset is
            // added: a session started 3725 seconds ago gives 01:02:05. HH only runs to 23, so 25
            // hours shows as 01:00:00.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date (System.currentTimeMillis() - 1000L * connectedAt);
            elapsed = fmt.format(date);
            // Once expiry has passed, the remaining time is pinned to 00:00:00 instead of
            // formatting a negative duration.
            if (1000L * timeoutAt > System.currentTimeMillis())
            {
                date = new Date (1000L * timeoutAt - System.currentTimeMillis());
                remain = fmt.format(date);
            }
            else
            {
                remain = "00:00:00";
            }
            

            remain = getActivity().getApplication().getString(R.string.con_status_timeout) + " " + remain;
        }

        text = (TextView) view.findViewById(R.id.connect_status_connect_elapsed);
        text.setText(elapsed);
        text = (TextView) view.findViewById(R.id.connect_status_connect_remain);
        text.setText(remain);
    }

    /**
     * Updates the state of the connection by the central logger
     * that is saved in the application manager.
     */
    public final void updateStatus()
    {
      // view is null until onCreateView has run, so calls that arrive earlier change nothing.
      if (view != null)
      {
        TextView stateText = (TextView) view.findViewById(R.id.connect_status_connect_state);

        final ConnectionState cs = ((ApplicationManager) getActivity()
            .getApplication()).getConnector().getStatus();
        stateText.setText(getActivity().getApplication().getString(cs.getStringResId()).toUpperCase());

        // Timestamps are reread only while connected; in other states the old values stay, but
        // updateTimers shows no times.
        if (cs == ConnectionState.CONNECTED)
        {
          final CloudConnector logger = ((ApplicationManager) getActivity()
              .getApplication()).getConnector();
          timeoutAt = logger.getExpiration();
          connectedAt = logger.getSessionStart();
        }
      }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            listener = (OnConnectedPageListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConnectedPageListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        final ApplicationManager appManager = (ApplicationManager) getActivity().getApplication();

        view = inflater.inflate(R.layout.fragment_tabbed_status, container, false);

        
        // When the selected site has no map, host and user stay empty and both timestamps are
        // zero.
        siteId = appManager.getSelectedSite();
        Map<String, Object> site = appManager.getSite(siteId);
        if (site != null)
        {
            site.get("name");
            host = (String) site.get("host");
            user = (String) site.get("user");

            final CloudConnector logger = ((ApplicationManager) getActivity()
                .getApplication()).getConnector();
            timeoutAt = logger.getExpiration();
            connectedAt = logger.getSessionStart();
        }
        else
        {
            host = "";
            user = "";
            timeoutAt = 0;
            connectedAt = 0;
        }

        // new Handler() binds to the calling thread's looper, which is the UI thread here, so each
        // tick runs where the views may be touched.
        handler = new Handler();

        TextView stateText = (TextView) view.findViewById(R.id.connect_status_connect_state);
        final ConnectionState cs = ((ApplicationManager) getActivity()
            .getApplication()).getConnector().getStatus();
        stateText.setText(getActivity().getApplication().getString(cs.getStringResId()).toUpperCase());
        TextView hostText = (TextView) view.findViewById(R.id.connect_status_host_data);
        hostText.setText(host);
        final TextView userText = (TextView) view.findViewById(R.id.connect_status_user);
        userText.setText(user);
        connectButton = (Button) view.findViewById(R.id.button_connect2);
        connectButton.setText(R.string.connect);
        connectButton.setEnabled(true);
        connectButton.setOnClickListener(new ConnectClickListener(this));
        // Fills the timer texts at once instead of waiting for the first tick.
        updateTimers();
        
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the tick chain while the fragment is not resumed; onResume restarts it with an
        // immediate post.
        handler.removeCallbacks(ticker);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        handler.post(ticker);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
