/*
 * A login screen that stores the typed credentials and asks the server for the user's site list
 * through an HTTP connection, which calls back into this view. onComplete treats the first
 * response after a login click as the site list and passes it to the database loader. Later
 * responses go to the parent class. The loader reports back through onSiteListLoaded: a
 * single-site account fetches that site's database, and a multi-site account goes straight to
 * onLogUploaded, which marks the app logged in and navigates to the queued upload screen. Failures
 * show an error dialog or call onBadLogin, which unlocks the form again.
 */
package com.prirolix.ecg.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.jniwrappers.SpauldingAndroidFileRepository;
import com.prirolix.ecg.jniwrappers.SpauldingDatabaseLoader;
import com.prirolix.ecg.jniwrappers.SpauldingDatabaseLoader.ESpauldingDatabaseLoadStatus;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils.ESpauldingStringNames;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingServerUtils;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton.SpauldingApplicationState;
import com.prirolix.ecg.jniwrappers.SpauldingSiteListEntry;
import com.prirolix.ecg.network.SpauldingHttpConnection;
import com.prirolix.ecg.network.SpauldingSiteDatabaseGetter;
import com.prirolix.ecg.utils.SpauldingUtils;

import java.util.Map;

/**
 * Login Screen
 *
 */
public class SpauldingLoginScreen extends SpauldingSiteDatabaseGetter {
    /**
     * Card views that open web pages. onCreate gives them a ripple foreground, loginButton_Click
     * disables them, and onBadLogin enables them again.
     */
    private CardView forgotPasswordButton;
    private CardView createAccountButton;

    /**
     * Credential inputs. Their text is saved to the file repository and sent to the server on each
     * login attempt.
     */
    private EditText usernameField;
    private EditText passwordField;

    private TextView createAccountButtonText;
    private TextView forgotPasswordButtonText;

    /**
     * Made visible by loginButton_Click and hidden again by onBadLogin.
     */
    private ProgressBar progressBar;
    /**
     * Reset to false on each login click. onComplete uses it to tell the site-list response from
     * later responses, which go to the parent class.
     */
    private boolean siteListDownloaded = false;
    /**
     * A new connection replaces this one on every login click.
     */
    private SpauldingHttpConnection connection;
    /**
     * Parses the site list and reports the result to onSiteListLoaded. It is released in dispose.
     */
    private SpauldingDatabaseLoader loader = new SpauldingDatabaseLoader();

    public SpauldingLoginScreen(Context context) {
        super(context);
    }

    public SpauldingLoginScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpauldingLoginScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Render the login form
        getContext().setTheme(R.style.Theme_SpauldingTheme);
        inflater.inflate(R.layout.spaulding_login_screen, this);

        this.usernameField = (EditText) findViewById(R.id.usernameField);
        this.passwordField = (EditText) findViewById(R.id.passwordField);

        // Each string is looked up by passing the enum constant's ordinal to GetString.
        this.usernameField.setHint(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_USERNAME_PROMPT.ordinal()));
        this.passwordField.setHint(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_PASSWORD_PROMPT.ordinal()));

        // The typeface is reset to the default and masking is applied explicitly through a
        // password transformation method.
        this.passwordField.setTypeface(Typeface.DEFAULT);
        this.passwordField.setTransformationMethod(new PasswordTransformationMethod());

        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a full-screen edit view in
        // landscape, so the form stays in sight while typing.
        this.usernameField.setImeOptions(usernameField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.passwordField.setImeOptions(passwordField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        this.createAccountButton = (CardView) findViewById(R.id.createAccountButton);
        this.createAccountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccountButton_Click(v);
            }
        });

        this.forgotPasswordButton = (CardView) findViewById(R.id.forgotPasswordButton);
        this.forgotPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordButton_Click(v);
            }
        });

        // Below Lollipop a compat ripple drawable is loaded from resources. From Lollipop on, the
        // activity's getDrawable loads the ripple drawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.createAccountButton.setForeground(getResources().getDrawable(R.drawable.ripple_blue_compat));
            this.forgotPasswordButton.setForeground(getResources().getDrawable(R.drawable.ripple_blue_compat));
        } else {
            this.createAccountButton.setForeground(getParentActivity().getDrawable(R.drawable.ripple_blue));
            this.forgotPasswordButton.setForeground(getParentActivity().getDrawable(R.drawable.ripple_blue));
        }

        this.createAccountButtonText = (TextView) findViewById(R.id.createAccountButtonText);
        this.forgotPasswordButtonText = (TextView) findViewById(R.id.forgotPasswordButtonText);

        this.createAccountButtonText.setText(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_CREATE_ACCOUNT_BUTTON.ordinal()));
        this.forgotPasswordButtonText.setText(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_FORGOT_PASSWORD_BUTTON.ordinal()));

        this.progressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
        // Only below Lollipop is the spinner tinted with the accent colour, through an SRC_IN
        // colour filter.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called each time the screen appears in the foreground
     */
    @Override
    public void onAppear() {
        // The app is marked logged out every time this screen appears. The shared action-bar
        // button is then set up to call loginButton_Click.
        SpauldingSingleton.SetApplicationState(SpauldingApplicationState.APP_STATE_LOGGED_OUT.ordinal());
        getParentActivity().setTitle(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_TITLE.ordinal()));
        getParentActivity().getRightActionBarButton().setText(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_LOGIN_BUTTON.ordinal()));
        getParentActivity().getRightActionBarButton().setEnabled(true);
        getParentActivity().getRightActionBarButton().setVisibility(VISIBLE);
        getParentActivity().getRightActionBarButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButton_Click(v);
            }
        });

        String currentUsername = SpauldingAndroidFileRepository.GetUsername();
        String currentPassword = SpauldingAndroidFileRepository.GetPassword();

        // Auto-login happens only when both stored values are non-empty, logon is not forced and
        // the repository does not require login. For example, a stored username with an empty
        // password leaves the form for manual entry.
        if(currentUsername.length() > 0 && currentPassword.length() > 0 && !SpauldingSingleton.IsLogonForced() && !SpauldingAndroidFileRepository.GetShouldRequireLogin()) {
            usernameField.setText(currentUsername);
            passwordField.setText(currentPassword);
            loginButton_Click(getParentActivity().getRightActionBarButton());
        }
    }

    /**
     * Called each time the screen disappears to the background
     */
    @Override
    public void onDisappear() {
        // The keyboard is hidden for both fields. The shared action-bar button is then disabled,
        // unhooked and hidden so it cannot start a login from another screen.
        InputMethodManager imm = (InputMethodManager) getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        getParentActivity().getRightActionBarButton().setEnabled(false);
        getParentActivity().getRightActionBarButton().setOnClickListener(null);
        getParentActivity().getRightActionBarButton().setVisibility(GONE);
    }

    /**
     * Called when the "Create Account" button is clicked
     */
    public void createAccountButton_Click(View button) {
        launchURL(SpauldingServerUtils.GetCreateAccountURL());
    }

    /**
     * Called when the "Forgot Password" button is clicked
     */
    public void forgotPasswordButton_Click(View button) {
        launchURL(SpauldingServerUtils.GetResetPasswordURL());
    }

    /**
     * Called when the "Login" button is clicked
     */
    public void loginButton_Click(View button) {
        // Cleared so that the first response to this new request is handled as the site list.
        this.siteListDownloaded = false;

        // The progress bar is shown and the button and fields are disabled until a result arrives.
        // onBadLogin reverses each of these steps.
        progressBar.setVisibility(VISIBLE);
        getParentActivity().getRightActionBarButton().setEnabled(false);
        SpauldingUtils.tintTextButtonState(getParentActivity(), getParentActivity().getRightActionBarButton(), android.R.color.white, R.color.primaryColorExtraDark);

        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        createAccountButton.setEnabled(false);
        forgotPasswordButton.setEnabled(false);

        // Credentials are stored before the request is sent, so they persist even if this login
        // fails. onAppear may then reuse them for auto-login.
        SpauldingAndroidFileRepository.SetUsername(usernameField.getText().toString());
        SpauldingAndroidFileRepository.SetPassword(passwordField.getText().toString());

        // The screen passes itself as the callback target, so responses arrive through onProgress
        // and onComplete.
        connection = new SpauldingHttpConnection(this);
        connection.getSpauldingSiteList(usernameField.getText().toString(), passwordField.getText().toString(), SpauldingAndroidFileRepository.GetPlatformName());
    }

    /**
     * Starts an ACTION_VIEW intent from the parent activity, so the system chooses which app opens
     * the URL.
     */
    private void launchURL(String urlString) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        getParentActivity().startActivity(browserIntent);
    }

    @Override
    public void onProgress(int progress) {
        // Not supported
    }

    @Override
    public void onComplete(byte[] response) {
        // The first response is handed to the loader. If LoadSiteList returns false, the offline
        // site database is requested instead. Setting the flag afterwards sends any later
        // response, such as a site database download, to the parent class.
        if(!this.siteListDownloaded) {
            if(!loader.LoadSiteList(SpauldingUtils.stringFromByteArray(response), this))
                getOfflineSiteDatabase();

            this.siteListDownloaded = true;
        } else {
            super.onComplete(response);
        }
    }

    protected void onSiteListLoaded(int loadStatus) {
        // Statuses are compared against enum ordinals.
        if(loadStatus == ESpauldingDatabaseLoadStatus.SP_DB_LD_OK.ordinal()) {
            // For a single-site account, the map values are copied into an array and the first
            // entry's database is fetched.
            if (!SpauldingSingleton.IsMultiSite()) {
                Map<String, SpauldingSiteListEntry> siteNames = SpauldingSingleton.GetSiteNames();
                SpauldingSiteListEntry entries[] = siteNames.values().toArray(new SpauldingSiteListEntry[siteNames.size()]);
                getSiteDatabase(entries[0]);
            } else {
                onLogUploaded();
            }
        } else if (loadStatus == ESpauldingDatabaseLoadStatus.SP_DB_LD_NO_ACTIVE_SITES.ordinal()) {
            // Dialogs are posted to the UI thread because this callback is not assumed to run on
            // it.
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginErrorDialogWithMessage(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_NO_ACTIVE_SITES.ordinal()));
                }
            });
        } else if (loadStatus == ESpauldingDatabaseLoadStatus.SP_DB_LD_VERSION_INCOMPAT.ordinal()) {
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginErrorDialogWithMessage(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_INCOMPAT_VERSION.ordinal()));
                }
            });
        } else if (loadStatus == ESpauldingDatabaseLoadStatus.SP_DB_LD_INVALID_JSON.ordinal()) {
            // Invalid JSON falls back to the offline site database, the same path onComplete takes
            // when LoadSiteList returns false.
            getOfflineSiteDatabase();
        } else {
            // Any other status, including one not listed here, is reported as bad credentials.
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginErrorDialogWithMessage(SpauldingLanguageUtils.GetString(ESpauldingStringNames.LOGIN_SCREEN_BAD_CREDENTIALS.ordinal()));
                }
            });
        }
    }

    @Override
    protected void showLoginErrorDialogWithMessage(String message) {
        // The parent shows the dialog, and then the form is unlocked so the user can try again.
        super.showLoginErrorDialogWithMessage(message);
        onBadLogin();
    }

    /**
     * Undoes the lock set by loginButton_Click: it enables the action-bar button, hides the
     * progress bar and enables all four inputs.
     */
    private void onBadLogin() {
        getParentActivity().getRightActionBarButton().setEnabled(true);
        SpauldingUtils.tintTextButtonState(getParentActivity(), getParentActivity().getRightActionBarButton(), android.R.color.white, R.color.primaryColorExtraDark);

        progressBar.setVisibility(INVISIBLE);

        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        createAccountButton.setEnabled(true);
        forgotPasswordButton.setEnabled(true);
    }

    @Override
    protected void onLogUploaded() {
        // The logged-in state is set before the two-second pause on the calling thread.
        SpauldingSingleton.SetApplicationState(SpauldingApplicationState.APP_STATE_LOGGED_IN.ordinal());

        // Because navigation is in finally, it is posted even when the sleep is interrupted. In
        // that case the exception is logged, return is reached, and the finally block still queues
        // the move to the queued upload screen.
        try {Thread.sleep(2000);} catch (InterruptedException e) { SpauldingLogger.logException(this, e); return; } finally {
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getParentActivity().navigateTo(SpauldingQueuedUploadScreen.class);
                }
            });
        }
    }

    @Override
    protected void onDatabaseError() {
        // Database errors only unlock the form. This class shows no dialog for them.
        onBadLogin();
    }

    @Override
    public void dispose() {
        // Releases the loader, the only resource this screen frees here.
        loader.dispose();
    }
}
