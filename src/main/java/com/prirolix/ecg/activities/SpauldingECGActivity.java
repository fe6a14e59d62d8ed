/*
 * Hosts the app's screens inside one activity: SpauldingBaseScreen views are added to a
 * ViewAnimator and slid in from the right, and the outgoing screen is disposed and removed once
 * the slide-in ends. The activity owns the action bar controls and the navigation drawer, which
 * screens reach through getters, and it refreshes the drawer header from SpauldingSingleton after
 * each navigation. Activity results and permission results go to one-shot listeners that other
 * components set beforehand. Lifecycle callbacks register and clear this activity on the
 * application object, pass foreground and background events to the current screen, and exit the
 * process on stop when the singleton disallows background running.
 */
package com.prirolix.ecg.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.prirolix.ecg.R;
import com.prirolix.ecg.SpauldingApplication;
import com.prirolix.ecg.devices.SpauldingBluetoothECGDevice;
import com.prirolix.ecg.devices.SpauldingGPSDevice;
import com.prirolix.ecg.interfaces.SpauldingBluetoothEnabledListener;
import com.prirolix.ecg.interfaces.SpauldingDemographicsFinishedListener;
import com.prirolix.ecg.interfaces.SpauldingGPSEnabledListener;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.screens.SpauldingBaseScreen;
import com.prirolix.ecg.screens.SpauldingLoginScreen;
import com.prirolix.ecg.ui.SpauldingAutoResizeTextView;
import com.prirolix.ecg.ui.SpauldingTintableProgressBar;
import com.prirolix.ecg.utils.SpauldingUtils;

public class SpauldingECGActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * currentScreen is the screen on display; nextScreen is non-null only between navigateToHelper
     * starting an animated transition and the in-animation ending, when it is promoted to
     * currentScreen.
     */
    private SpauldingBaseScreen currentScreen;
    private SpauldingBaseScreen nextScreen;

    /**
     * Holds the current screen's view and, during a transition, the incoming one at the next
     * index.
     */
    private ViewAnimator animator;
    private TextView titleTextView;

    private SpauldingAutoResizeTextView usernameText;
    private SpauldingAutoResizeTextView siteInfoText;
    private TextView versionNumberText;
    protected TextView navDrawerUnitOfMeasurementText;
    private AppCompatButton rightActionBarButton;
    private AppCompatImageButton leftActionBarButton;
    private AppCompatButton rightActionBarButtonInner;
    private AppCompatImageButton rightActionBarImageButton;
    private AppCompatImageButton rightActionBarInnerImageButton;
    private SpauldingTintableProgressBar rightActionBarProgressBar;

    /**
     * These listeners are one-shot: onActivityResult and onRequestPermissionsResult call the
     * matching listener at most once and then clear it, so callers must set it again before each
     * request.
     */
    private SpauldingBluetoothEnabledListener bluetoothEnabledListener = null;
    private SpauldingDemographicsFinishedListener demographicsFinishedListener = null;
    private SpauldingGPSEnabledListener gpsEnabledListener = null;
    private SpauldingSettingsActivity settingsActivity = null;

    public DrawerLayout drawerLayout;
    private RelativeLayout drawerElement;

    protected LinearLayout navDrawerSettingsButton;
    protected LinearLayout navDrawerLogoutButton;

    private SpauldingApplication application;

    private Animation inAnimation;
    private Animation outAnimation;

    /**
     * A fixed id lets a new notification replace the previous one, and lets clearNotification
     * cancel whatever sendNotification posted.
     */
    private static final int NOTIFICATION_ID = 99;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this instance as the application's current activity; onResume registers it
        // again because onPause clears it through clearReferences.
        application = (SpauldingApplication) getApplicationContext();
        application.setActivity(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window feature cannot be
        // applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spaulding_main_window);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //Find all title bar components
        titleTextView = (TextView) findViewById(R.id.actionBarTitle);
        rightActionBarButton = (AppCompatButton) findViewById(R.id.rightActionBarButton);
        rightActionBarButtonInner = (AppCompatButton) findViewById(R.id.rightActionBarButtonInner);
        leftActionBarButton = (AppCompatImageButton) findViewById(R.id.leftActionBarButton);
        rightActionBarImageButton = (AppCompatImageButton) findViewById(R.id.rightActionBarImageButton);
        rightActionBarInnerImageButton = (AppCompatImageButton) findViewById(R.id.rightActionBarInnerImageButton);
        rightActionBarProgressBar = (SpauldingTintableProgressBar) findViewById(R.id.rightActionBarProgressBar);

        // Before Lollipop the progress bar is tinted white through a color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            rightActionBarProgressBar.setColorFilter(Color.WHITE);
        }

        // Context.getDrawable(int) exists only from API 21, so older versions load the compat
        // drawable through Resources instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rightActionBarButton.setBackground(getDrawable(R.drawable.ripple));
            rightActionBarButtonInner.setBackground(getDrawable(R.drawable.ripple));
            leftActionBarButton.setBackground(getDrawable(R.drawable.ripple));
            rightActionBarImageButton.setBackground(getDrawable(R.drawable.ripple));
            rightActionBarInnerImageButton.setBackground(getDrawable(R.drawable.ripple));
        } else {
            rightActionBarButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            rightActionBarButtonInner.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            leftActionBarButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            rightActionBarImageButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            rightActionBarInnerImageButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
        }


        //Pass a reference to myself to Libspaulding so it can log me out
        SpauldingSingleton.SetOnLoggedOutCallback(this);

        // Must run before any navigation, because updateNavigationBarHeader reads the header views
        // and logout button found here.
        onCreateDrawer();

        animator = (ViewAnimator) findViewById(R.id.viewAnimator);
        // With this off, the first screen added appears at once instead of sliding in.
        animator.setAnimateFirstView(false);

        inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        animator.setInAnimation(inAnimation);
        animator.setOutAnimation(outAnimation);

        // Transitions finish here rather than in navigateToHelper. The same inAnimation object is
        // set again after each removal, so this listener stays attached.
        animator.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without a pending nextScreen there is no handoff to finish, so the callback does
                // nothing.
                if(nextScreen != null) {
                    currentScreen.onDisappear();
                    currentScreen.dispose();

                    // Both right text buttons are reset to an untinted white state before the
                    // incoming screen's onAppear, so a tint left by the outgoing screen does not
                    // carry over.
                    SpauldingUtils.tintTextButtonState(SpauldingECGActivity.this, rightActionBarButton, android.R.color.white, android.R.color.white, false);
                    SpauldingUtils.tintTextButtonState(SpauldingECGActivity.this, rightActionBarButtonInner, android.R.color.white, android.R.color.white, false);
                    nextScreen.onAppear();

                    updateNavigationBarHeader();

                    // Animations are detached while the old view is removed, because removing a
                    // child can change which child the animator displays. They are restored
                    // afterwards for the next navigation.
                    animator.setInAnimation(null);
                    animator.setOutAnimation(null);
                    animator.removeView(currentScreen);
                    animator.setInAnimation(inAnimation);
                    animator.setOutAnimation(outAnimation);

                    // Example: displayed child 0, new view inserted at 1 and shown; after the old
                    // view at 0 is removed, the new screen sits at index 0 and becomes current.
                    currentScreen = nextScreen;
                    nextScreen = null;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Simulate a logout button press, if this is the first start of the app.
     * This makes the libspaulding code behave similarly to when you navigate the UI and log out.
     * @param savedInstanceState The bundle of data to pass into this function
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The flag lives on the application object, so the simulated logout that shows the login
        // screen happens once per process, not on every activity creation.
        if (!application.getHaveAlreadyDisplayedInitialLoginScreen()) {
            onLoggedOut();
            application.setHaveAlreadyDisplayedInitialLoginScreen(true);
        } else if (currentScreen != null) {
            // If we've already logged in once, notify the screens that they are now back on top
            currentScreen.onAppear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        application.setActivity(this);
    }

    @Override
    public void onPause() {
        // clearReferences only clears the application's reference if it still points at this
        // instance, so a newer activity that has already registered is left in place.
        clearReferences();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // When the singleton disallows background running, the activity finishes and the process
        // is ended with System.exit(0). Otherwise the current screen is told it went to the
        // background, matching onForeground in onStart.
        if(!SpauldingSingleton.CanWeChillInTheBackground()) {
            finish();
            System.exit(0);
        }
        else {
            SpauldingLogger.logDebug(this, "Backgrounding");
            if (currentScreen != null) {
                currentScreen.onBackground();
            }
        }
    }

    /**
     * Uses the given instance directly, without the shouldTransitionTo redirect check done by the
     * Class overload.
     */
    public void navigateTo(SpauldingBaseScreen nextView) {
        navigateToHelper(nextView);
    }

    public void navigateTo(Class<? extends SpauldingBaseScreen> nextViewClass) {
        try {
            // Screens are built reflectively through a constructor taking a Context, with this
            // activity passed in.
            SpauldingBaseScreen nextView = nextViewClass.getDeclaredConstructor(Context.class).newInstance(this);
            // A screen that returns false from shouldTransitionTo names another class to build
            // instead. This repeats until a screen accepts, so a cycle of redirects would never
            // end.
            while(!nextView.shouldTransitionTo()) {
                nextView = nextView.getActualScreenToTransitionTo().getDeclaredConstructor(Context.class).newInstance(this);
            }

            navigateToHelper(nextView);
        }
        catch(Exception e) {
            // Any failure, such as a missing Context constructor or an exception while
            // constructing, is logged, and the navigation does not happen.
            SpauldingLogger.logException(this, e);
        }
    }

    private void navigateToHelper(SpauldingBaseScreen nextView) {
        SpauldingLogger.logDebug(this, "Navigating from " + (currentScreen != null ? currentScreen.getClass().toString() : "null") + " to " + nextView.getClass().toString());

        nextScreen = nextView;
        // The first screen goes at index 0. Later screens are inserted just after the displayed
        // child, so the setDisplayedChild(+1) below shows exactly that view.
        animator.addView(nextView, (currentScreen == null ? 0 : animator.getDisplayedChild() + 1));

        // With a screen already showing, the handoff is deferred to the in-animation's end.
        // Without one, the new screen becomes current immediately and no animation plays.
        if (currentScreen != null) {
            currentScreen.onBeginTransition();
            animator.setDisplayedChild(animator.getDisplayedChild() + 1);
        }
        else {
            currentScreen = nextScreen;
            currentScreen.onAppear();
            updateNavigationBarHeader();
        }
    }

    /**
     * Writes to the custom action bar title view, because the window title was removed in
     * onCreate.
     */
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * Screens use these getters to configure the shared action bar controls for themselves.
     */
    public AppCompatButton getRightActionBarButton() {
        return rightActionBarButton;
    }

    public AppCompatButton getRightActionBarButtonInner() {
        return rightActionBarButtonInner;
    }

    public AppCompatImageButton getLeftActionBarButton() {
        return leftActionBarButton;
    }

    public TextView getNavDrawerUnitOfMeasurementText() { return navDrawerUnitOfMeasurementText; }

    public AppCompatImageButton getRightActionBarImageButton() {
        return rightActionBarImageButton;
    }

    public AppCompatImageButton getRightActionBarInnerImageButton() {
        return rightActionBarInnerImageButton;
    }

    public SpauldingTintableProgressBar getRightActionBarProgressBar() { return rightActionBarProgressBar; }

    /**
     * Called from onPostCreate on first start; the activity is also passed to
     * SpauldingSingleton.SetOnLoggedOutCallback in onCreate.
     */
    private void onLoggedOut() {
        onLoggedOutHelper();
    }

    private void onLoggedOutHelper() {
        // Posted to the UI thread so the view and navigation changes are safe even when the caller
        // is on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Broadcasts ask the demographics and settings activities to finish, by their
                // action names, so the login screen is not left underneath them.
                Intent demoBroadcast = new Intent(SpauldingDemographicsActivity.FINISH_KEY);
                sendBroadcast(demoBroadcast);

                Intent settingsBroadcast = new Intent("settingsActivityFinish");
                sendBroadcast(settingsBroadcast);

                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                navigateTo(SpauldingLoginScreen.class);
            }
        });
    }

    private void updateNavigationBarHeader(){
        // Each header text is set only when it differs from what is shown.
        if(!(usernameText.getText().equals(SpauldingSingleton.GetCurrentlyLoggedOnAccountName()))) {
            usernameText.setText(SpauldingSingleton.GetCurrentlyLoggedOnAccountName());
        }

        if(!(versionNumberText.getText().equals(SpauldingSingleton.GetApplicationNameWithVersionNumber()))) {
            versionNumberText.setText(SpauldingSingleton.GetApplicationNameWithVersionNumber());
        }

        // The site name is shown only for multi-site accounts with a non-empty friendly name;
        // otherwise the view is GONE and takes no space.
        if(SpauldingSingleton.IsMultiSite() && SpauldingSingleton.GetCurrentSiteFriendlyName().length() != 0) {
            if(!(siteInfoText.getText().equals(SpauldingSingleton.GetCurrentSiteFriendlyName()))) {
                siteInfoText.setText(SpauldingSingleton.GetCurrentSiteFriendlyName());
            }
            siteInfoText.setVisibility(View.VISIBLE);
        }
        else {
            siteInfoText.setVisibility(View.GONE);
        }

        // A hidden logout option is shown greyed at half alpha and made unclickable rather than
        // removed. Before Lollipop its ripple background is dropped while disabled and restored
        // when enabled again.
        if(SpauldingSingleton.GetShouldLogoutButtonBeVisible()) {
            navDrawerLogoutButton.setEnabled(true);
            navDrawerLogoutButton.setClickable(true);
            navDrawerLogoutButton.setAlpha(1f);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                navDrawerLogoutButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            }
        }
        else {
            navDrawerLogoutButton.setEnabled(false);
            navDrawerLogoutButton.setClickable(false);
            navDrawerLogoutButton.setAlpha(0.5f);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                navDrawerLogoutButton.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    protected void onCreateDrawer() {
        //Find all header elems
        usernameText = (SpauldingAutoResizeTextView) findViewById(R.id.navBarLoginInfo);
        // Size and cap are set to the same value, 18 for the user name and 14 for the site, so
        // each text starts at its largest allowed size.
        usernameText.setTextSize(18f);
        usernameText.setMaxTextSize(18f);
        siteInfoText = (SpauldingAutoResizeTextView) findViewById(R.id.navBarSiteInfo);
        siteInfoText.setTextSize(14f);
        siteInfoText.setMaxTextSize(14f);
        versionNumberText = (TextView) findViewById(R.id.navBarVersionInfo);
        navDrawerUnitOfMeasurementText = (TextView) findViewById(R.id.unitOfMeasurementText);

        navDrawerLogoutButton = (LinearLayout) findViewById(R.id.navBarLogoutButton);
        TextView navDrawerLogoutButtonText = (TextView) findViewById(R.id.navBarLogoutButtonText);
        // Drawer labels come from SpauldingLanguageUtils, looked up by the ordinal of the string
        // enum.
        navDrawerLogoutButtonText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.LOG_OUT.ordinal()));

        //Find drawer elems
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerElement = (RelativeLayout) findViewById(R.id.left_drawer);

        LinearLayout navDrawerAboutButton = (LinearLayout) findViewById(R.id.navBarAboutButton);
        TextView navDrawerAboutButtonText = (TextView) findViewById(R.id.navBarAboutButtonText);
        navDrawerAboutButtonText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.ABOUT.ordinal()));

        navDrawerSettingsButton = (LinearLayout) findViewById(R.id.navBarSettingsButton);
        TextView navDrawerSettingsButtonText = (TextView) findViewById(R.id.navBarSettingsButtonText);
        navDrawerSettingsButtonText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.SETTINGS.ordinal()));

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            navDrawerAboutButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            navDrawerSettingsButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            navDrawerLogoutButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
        }

        navDrawerAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                // addresses in the about message into clickable spans.
                final String message = SpauldingSingleton.GetAboutDialogMessage();
                final SpannableString s = new SpannableString(message);
                Linkify.addLinks(s, Linkify.ALL);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SpauldingECGActivity.this, R.style.AlertDialogTheme);

                // The positive button's handler is empty; the dialog closes through the button's
                // default dismissal.
                builder.setMessage(s)
                        .setPositiveButton(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.OKAY.ordinal()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                // The message view exists only after show(), so LinkMovementMethod is attached
                // afterwards to make the links respond to taps.
                android.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        navDrawerSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch settings activity
                Intent intent = new Intent(SpauldingECGActivity.this, SpauldingSettingsActivity.class);
                // These extras make PreferenceActivity open straight into the given preference
                // fragment without a header list.
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SpauldingSettingsActivity.SpauldingPreferenceFragment.class.getName());
                startActivity(intent);
            }
        });

        navDrawerLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks the singleton to log out; this handler itself changes no screen.
                SpauldingSingleton.LogOut();
            }
        });

        ImageButton drawerButton = (ImageButton) findViewById(R.id.drawerRevealButton);
        // The reveal button is wired only when the layout provides it.
        if (drawerButton != null)
        {
            drawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer opens only while unlocked, so code holding the public
                    // drawerLayout can lock it to block both this button and the menu key.
                    if (drawerLayout != null && drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawerButton.setBackground(getDrawable(R.drawable.ripple));
            }
            else {
                drawerButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            }
        }
    }

    /**
     * A screen returns true when it handled the back press itself. Otherwise the task moves to the
     * back instead of finishing, and with no current screen the press is ignored.
     */
    public void onBackPressed() {
        if(currentScreen != null) {

            boolean result = currentScreen.onBackButtonPressed();
            if(!result) {
                moveTaskToBack(true);
            }
        }
    }

    public void setBluetoothEnabledListener(SpauldingBluetoothEnabledListener listener){
        bluetoothEnabledListener = listener;
    }

    public void setDemographicsFinishedListener(SpauldingDemographicsFinishedListener listener){
        demographicsFinishedListener = listener;
    }

    public void setGpsEnabledListener(SpauldingGPSEnabledListener listener){
        gpsEnabledListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A listener fires only for RESULT_OK. A cancelled or failed request leaves the listener
        // set, so it still fires on a later successful result.
        if(requestCode == SpauldingBluetoothECGDevice.REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK && bluetoothEnabledListener != null) {
            bluetoothEnabledListener.onBluetoothEnabled();
            bluetoothEnabledListener = null;
        }
        else if(requestCode == SpauldingDemographicsActivity.RESPONSE_KEY && resultCode == RESULT_OK && demographicsFinishedListener != null) {
            demographicsFinishedListener.onDemographicsFinished();
            demographicsFinishedListener = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // The location request is recorded as answered whether or not it was granted. commit
        // writes synchronously before the listener runs.
        if(requestCode == SpauldingGPSDevice.REQUEST_LOCATION_PERMISSION) {
            SharedPreferences pref = getSharedPreferences("com.prirolix.ecg", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("hasUserRespondedToLocationPermissionRequest", true);
            editor.commit();

            // An empty grantResults array, from an interrupted request, is treated as a denial.
            if(gpsEnabledListener != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gpsEnabledListener.onGPSEnabled(true);
            }
            else if(gpsEnabledListener != null) {
                gpsEnabledListener.onGPSEnabled(false);
            }

            gpsEnabledListener = null;
        }
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key interaction is reported to the singleton.
        SpauldingSingleton.OnAction();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the drawer and consumes the event only while the drawer is
            // unlocked; otherwise default handling applies.
            if (drawerLayout != null && drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                else {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }

                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    private void clearReferences() {
        Activity currActivity = application.getActivity();
        if (this.equals(currActivity)) {
            application.setActivity(null);
        }
    }

    /**
     * Mirrors onStop: the current screen is told it is in the foreground again.
     */
    public void onStart() {
        super.onStart();
        SpauldingLogger.logDebug(this, "Foregrounding");
        if (currentScreen != null) {
            currentScreen.onForeground();
        }

        // Any notification posted while the app was in the background is removed once the user
        // returns.
        clearNotification();
    }

    public void sendNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker(message)
                .setDefaults(Notification.DEFAULT_VIBRATE);

        // Before Lollipop a bitmap small icon is used instead of the vector-style one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_pulse_icon_bitmap);
        } else {
            builder.setSmallIcon(R.drawable.ic_pulse_icon);
        }

        // Tapping the notification brings back this activity class. CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance on top of the task instead of stacking a new one.
        Intent resultIntent = new Intent(this, this.getClass());
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it on each
        // call.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
