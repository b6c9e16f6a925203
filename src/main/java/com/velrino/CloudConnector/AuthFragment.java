/*
 * Collects login credentials for one site and hands them to the host activity's AuthCallback.
 * onCreateView reads the site id, user name, challenge and certificate expiry from the arguments.
 * It then looks up the site record and, for certificate sites, the certificate record, and shows
 * only the fields that the authentication type or the challenge needs. onClick assembles the
 * password from those fields and checks that the required ones are filled. It then either reports
 * onCredentials or shows an error and re-enables the submit button. The password is kept in a char
 * array so it can be passed to Utils.wipe on each submit and in onDestroy.
 */
package com.velrino.CloudConnector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * A fragment to get credentials from. The Activity that will use this
 * fragment will have to implement the AuthCallback interface,
 * to be notified when the user presses Connect or Cancel.
 */
public final class AuthFragment extends Fragment implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener,
                                                            TextView.OnEditorActionListener, ActivityCallback
{
    /**
     * Application object, cast from getApplication in onCreateView; the site and certificate
     * records come from it.
     */
    private ApplicationManager appManager;
    /**
     * Site and certificate records read by string keys. certInfo is looked up only for
     * authentication type 0 and stays null if that lookup fails; the checks in onClick and
     * onCreateView allow for that.
     */
    private Map<String, Object> siteInfo, certInfo;
    
    private View rootView;
    /**
     * submitButton is btnNext in challenge mode and btnConnect otherwise. It stays null for a
     * final challenge, and when there is neither a challenge nor a site record.
     */
    private Button submitButton, dismissButton;
    /**
     * secondPasswordField is assigned only for types 2 and 5, where it holds the PIN;
     * onCheckedChanged checks it for null.
     */
    private EditText usernameField, passwordField, secondPasswordField;
    private TextView errorView;
    
    /**
     * A non-empty challenge switches the dialog into challenge mode; onCreateView turns its tabs
     * into newlines.
     */
    private String challenge;
    /**
     * The string "true" marks a final challenge, which may be answered with an empty password.
     */
    private String done;
    private String username;
    /**
     * Rebuilt on each submit, and the same array is handed to onCredentials.
     */
    private char[] password;
    private int siteId;
    /**
     * Index derived from the site's authString. onClick overwrites it with 3 whenever a challenge
     * is present, and that value also lets the username field submit in onEditorAction.
     */
    private int authType;
    private String siteName;
    /**
     * Certificate expiry from the arguments, given either as epoch milliseconds or as text in
     * MessageConstants.DATE_FORMAT.
     */
    private String certNotAfter;

    /**
     * Package-private so SuspendedDismissClickListener can reach it. Set in onAttach before any view
     * exists.
     */
    AuthCallback authCallback;
    
    /**
     * The parent activity has to implement AuthCallback to be notified
     * when the user presses Connect or Cancel.
     */
    @Override
    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        try
        {
            // The cast runs at attach time, so a host that does not implement AuthCallback fails
            // here rather than at the first button press.
            authCallback = (AuthCallback) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConnectListener");
        }
    }
    
    /**
     * Switches between plain and masked text in the password field, and in the PIN field too when
     * that field is visible. In challenge mode secondPasswordField is null, so only the password
     * field changes.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        EditText textViews[] = new EditText[] { passwordField, secondPasswordField };
        int numFields = 1;
        
        if ((secondPasswordField != null) && (secondPasswordField.getVisibility() == View.VISIBLE))
        {
            numFields = 2;
        }
        
        for (int i = 0; i < numFields; i++)
        {
            // The selection is saved before setTransformationMethod and restored after it, so
            // toggling leaves the cursor where it was.
            int start = textViews[i].getSelectionStart();
            int end = textViews[i].getSelectionEnd();
                
            if (buttonView.isChecked())
            {
                // A null transformation shows the characters as typed.
                textViews[i].setTransformationMethod(null);
            }
            else
            {
                textViews[i].setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
                
            textViews[i].setSelection(start, end);
        }
    }

    /**
     * Handles Cancel and the two submit buttons. The pressed button is disabled first. Only
     * submitButton is re-enabled when validation fails, so after Cancel the Cancel button stays
     * disabled.
     */
    @Override
    public final void onClick(View v)
    {
        ((Button) v).setEnabled(false);        
        // authReady stays true unless a required field is missing; Cancel leaves it true.
        boolean authReady = true;
        
        switch (v.getId())
        {
            case R.id.btnCancel:
                // The Cancel button gets this listener only in challenge mode.
                authCallback.onCancel();
                break;
                
            case R.id.btnConnect:
            case R.id.btnNext:
                // Note that v can be one of: btnConnect or btnNext
                                              
                // A short challenge fills the username field with the PIN label, so the user name
                // given in the arguments is kept then.
                if (Utils.isNullOrEmpty(challenge))
                    username = usernameField.getText().toString();
                // The array from an earlier submit is passed to Utils.wipe before a new array
                // replaces it.
                Utils.wipe(password);

                // if we're answering a challenge, the auth type is 3
                if (!Utils.isNullOrEmpty(challenge))
                {
                    // Challenge answers are treated as type 3, so the switch below reads a single
                    // password from passwordField. The field keeps this value for later clicks and
                    // editor actions.
                    authType = 3;
                }

                switch (authType)
                {
                    case 0:
                        // For type 0, when the certificate does not ask for a password, one is
                        // generated from the device id and the certificate's salt. If certInfo is
                        // null or a password is required, control falls into the single-password
                        // case.
                        if (certInfo != null && !"true".equals(certInfo.get("cert_pass_req")))
                        {
                            // no certificate password is asked for - generate it
                            password = PasswordGenerator.generatePassword(
                                                            Utils.getDeviceId(getActivity()),
                                                            Utils.stringToBytes(
                                                                (String) certInfo.get("cert_pass_salt")),
                                                            false);
                            break;
                        }
                        // note the lack of a 'break' statement

                    case 1:
                    case 3:
                    case 4:
                    	// auth type needs a single password
                        password = Utils.concatChars(passwordField.getText());
                        break;

                    case 2:
                    case 5:
                    	// auth type needs two passwords (appended together)
                        char[] pin = Utils.concatChars(secondPasswordField.getText());
                        char[] tokenCode = Utils.concatChars(passwordField.getText());
                        
                        // The combined password is the PIN followed by the token code; for
                        // example, PIN 1234 and token 567890 give 1234567890.
                        password = new char[pin.length + tokenCode.length];
                        
                        System.arraycopy(pin, 0, password, 0, pin.length);
                        System.arraycopy(tokenCode, 0, password, pin.length, tokenCode.length);
                        
                        // wipe unneeded password fields
                        Utils.wipe(pin);
                        Utils.wipe(tokenCode);
                        break;
                }
          
                // if we're here and there's a challenge then the dialog is for a challenge
                if (!Utils.isNullOrEmpty(challenge))
                {
                    // unless this is the final challenge, the user must not leave
                    // the password or passcode field empty
                    if (!"true".equals(done))
                    {
                        // The break below leaves the outer switch and skips the submit block;
                        // because authReady is false, the end of the method re-enables
                        // submitButton.
                        if (password.length == 0)
                        {
                            errorView.setText(R.string.Missing_password);
                            errorView.setVisibility(View.VISIBLE);
                            passwordField.requestFocus();
                            authReady = false;
                            break;
                        }
                    }
                }
                else
                {
                    // The defaults are the requirements of type 1: a username and a password.
                    boolean passwordReq = true;
                    boolean secondPasswordReq = false;
                    boolean usernameReq = true;
                    
                    // check fields for other auth types
                    switch (authType)
                    {
                        case 0:
                           usernameReq = false;
                           // Certificate logins need no username because it comes from the
                           // certificate; a password is needed only when the certificate says so.
                           passwordReq = certInfo != null && "true".equals(certInfo.get("cert_pass_req"));
                        break;
                        
                        case 1:
                            // no need to do anything - passwordReq, secondPasswordReq and
                            // usernameReq were initialized to the correct values above
                        break;
                        
                        case 2:
                        case 4:
                        case 5:
                            // For types 2, 4 and 5 the check looks at the combined array and
                            // reports a missing passcode. For types 2 and 5 an empty array means
                            // both the PIN field and the token field were empty.
                            passwordReq = false;
                            secondPasswordReq = true;
                            break;
                            
                        case 3:
                            // Type 3 needs only the username.
                            passwordReq = false;
                        break;

                        default:
                            // Any other index, such as 6, requires neither field.
                            passwordReq = false;
                            usernameReq = false;
                        break;
                    }
                    
                    // Only the first missing field is reported, checked in the order username,
                    // password, passcode.
                    if (usernameReq && Utils.isNullOrEmpty(username))
                    {
                        errorView.setText(R.string.Missing_username);
                        errorView.setVisibility(View.VISIBLE);
                        usernameField.requestFocus();
                        authReady = false;
                    }
                    else if (passwordReq && password.length == 0)
                    {
                        errorView.setText(R.string.Missing_password);
                        errorView.setVisibility(View.VISIBLE);
                        passwordField.requestFocus();
                        authReady = false; 
                    }
                    else if (secondPasswordReq && password.length == 0)
                    {
                        errorView.setText(R.string.Missing_passcode);
                        errorView.setVisibility(View.VISIBLE);
                        passwordField.requestFocus();
                        authReady = false; 
                    }
                }    

                if (authReady)
                {
                    // hide the keyboard
                    InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    
                    View focusFixer = this.getView();
                    
                    // The keyboard is hidden through the root view's window token before the
                    // credentials are handed off.
                    inputManager.hideSoftInputFromWindow(focusFixer.getWindowToken(), 0);
                    
                    // The callback receives the fragment's own array. That array is passed to
                    // Utils.wipe on the next submit and in onDestroy, so a receiver that needs it
                    // later must keep its own copy.
                    authCallback.onCredentials(siteId, username, password);
                    break;
                }
        }
        
        if (!authReady)
        {
            submitButton.setEnabled(true);
        }
    }

    /**
     * Builds the dialog from the arguments. Which fields are visible depends first on whether a
     * challenge is present and then on the site's authentication type; the submit and editor
     * listeners are wired only inside those branches.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {       
        rootView = inflater.inflate(R.layout.auth_dialog, container, false);

        // initialize the password field to dummy password
        // this is to satisfy Android Lint and avoid
        // (potential) NullPointerException
        password = new char[0]; 
        
        Bundle bundle = getArguments();
        // The cast assumes the application class is ApplicationManager.
        appManager = (ApplicationManager) getActivity().getApplication();

        // get the data we received through the arguments
        siteId = bundle.getInt("siteID", -1);
        // siteId defaults to -1 when the argument is missing. If no site record comes back and
        // there is no challenge, no field setup or click registration happens.
        siteInfo = appManager.getSite(siteId);

        // Missing string arguments become empty strings, so the isNullOrEmpty checks below treat
        // absent and empty values alike.
        username = bundle.getString("user", "");
        challenge = bundle.getString("challenge", "");
        done = bundle.getString("done", "");
        siteName = bundle.getString("name", "");
        certNotAfter = bundle.getString("certnotafter", "");
        bundle.getBoolean("afterBoot");
        // Read only in the no-challenge branch that has a site record.
        boolean isSuspendView = bundle.getBoolean("isSuspendView");
        
        if (siteInfo != null)
        {
            // get the authentication type for this site
            authType = Utils.stringToIndex((String) siteInfo.get("authString"));
            
            // if there's a certificate - get the stored username from it
            if (authType == 0)
            {
                // find the certificate by name
                certInfo = appManager.findCertificate((String) siteInfo.get("p12file"));
                
                if (certInfo == null)
                {
                    Logger.error("In AuthFragment: site is set with certificate authentication, but I can't get the certificate information!");
                }
                else
                {
                    // For certificate logins, the user name stored in the certificate replaces the
                    // one from the arguments. If the lookup fails, the failure is logged and the
                    // argument value stays.
                    username = (String) certInfo.get("certuser");
                }
            }
        }
        
        // set up the dialog header and labels
        ((TextView) rootView.findViewById(R.id.txtName)).setText(siteName);
        usernameField = (EditText) rootView.findViewById(R.id.editUsername);
        usernameField.setText(username);
        passwordField = (EditText) rootView.findViewById(R.id.editPassword);
        passwordField.setOnEditorActionListener(this);
        errorView = (TextView) rootView.findViewById(R.id.txtError);
        // Stays hidden until onClick or the expiry check below puts text in it.
        errorView.setVisibility(View.GONE);

        // In challenge mode the passcode row is hidden, and the challenge text is shown either in
        // its own view or in the username field.
        if (!Utils.isNullOrEmpty(challenge))
        {
            rootView.findViewById(R.id.layoutPasscode).setVisibility(View.GONE);
            
            if (!Utils.isNullOrEmpty(challenge))
            {
                // convert the tabs in challenge into newlines

                challenge = challenge.replace('\t', '\n');

                // A final challenge is only logged; no buttons are wired in that case.
                if ("true".equals(done))
                {
                    Logger.warn("AuthFragment called for final challenge " +
                             "(i.e. done is true)");
                }
                else
                {
                    // More than 11 characters counts as long. A 6-character challenge such as
                    // 123456 is instead shown after the PIN label in the disabled username field,
                    // which is why onClick keeps the argument user name whenever a challenge
                    // exists.
                    if (challenge.length() > 11)
                    {
                        // a long challenge - show it but hide username and use it as a prompt
                        rootView.findViewById(R.id.layoutUsername).setVisibility(View.GONE);
                        
                        TextView txtChallenge = (TextView) rootView.findViewById(R.id.txtChallenge);
                        txtChallenge.setVisibility(View.VISIBLE);
                        txtChallenge.setText(challenge);
                        
                        // clear hint
                        passwordField.setHint(null);
                    }
                    else
                    {
                        // show it as part of username
                        usernameField.setText(getString(R.string.Pin_code) + " " + challenge);
                        usernameField.setEnabled(false);
                        
                        // put default hint into password
                        passwordField.setHint(R.string.Enter_passcode);
                    }

                    
                    // Challenge mode uses btnNext and the challenge button row in place of
                    // btnConnect, and adds the show-text checkbox.
                    passwordField.requestFocus();
                    passwordField.setNextFocusDownId(R.id.btnNext);
                    rootView.findViewById(R.id.btnConnect).setVisibility(View.GONE);
                    rootView.findViewById(R.id.layoutChallengeButtons).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.layoutCheckbox).setVisibility(View.VISIBLE);
                    
                    CheckBox checkbox = (CheckBox) rootView.findViewById(R.id.checkboxShow);
                    checkbox.setOnCheckedChangeListener(this);
                    rootView.findViewById(R.id.btnNext).setEnabled(true);
                    rootView.findViewById(R.id.btnCancel).setEnabled(true);
                    
                    // register for events
                    rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
                    submitButton = (Button) rootView.findViewById(R.id.btnNext);
                    submitButton.setEnabled(true);
                    submitButton.setOnClickListener(this);
                }
            }
            else
            {
                rootView.findViewById(R.id.layoutPassword).setVisibility(View.GONE);
                usernameField.requestFocus();
            }
        }
        else
        {
            // there was no challenge - go by authentication type
            if (siteInfo != null)
            {
                // Without a challenge, the type decides which rows are visible and which field
                // gets focus; focus goes to the username field whenever no user name is known.
                switch (authType)
                {
                    // Type 3 shows only the username row. The Go action on that row submits
                    // through onEditorAction, which accepts the username field only for type 3.
                    case 3:
                        // TODO: is this case ever called ?
                        rootView.findViewById(R.id.layoutPasscode).setVisibility(View.GONE);
                        rootView.findViewById(R.id.layoutPassword).setVisibility(View.GONE);
                        
                        usernameField.setNextFocusDownId(R.id.btnConnect);
                        usernameField.setImeOptions(EditorInfo.IME_ACTION_GO);
                        usernameField.setOnEditorActionListener(this);
                    break;

                    // Types 0 and 6 replace the username row with a confirmation text built from
                    // the user name.
                    case 0:
                    case 6:
                        rootView.findViewById(R.id.layoutPasscode).setVisibility(View.GONE);
                        rootView.findViewById(R.id.layoutUsername).setVisibility(View.GONE);
                        
                        TextView txtChallenge = (TextView) rootView.findViewById(R.id.txtChallenge);
                        txtChallenge.setText(String.format(getString(R.string.confirmCertificatePassword),
                                username));
                        txtChallenge.setVisibility(View.VISIBLE);
                        
                        if (authType == 0)
                        {
                            // The password row stays only when the certificate requires a
                            // password; otherwise onClick generates the password and the row is
                            // hidden.
                            if ( (certInfo != null) && ("true".equals(certInfo.get("cert_pass_req"))))
                            {
                                // clear hint
                                passwordField.setHint(R.string.Enter_certificate_password);
                                
                                passwordField.requestFocus();
                            }
                            else
                            {
                                // hide the passcode box
                                rootView.findViewById(R.id.layoutPassword).setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            // hide the passcode box
                            rootView.findViewById(R.id.layoutPassword).setVisibility(View.GONE);
                        }
                        
                        // let the user know that the certificate is about to expire
                        if (!Utils.isNullOrEmpty(certNotAfter))
                        {
                            // the expiration time is either a number inside a string
                            // or a formatted date
                            Date notAfterAsDate = null;
                            // The value is tried first as epoch milliseconds, then as text in
                            // MessageConstants.DATE_FORMAT with Locale.ROOT. If both attempts
                            // fail, no warning is shown.
                            boolean parsed = false;
                            
                            try
                            {
                                notAfterAsDate = new Date(Long.parseLong(certNotAfter));
                                parsed = true;
                            }
                            catch (NumberFormatException e)
                            {
                                // failed to parse to long, let's move on
                            }
                            
                            if (!parsed)
                            {
                                // let's try the date format
                                SimpleDateFormat sdf = new SimpleDateFormat(MessageConstants.DATE_FORMAT, Locale.ROOT);
                                try
                                {
                                    notAfterAsDate = sdf.parse(certNotAfter);
                                    parsed = true;
                                }
                                catch (ParseException pe)
                                {
                                    // init date variable to null upon failure
                                    notAfterAsDate = null;
                                    Logger.error("In AuthFragment(): certificate expiration time stamp erronous (value=" + certNotAfter + ")", pe);
                                }
                            }
                            
                            if (notAfterAsDate != null)
                            {
                                // The difference is taken in seconds and then divided into whole
                                // days, truncating. An expiry 10 days ahead is 864000 s, which
                                // gives 10 days and a warning; 45 days ahead gives no warning. An
                                // expiry already in the past gives zero or a negative count, which
                                // also warns.
                                long diff = (notAfterAsDate.getTime() - System.currentTimeMillis()) / 1000;
                                // calculate days until expiration
                                long diffDays = diff / 3600 / 24;
                                if (diffDays < 30)
                                {
                                    // last chance user got to know certificate is about to expire,
                                    // reuse error label
                                    errorView.setText(String.format(getString(R.string.Certificate_expiring), diffDays));
                                    errorView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    break;

                    case 1:
                        // hide the passcode box
                        rootView.findViewById(R.id.layoutPasscode).setVisibility(View.GONE);
                        passwordField.setHint(R.string.Enter_password);
                        
                        if (Utils.isNullOrEmpty(username))
                        {
                            usernameField.requestFocus();
                        }
                        else
                        {
                            passwordField.requestFocus();
                        }
                        break;
                        
                    // Types 2 and 5 use two fields: the passcode row holds the PIN and the
                    // password field holds the numeric token code. onClick joins them with the PIN
                    // first.
                    case 2:
                    case 5:
                        rootView.findViewById(R.id.layoutPasscode).setVisibility(View.VISIBLE);
                        secondPasswordField = (EditText) rootView.findViewById(R.id.editPasscode);
                        secondPasswordField.setHint(R.string.Enter_PIN);
                        passwordField.setHint(R.string.Enter_token_code);
                        passwordField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // The transformation is set after the input type so the token code shows
                        // masked; the checkbox can toggle it.
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

                        // register the checkbox
                        rootView.findViewById(R.id.layoutCheckbox).setVisibility(View.VISIBLE);
                        CheckBox checkbox = (CheckBox) rootView.findViewById(R.id.checkboxShow);
                        checkbox.setOnCheckedChangeListener(this);
                      
                        if (Utils.isNullOrEmpty(username))
                        {
                            usernameField.requestFocus();
                        }
                        else
                        {
                            secondPasswordField.requestFocus();
                        }
                        break;
                        
                    // Type 4 asks only for a token code, entered in the password field.
                    case 4:
                        rootView.findViewById(R.id.layoutPasscode).setVisibility(View.GONE);
                        passwordField.setHint(R.string.Enter_token_code_only);
                        passwordField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        // register the checkbox
                        rootView.findViewById(R.id.layoutCheckbox).setVisibility(View.VISIBLE);
                        checkbox = (CheckBox) rootView.findViewById(R.id.checkboxShow);
                        checkbox.setOnCheckedChangeListener(this);
                        
                        if (!Utils.isNullOrEmpty(username))
                        {
                            passwordField.requestFocus();
                        }
                        else
                        {
                            usernameField.requestFocus();
                        }
                        break;
                }
                
                // register for events
                dismissButton = (Button) rootView.findViewById(R.id.btnDismiss);
                
                // The suspended view reuses this dialog. Its dismiss button reports
                // onConnectClicked through SuspendedDismissClickListener, not onCancel.
                if (isSuspendView)
                {
                    // The suspended layout hides the title row and fills the name, site and reason
                    // labels with fixed suspended texts, with the name shown in red.
                    rootView.findViewById(R.id.lytLayoutTitle).setVisibility(View.GONE);
                    // set the header to 'suspended'
                    TextView textView = (TextView) rootView.findViewById(R.id.txtName);
                    textView.setText(R.string.Suspended_header);
                    textView = (TextView) rootView.findViewById(R.id.txtSite);
                    textView.setText(R.string.Suspended_site);
                    textView = (TextView) rootView.findViewById(R.id.txtName);
                    textView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    textView = (TextView) rootView.findViewById(R.id.txtSuspendReason);
                    textView.setText(R.string.Suspended_reason);
                    dismissButton.setText(R.string.close);
                    dismissButton.setEnabled(true);
                    dismissButton.setOnClickListener(new SuspendedDismissClickListener(this));
                }
                else
                {
                    // For the normal view the dismiss button is hidden and the suspend reason is
                    // emptied.
                    dismissButton.setVisibility(View.GONE);
                    // clear the suspend reason
                    ((TextView) rootView.findViewById(R.id.txtSuspendReason)).setText("");
                }
                // the next focus is the connect button for all cases
                passwordField.setNextFocusDownId(R.id.btnConnect);

                // register for connect clicks
                submitButton = (Button) rootView.findViewById(R.id.btnConnect);
                // This runs for every type in this branch, so onEditorAction and the re-enable
                // step in onClick have a button to act on.
                submitButton.setEnabled(true);
                submitButton.setOnClickListener(this);
            }
        }
        
        return rootView;
    }
    
    @Override
    public final void onDestroy()
    {
        // The last submitted array is passed to Utils.wipe as the fragment is destroyed.
        Utils.wipe(password);
        super.onDestroy();
    }
    
    /**
     * Turns a keyboard action on the password field, or on the username field for type 3, into a
     * click on submitButton.
     */
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean consumed = false;
     
        // if we're editing the main password field then we contine;
        // if we're editing username field and auth type is 3
        // then we also continue
        if ( (v.getId() == R.id.editPassword) ||
             ( (v.getId() == R.id.editUsername) && (authType == 3) ) )
        {
            // respond to IME actions and key down events only
            if ( (event == null) || (event.getAction() == KeyEvent.ACTION_DOWN) )
            {
                // event is null for IME actions such as Go. Key events count only on ACTION_DOWN,
                // so one key press does not submit twice for its down and up events.
                submitButton.performClick();
                consumed = true;
            }
        }
        
        // Returning false lets other handling of the action run.
        return consumed;
    }
}
