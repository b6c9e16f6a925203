package com.velrino.CloudConnector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Map;

/**
 * The launcher activity. It shows one of three fragments in R.id.main_container: the create-site
 * button when no site is selected, the credentials view for the selected site while disconnected
 * (or while a challenge is pending), and the connected tabs otherwise.
 */
public class MainHandler extends CloudActivity implements AuthCallback, OnConnectedPageListener,
        SiteEventListener, StateUpdateListener
{
    /**
     * Once per process: device admin is asked for, and the block setting applied, only once.
     */
    static boolean deviceAdminActivated = false;
    static boolean cloudSettingsApplied = false;

    private static final int REQUEST_CONNECT = 1;
    private static final int REQUEST_DEVICE_ADMIN = 2;

    private boolean afterBoot;
    private boolean isSuspendView;
    /**
     * The challenge ConnectingTaskActivity returned, or null. While set, the credentials view asks
     * for the challenge and onCredentials sends the answer as "response".
     */
    private String challenge = null;
    private boolean done = false;

    /**
     * The component named when device admin is requested.
     */
    public static class AdminReceiver extends DeviceAdminReceiver
    {
    }

    /**
     * Applies the cloud setting "block when disconnected": the service is started so its
     * foreground-app check blocks apps while the VPN is down.
     */
    void applyBlockWhenDisconnected()
    {
        cloudSettingsApplied = true;
        startService(new Intent(this, Service.class));
    }

    void requestDeviceAdmin()
    {
        deviceAdminActivated = true;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class));
        startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
    }

    /**
     * A user disconnect: DISCONNECT (10), with the request's ordinal as the opaque id.
     */
    void sendCommand(final CccRequest request)
    {
        startCommand(R.string.disconnecting, R.string.disconnect_failed, request.ordinal(), 10, false, null, false);
    }

    /**
     * Shows the fragment the selected site and the connection state call for. The fragment in
     * place is kept when its tag already matches.
     */
    private void showView()
    {
        final int siteId = appManager.getSelectedSite();
        final Map site = appManager.getSite(siteId);
        final ConnectionState state = appManager.getConnector().getStatus();
        final Fragment current = getFragmentManager().findFragmentById(R.id.main_container);
        final String tag;
        Fragment fragment;

        if (site == null)
        {
            tag = "createSite";
        }
        else if (challenge == null && (state == ConnectionState.CONNECTED
                || state == ConnectionState.CONNECTING || state == ConnectionState.RECONNECTING))
        {
            tag = "connected";
        }
        else
        {
            tag = "auth:" + siteId + ":" + challenge + ":" + isSuspendView;
        }

        if (current != null && tag.equals(current.getTag()))
        {
            if (current instanceof ConnectedTabPagerFragment)
            {
                ((ConnectedTabPagerFragment) current).refreshCurrentTab();
            }
            return;
        }

        if (site == null)
        {
            fragment = new CreateSiteFragment();
        }
        else if ("connected".equals(tag))
        {
            fragment = new ConnectedTabPagerFragment();
        }
        else
        {
            Bundle args = new Bundle();
            args.putInt("siteID", siteId);
            args.putString("user", (String) site.get("user"));
            args.putString("challenge", challenge);
            args.putString("done", Boolean.toString(done));
            args.putString("name", (String) site.get("name"));
            args.putString("certnotafter", (String) site.get("certnotafter"));
            args.putBoolean("afterBoot", afterBoot);
            args.putBoolean("isSuspendView", isSuspendView);
            fragment = new AuthFragment();
            fragment.setArguments(args);
        }

        // The pager's tabs live in the action bar and its pages in this activity's fragment
        // manager, so they are cleared before the pager goes.
        if (current instanceof ConnectedTabPagerFragment)
        {
            ((ConnectedTabPagerFragment) current).refreshTabs();
        }
        getFragmentManager().beginTransaction().replace(R.id.main_container, fragment, tag).commit();
    }

    /**
     * Runs a cpcloudvpn: command: create a site, or connect / disconnect a named site that allows
     * remote actions.
     */
    private void runUriCommand(final Bundle command)
    {
        final String type = command.getString("apiCommandType");
        if ("createSite".equals(type))
        {
            Intent intent = new Intent(this, SiteCreateActivity.class);
            intent.putExtra("siteCreationURI", command.getString("siteCreationURI"));
            startActivity(intent);
            return;
        }

        final String siteName = command.getString("siteName");
        final Map site = appManager.getSiteByName(siteName);
        if (site == null || (command.getBoolean("apiRemoteActionsRequired") && !"yes".equals(site.get("remoteActions"))))
        {
            showDialog(DialogId.REMOTE_ERROR.code);
        }
        else if ("connect".equals(type))
        {
            appManager.selectSiteByName(siteName);
        }
        else if (site == appManager.getSite(appManager.getSelectedSite())
                && appManager.getConnector().getStatus() == ConnectionState.CONNECTED)
        {
            sendCommand(CccRequest.CCC_REQUEST_USER_DISCONNECT);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        afterBoot = intent.getBooleanExtra("afterBoot", false);
        isSuspendView = intent.getBooleanExtra("isSuspendView", false);

        if (savedInstanceState != null)
        {
            challenge = savedInstanceState.getString("challenge");
            done = savedInstanceState.getBoolean("done");
            isSuspendView = savedInstanceState.getBoolean("isSuspendView");
        }
        else if (intent.getData() != null)
        {
            Bundle command = ParseUriIntent.parseUri(intent.getData());
            if (command != null)
            {
                runUriCommand(command);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        appManager.getConnector().setStatusChangeListener(this);
        showView();
        if (appManager.hasCloudSite())
        {
            appManager.requestCache(new CloudSettingsHandler(this), false);
        }
    }

    @Override
    protected void onPause()
    {
        appManager.getConnector().removeStatusChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState)
    {
        savedInstanceState.putString("challenge", challenge);
        savedInstanceState.putBoolean("done", done);
        savedInstanceState.putBoolean("isSuspendView", isSuspendView);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_CONNECT)
        {
            // ConnectingTaskActivity returns "disconnect" = 1 on failure or cancel; otherwise a
            // null challenge means connected.
            challenge = null;
            done = false;
            if (data != null && data.getIntExtra("disconnect", 0) != 1)
            {
                challenge = data.getStringExtra("challenge");
                done = data.getBooleanExtra("done", false);
            }
        }
        else if (requestCode == REQUEST_DEVICE_ADMIN)
        {
            // Asks again so that the block setting is applied next.
            appManager.requestCache(new CloudSettingsHandler(this), false);
        }
        // onResume shows the view for the result.
    }

    @Override
    public void onStateUpdate(final ConnectionState state)
    {
        if (state == ConnectionState.DISCONNECTED)
        {
            challenge = null;
        }
        showView();
    }

    @Override
    public void onResult(final int requestCode, final int optParam1, final boolean optParam2, final Bundle data)
    {
        super.onResult(requestCode, optParam1, optParam2, data);
        showView();
    }

    @Override
    public void onCredentials(final int siteId, final String username, final char[] password)
    {
        Intent intent = new Intent(this, ConnectingTaskActivity.class);
        intent.putExtra("siteID", siteId);
        intent.putExtra("user", username);
        // AuthFragment wipes its array later, so the intent gets a copy.
        intent.putExtra(challenge != null ? "response" : "password", password.clone());
        startActivityForResult(intent, REQUEST_CONNECT);
    }

    /**
     * Cancel on a challenge: CANCEL (11) ends the pending connect in the service.
     */
    @Override
    public void onCancel()
    {
        challenge = null;
        showView();
        startCommand(R.string.disconnecting, R.string.disconnect_failed, 0, 11, false, null, false);
    }

    @Override
    public void onConnectClicked()
    {
        final ConnectionState state = appManager.getConnector().getStatus();
        if (state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTING)
        {
            // the Service ends its own reconnect on DISCONNECT, not on CANCEL
            showDialog(DialogId.CONFIRM_DISCONNECT.code);
        }
        else if (state == ConnectionState.CONNECTING)
        {
            showDialog(DialogId.CANCEL_CONNECT.code);
        }
        else
        {
            // From the suspended view: show the plain credentials view.
            isSuspendView = false;
            showView();
        }
    }

    @Override
    public void onNewSiteRequested()
    {
        startActivity(new Intent(this, SiteCreateActivity.class));
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        if (id == DialogId.CANCEL_CONNECT.code)
        {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_cancel_connect)
                    .setPositiveButton(R.string.yes, new CancelConnectOkListener(this))
                    .setNegativeButton(R.string.no, new CancelConnectCancelListener(this)).create();
        }
        else if (id == DialogId.CONFIRM_DISCONNECT.code)
        {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_confirm_disconnect)
                    .setPositiveButton(R.string.yes, new ConfirmDisconnectOkListener(this))
                    .setNegativeButton(R.string.no, new ConfirmDisconnectCancelListener(this)).create();
        }
        else if (id == DialogId.REMOTE_ERROR.code)
        {
            // A refused cpcloudvpn: command returns to its caller cancelled.
            dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_remote_action_refused)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok, new CancelClickListener(this)).create();
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        menu.add(Menu.NONE, R.id.menu_sites, Menu.NONE, R.string.menu_sites);
        menu.add(Menu.NONE, R.id.menu_certificates, Menu.NONE, R.string.menu_certificates);
        menu.add(Menu.NONE, R.id.menu_renew, Menu.NONE, R.string.menu_renew);
        menu.add(Menu.NONE, R.id.menu_send_logs, Menu.NONE, R.string.menu_send_logs);
        menu.add(Menu.NONE, R.id.menu_about, Menu.NONE, R.string.menu_about);
        menu.add(Menu.NONE, R.id.suspend_title, Menu.NONE, R.string.suspend_action_label);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Renew is offered only for a selected site that authenticates with a certificate file.
        final Map site = appManager.getSite(appManager.getSelectedSite());
        menu.findItem(R.id.menu_renew).setVisible(site != null && "c".equals(site.get("auth")));
        // Over a blocked app, the block screen (BlockActivity) leads on to suspending the VPN.
        menu.findItem(R.id.suspend_title).setVisible(isSuspendView);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.menu_sites:
                intent = new Intent(this, SiteListActivity.class);
                break;
            case R.id.menu_certificates:
                intent = new Intent(this, CertificateListActivity.class);
                intent.putExtra("with_enroll", true);
                intent.putExtra("mode", "manage_mode");
                break;
            case R.id.menu_renew:
                intent = new Intent(this, RenewActivity.class);
                intent.putExtra("siteID", appManager.getSelectedSite());
                break;
            case R.id.menu_send_logs:
                intent = new Intent(this, SendLogActivity.class);
                break;
            case R.id.menu_about:
                intent = new Intent(this, AboutActivity.class);
                break;
            case R.id.suspend_title:
                intent = new Intent(this, BlockActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
