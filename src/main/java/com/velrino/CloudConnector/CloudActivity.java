/*
 * Base activity that runs one service command at a time and shows its progress and errors.
 * startCommand creates a PendingCommand attached to this activity, asks the connector to run it
 * and opens a progress dialog. onResult or onNotify then clears the command and dismisses the
 * dialog; onNotify also opens the error dialog. Across a configuration change the command is
 * detached in onRetainNonConfigurationInstance and re-attached in the new instance's onCreate,
 * while message ids and command details travel in the saved-state bundle. The dialog field holds
 * whichever dialog is open so that each of these paths can dismiss it.
 */
package com.velrino.CloudConnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CloudActivity extends Activity implements DialogInterface.OnClickListener, ActivityCallback,
        ServiceResponseListener
{
    public static final String[] siteKeys = { "host", "port", "fingerprint", "cn", "cacert", "auth",
            "user", "p12file", "cloud" };
    
    protected ApplicationManager appManager;
    /**
     * Error dialog text: filled in onNotify, applied in onPrepareDialog and kept across restarts.
     */
    protected String errorMessage;

    /**
     * Non-null while a command is in flight; startCommand refuses a second command until this is
     * cleared.
     */
    private PendingCommand pendingCommand;
    /**
     * Using R.string.errorDialogMsg as the error id suppresses the error dialog.
     */
    private int errorMsgId;
    /**
     * R.string.onResumeMsg means the command runs without a progress dialog.
     */
    private int progressMsgId;
    /**
     * True when the activity was recreated from saved state.
     */
    private boolean restored = false;
    protected Dialog dialog = null;
    // command opaque is to be used as part of a callback (e.g. progress dialog cancel button)
    int commandOpaque;
    // command type decides whether the progress dialog gets a cancel button
    private int commandType;
    // true when the current progress is called
    // for a request which can be cancelled
    private boolean commandWithCancel;

    protected static void logMessage(final String message)
    {
        Logger.debug(message, null);
    }

    static boolean isEmpty(final String str)
    {
        return Utils.isNullOrEmpty(str);
    }
    
    @Override
    public void onResult(final int requestCode, final int action, final boolean status, final Bundle data)
    {
        // Clearing the command lets the next startCommand run.
        pendingCommand = null;
        
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    @Override
    public void onNotify(final int requestCode, final String errorDescription,
            final String errorTypeMessage)
    {
        try
        {
            pendingCommand = null;
            boolean showErrors = true;
            
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }

            // Commands started with R.string.errorDialogMsg as their error id fail without a
            // dialog.
            if (this.errorMsgId == R.string.errorDialogMsg)
            {
                showErrors = false;
            }
            
            if (showErrors)
            {
                // The resource text and the description are shown on two lines.
                errorMessage = getText(this.errorMsgId) + "\n" + errorDescription;
                showDialog(DialogId.ERROR.code);
            }
        }
        catch (Exception e)
        {
            // Any failure while showing the dialog is logged rather than thrown.
            Logger.error("In onCCCError(): unable to show error: " + e);
        }
    }
    
    /**
     * Called when the Cancel button on a progress dialog is pressed. This call is meant to be
     * overriden by derivative classes.
     * 
     * @param progressDialog Reference to the progress dialog
     * @param view The Cancel button
     * @param requestCode Same value as commandOpaque
     */
    protected void onProgressCancel(final Dialog progressDialog, final View view, final int requestCode)
    {
        // The default only logs; subclasses that offer a Cancel button override it.
        Logger.error("Activity " + this.getClass().toString()
                + " request a progress dialog with a Cancel button but did not implement onCancel()!");
    }
    
    public final void releaseCommand(final boolean bCancel)
    {
        if (pendingCommand != null)
        {
            // The connector is told the command finished either way. Only a cancel detaches the
            // command and forgets it; a release without cancel leaves pendingCommand set.
            appManager.getConnector().onSyncFinished(pendingCommand, bCancel);
            if (bCancel)
            {
                pendingCommand.attachTarget(null);
                pendingCommand = null;
            }
        }
    }
    
    protected final boolean isRestored()
    {
        return this.restored;
    }
    
    public final boolean startCommand(final int progressMessageId, final int errorMsgId,
            final int commandOpaque, final int commandType, final boolean vsaListenFor,
            final Bundle parameters, final boolean allowCancel)
    {
        boolean success = false;
        
        // The message ids are stored before the busy check, so a rejected call still changes which
        // messages later replies use.
        this.errorMsgId = errorMsgId;
        this.progressMsgId = progressMessageId;
        
        if (pendingCommand != null)
        {
            Logger.warn("Activity " + this.getClass().toString()
                    + ": there's already a command running");
        }
        else
        {
            PendingCommand newCommand = new PendingCommand();
            // The command is attached before requestSync, so replies go to this activity instead
            // of being stored.
            newCommand.attachTarget(this);
            
            success = appManager.getConnector().requestSync(newCommand, commandOpaque, commandType, vsaListenFor, parameters);
            if (success)
            {
                pendingCommand = newCommand;
                this.commandOpaque = commandOpaque;
                this.commandType = commandType;
                this.commandWithCancel = allowCancel;
                Logger.debug("Activity " + this.getClass().toString() + " showProgress");
                
                // No progress dialog is opened for onResumeMsg, or when a dialog is already open.
                if (this.progressMsgId != R.string.onResumeMsg)
                {
                    if (dialog == null)
                    {
                        // show the cancel button only if the command can be cancelled
                        if (Service.requestCodes.contains(this.commandType)
                                && this.commandWithCancel)
                        {
                            // Only a command whose type is in Service.requestCodes and that allows
                            // cancelling gets the custom dialog with a Cancel button; any other
                            // gets a plain indeterminate ProgressDialog.
                            this.showDialog(DialogId.CUSTOM_PROGRESS.code);
                        }
                        else
                        {
                            dialog = ProgressDialog.show(this, "", getText(this.progressMsgId), true);
                        }
                    }
                }
            }
        }
        
        return success;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        logMessage("********** finalize: " + this.getClass().toString() + " **********");
        super.finalize();
    }
    
    @Override
    public void onClick(final DialogInterface arg0, final int arg1)
    {
        logMessage("error dialog has been dismissed");
        // Dropping the reference once OK is pressed keeps onResult, onNotify and onDestroy from
        // dismissing a dialog that is already closed.
        dialog = null;
    }
    
    /** Called when the activity is first created. */
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appManager = (ApplicationManager) this.getApplication();

        Logger.debug(this.getClass().toString() + ":onCreate");
        
        // no pending command yet
        pendingCommand = null;
        
        if (savedInstanceState != null)
        {
            // The restored keys mirror onSaveInstanceState; progressMsgId defaults to onResumeMsg.
            restored = true;
            errorMessage = savedInstanceState.getString("errorDialogMessage");
            errorMsgId = savedInstanceState.getInt("errorMsgId", -1);
            progressMsgId = savedInstanceState.getInt("progressMsgId", R.string.onResumeMsg);
            commandOpaque = savedInstanceState.getInt("commandOpaque");
            commandType = savedInstanceState.getInt("commandType");
            commandWithCancel = savedInstanceState.getBoolean("commandWithCancel");
        }
        
        // A command retained by the previous instance comes back here, and attachTarget posts any
        // reply it stored in the meantime.
        pendingCommand = (PendingCommand) this.getLastNonConfigurationInstance();
        if (pendingCommand != null)
        {
            // Now that the activity is restarting, it is allowed to receive progress
            pendingCommand.attachTarget(this);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // This local shadows the field; both branches also store the new dialog in the field so
        // other methods can dismiss it.
        Dialog dialog;
        
        if (id == DialogId.ERROR.code)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The placeholder message is replaced with errorMessage in onPrepareDialog each time
            // the dialog is shown.
            builder.setMessage(R.string.errorDialogMsg).setCancelable(false)
                   .setNeutralButton(R.string.OK, this);

            this.dialog = builder.create();
            dialog = this.dialog;
        }
        else if (id == DialogId.CUSTOM_PROGRESS.code)
        {
            LayoutInflater lf = LayoutInflater.from(this);
            
            View progressView = lf.inflate(R.layout.progress_bar, null);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)
                   .setView(progressView);
            
            this.dialog = builder.create();
            dialog = this.dialog;
        }
        
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    
    /*
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        Logger.debug(this.getClass().toString() + ":onDestroy");
        
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        // If we are changing from one configuration to another,
        // Do not reset the pending command
        if (!isChangingConfigurations())
        {
            // Only a real destroy cancels the command; during a configuration change the command
            // is handed on through onRetainNonConfigurationInstance.
            releaseCommand(true);
        }
        
        super.onDestroy();
    }
    
    /*
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        if (id == DialogId.ERROR.code)
        {
            AlertDialog alert = (AlertDialog) dialog;
            alert.setMessage(errorMessage);
        }
        else
        {
            if (id == DialogId.CUSTOM_PROGRESS.code)
            {
                final Dialog progressDialog = dialog;
                
                // A managed dialog shown again after a restart is adopted as the current dialog.
                if (this.dialog == null)
                {
                    this.dialog = progressDialog;
                }
                
                // update the message
                TextView txtView = (TextView) progressDialog.findViewById(R.id.txtProgressMessageId);
                txtView.setText(getText(progressMsgId));
                // update cancel button text
                Button cancelButton = (Button) progressDialog.findViewById(R.id.btnProgressCancelId);
                cancelButton.setText(getText(R.string.cancel));
                // if the field was empty before, then the text change may affect boundaries !!
                txtView.requestLayout();
                
                // A new listener each time ties the Cancel button to this dialog; the listener
                // reads commandOpaque when clicked.
                cancelButton.setOnClickListener(new ProgressCancelListener(this, dialog));
            }
            
            super.onPrepareDialog(id, dialog);
        }
    }
    
    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        Logger.debug("Activity " + this.getClass().toString() + " onRetainNonConfigurationInstance");
        
        // Detach ourselves from this pendingCommand before the pendingCommand is given
        // to the new activity

        if (pendingCommand != null)
        {
            // Detaching means a reply that arrives during the changeover is stored in the command
            // instead of going to this instance.
            pendingCommand.attachTarget(null);
        }
        
        return pendingCommand;
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putString("errorDialogMessage", errorMessage);
        savedInstanceState.putInt("progressMsgId", progressMsgId);
        savedInstanceState.putInt("errorMsgId", errorMsgId);
        savedInstanceState.putInt("commandOpaque", commandOpaque);
        savedInstanceState.putInt("commandType", commandType);
        savedInstanceState.putBoolean("commandWithCancel", commandWithCancel);
        
        super.onSaveInstanceState(savedInstanceState);
    }
}
