/*
 * Drives the live ECG screen. It inflates an OpenGL surface that renders the stream and starts
 * native streaming when the screen appears. The left action-bar button becomes a record control
 * whose behaviour depends on the recording mode from SpauldingSingleton. Once recording starts,
 * the screen registers for recording timer ticks that update the title. A tick with negative
 * progress, the stop button or a device disconnect each lead to a view-or-delete dialog: view
 * moves to the full-disclosure loading screen, delete wipes the acquisition data and navigates
 * away. The isRecording and isInBackground flags decide when system notifications are sent.
 */
package com.prirolix.ecg.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.prirolix.ecg.R;
import com.prirolix.ecg.activities.SpauldingDemographicsActivity;
import com.prirolix.ecg.devices.SpauldingBluetoothECGDevice;
import com.prirolix.ecg.devices.SpauldingGPSDevice;
import com.prirolix.ecg.interfaces.SpauldingDisconnectListener;
import com.prirolix.ecg.interfaces.SpauldingDisposable;
import com.prirolix.ecg.interfaces.SpauldingGPSEnabledListener;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils.ESpauldingStringNames;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton.ESpauldingRecordingMode;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton.SpauldingApplicationState;
import com.prirolix.ecg.rendering.SpauldingLiveViewerOpenGLSurfaceView;
import com.prirolix.ecg.utils.SpauldingUtils;

import java.util.Locale;

import static com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils.GetString;

public class SpauldingLiveViewerScreen extends SpauldingBaseScreen implements SpauldingDisposable, SpauldingDisconnectListener, SpauldingGPSEnabledListener {

    /**
     * Set through setDevice and dereferenced by stopRecordingHelper, onRecordingTimerTick and
     * dispose, so it must be assigned before recording starts.
     */
    private SpauldingBluetoothECGDevice     device;
    /**
     * Created in onCreate, connected when GPS is reported enabled, and stopped and cleared to null
     * in onDisappear.
     */
    private SpauldingGPSDevice              gpsDevice;
    private SpauldingLiveViewerOpenGLSurfaceView openGLSurface;
    /**
     * Last message shown by showViewOrDeleteDialog, reused when that dialog is reopened with an
     * empty message after the user declines deletion.
     */
    private String                          previousViewDeleteMessage;
    /**
     * True from recordHelper until stopRecordingHelper or onDisconnect clears it; read only by
     * onBackground to decide whether to post the "acquiring" notification.
     */
    private boolean                         isRecording = false;
    /**
     * Toggled by onBackground and onForeground; while true, a disconnect or a finished recording
     * also posts a system notification.
     */
    private boolean                         isInBackground = false;
    /**
     * Holds only the most recently shown dialog, since each new dialog overwrites it, so
     * onBeginTransition can dismiss whatever is still open.
     */
    private AlertDialog                     currentAlertDialog = null;

    // Constructor Signatures
    public SpauldingLiveViewerScreen(Context context) {
        super(context);
    }

    public SpauldingLiveViewerScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpauldingLiveViewerScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /***********************************************************************************************
     * Initialization methods
     **********************************************************************************************/

    /**
     * Initialize this view on screen creation
     */
    @Override
    protected void onCreate() {
        // Inflates the layout with this view as the root, so the OpenGL surface lookup on the next
        // lines finds it among this view's children.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spaulding_live_viewer_screen, this);
        openGLSurface = findViewById(R.id.openGLSurface);
        openGLSurface.setActivity(getParentActivity());

        // Registers before the GPS device exists, so onGPSEnabled relies on the device being
        // created on the following line.
        getParentActivity().setGpsEnabledListener(this);
        gpsDevice = new SpauldingGPSDevice(getParentActivity());
    }

    /***********************************************************************************************
     * Public methods
     **********************************************************************************************/

    /**
     * Begin recording and displaying ECG data
     */
    @Override
    public void onAppear() {
        // Update the state of the application
        SpauldingSingleton.SetApplicationState(SpauldingApplicationState.APP_STATE_LIVE_VIEWER.ordinal());

        // Set screen title
        getParentActivity().setTitle(GetString(ESpauldingStringNames.LIVE_VIEWER_NOT_SAVING_MESSAGE.ordinal()));

        // Setup the start record button
        getParentActivity().getLeftActionBarButton().setImageResource(R.drawable.ic_record_button);
        // Same drawable for both tint states, so the record button looks the same whether or not
        // it is enabled.
        getParentActivity().getLeftActionBarButton().setContentDescription(getResources().getString(R.string.record_button));
        getParentActivity().getLeftActionBarButton().setEnabled(true);
        SpauldingUtils.tintImageButtonState(getParentActivity(), getParentActivity().getLeftActionBarButton(), R.drawable.ic_record_button, R.drawable.ic_record_button);
        getParentActivity().getLeftActionBarButton().setVisibility(VISIBLE);
        getParentActivity().getLeftActionBarButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                recordButton_Click();
            }
        });

        // Setup the configure demographics button
        getParentActivity().getRightActionBarImageButton().setImageResource(R.drawable.ic_demographics_button);
        getParentActivity().getRightActionBarImageButton().setContentDescription(getResources().getString(R.string.demographics_button));
        getParentActivity().getRightActionBarImageButton().setEnabled(true);
        getParentActivity().getRightActionBarImageButton().setVisibility(VISIBLE);
        getParentActivity().getRightActionBarImageButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                demographicsButton_Click();
            }
        });

        // Shown here and filled by onDescriptionStringChanged once the renderer reports a
        // description string.
        getParentActivity().getNavDrawerUnitOfMeasurementText().setVisibility(VISIBLE);

        // Hands this screen to the native renderer as its description-string listener; onDisappear
        // passes null to undo it.
        openGLSurface.getNativeRenderer().SetOnDescriptionStringChanged(this);

        // Notify the library to start streaming from the device
        SpauldingSingleton.StartStreaming();

        // Show a low battery warning if any device is running low
        if (SpauldingSingleton.DoesAnyDeviceHaveALowBattery()) {
            // The OK button has an empty handler, so the warning only informs and changes no state
            // when dismissed.
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), R.style.AlertDialogTheme);
            builder.setMessage(GetString(ESpauldingStringNames.LIVE_VIEWER_LOW_BATTERY_MESSAGE.ordinal()))
                    .setPositiveButton(GetString(ESpauldingStringNames.OKAY.ordinal()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            currentAlertDialog = builder.create();
            currentAlertDialog.show();
        }
    }

    /**
     * Stop recording / rendering ECG data when the screen is navigated away from
     */
    @Override
    public void onDisappear() {
        // Teardown mirrors onAppear: rendering stops, the record button and description listener
        // are removed, the navigation text and right button are cleared and hidden.
        openGLSurface.stopRendering();
        SpauldingLogger.logDebug(this, "Disappearing...");
        removeRecordButton();
        openGLSurface.getNativeRenderer().SetOnDescriptionStringChanged(null);

        getParentActivity().getNavDrawerUnitOfMeasurementText().setText("");
        getParentActivity().getNavDrawerUnitOfMeasurementText().setVisibility(INVISIBLE);
        getParentActivity().getRightActionBarImageButton().setOnClickListener(null);
        getParentActivity().getRightActionBarImageButton().setVisibility(GONE);
        getParentActivity().getRightActionBarImageButton().setEnabled(false);

        // Null check keeps a second onDisappear call from stopping the GPS device twice.
        if(gpsDevice != null) {
            gpsDevice.stop();
            gpsDevice = null;
        }
    }

    @Override
    public void onGPSEnabled(boolean isEnabled) {
        // Connects only on enable; a false value leaves the GPS device as it is.
        if(isEnabled) {
            gpsDevice.connect();
        }
    }

    /**
     * Posts the text update through runOnUiThread, so the caller may be on any thread.
     */
    private void onDescriptionStringChanged(final String descString) {
        // Update the UI on the UI thread
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getParentActivity().getNavDrawerUnitOfMeasurementText().setText(descString);
            }
        });
    }

    /**
     * Stores the provided SpauldingBluetoothECGDevice object
     */
    public void setDevice(SpauldingBluetoothECGDevice newDevice) {
        device = newDevice;
        // Registers this screen for the device's callbacks, which is how onDisconnect gets
        // delivered.
        device.setListener(this);
    }

    /***********************************************************************************************
     * Button onclick methods
     **********************************************************************************************/

    private void recordButton_Click() {
        // Three cases: REC_USER_CHOICE shows a popup offering both kinds, REC_10_SECOND starts a
        // ten-second recording at once, and any other mode starts a rhythm recording.
        ESpauldingRecordingMode recordingMode = SpauldingSingleton.GetRecordingMode();
        if (recordingMode == ESpauldingRecordingMode.REC_USER_CHOICE) {
            PopupMenu menu = new PopupMenu( getParentActivity(), getParentActivity().getLeftActionBarButton() );
            menu.getMenu().add( GetString(ESpauldingStringNames.LIVE_VIEWER_TEN_SECOND_LABEL.ordinal()) );
            menu.getMenu().add( GetString(ESpauldingStringNames.LIVE_VIEWER_RHYTHM_LABEL.ordinal()) );
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Chooses by comparing the picked item's title with the localized
                            // ten-second label; any other title, including the rhythm label,
                            // starts a rhythm recording.
                            if ( item.getTitle().equals(GetString(ESpauldingStringNames.LIVE_VIEWER_TEN_SECOND_LABEL.ordinal())) )
                                startRecording10Sec();
                            else
                                startRecordingRhythm();
                        }
                    });
                    thread.run();
                    menu.dismiss();
                    return true;
                }
            });
            menu.show();
        } else if (recordingMode == ESpauldingRecordingMode.REC_10_SECOND) {
            // The ten-second path gets no stop button; it ends through a timer tick reporting
            // negative progress.
            startRecording10Sec();
        } else {
            startRecordingRhythm();
        }
    }

    private void demographicsButton_Click() {
        Intent intent = new Intent(getParentActivity(), SpauldingDemographicsActivity.class);
        // Passes false under REQUIRED_KEY, opening demographics entry as optional from this
        // screen.
        intent.putExtra(SpauldingDemographicsActivity.REQUIRED_KEY, false);
        getParentActivity().startActivity(intent);
    }

    @Override
    public void onDisconnect(int numSecondsReceived) {
        // Disconnected, stop recording;
        isRecording = false;
        openGLSurface.stopRendering();
        SpauldingSingleton.SetOnRecordingTimerTick(null);
        String strMsg = GetString(ESpauldingStringNames.LIVE_VIEWER_DISCONNECTED_MESSAGE.ordinal());
        // Under ten seconds of data the only choice is OK, which deletes the data. Otherwise the
        // seconds count is appended: with 25 seconds the message becomes the disconnect text, then
        // "25", then the with-data suffix, and the user may view or delete.
        if (numSecondsReceived < 10) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), R.style.AlertDialogTheme);
            builder.setMessage(strMsg)
                    .setPositiveButton(GetString(ESpauldingStringNames.OKAY.ordinal()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteData();
                                }
                            });
            currentAlertDialog = builder.create();
            currentAlertDialog.show();
        } else {
            strMsg += numSecondsReceived + GetString(ESpauldingStringNames.LIVE_VIEWER_DISCONNECTED_WITH_DATA_MESSAGE.ordinal());
            showViewOrDeleteDialog(strMsg);
        }

        // Uses whichever message was built above, so the notification matches the dialog text.
        if (isInBackground) {
            getParentActivity().sendNotification(strMsg);
        }
    }

    /***********************************************************************************************
     * Private methods
     **********************************************************************************************/

    private void startRecording10Sec() {
        // StartRecording must precede recordHelper so timer ticks only arrive once a recording
        // exists; the record button is then hidden because this mode has no manual stop.
        SpauldingSingleton.StartRecording(ESpauldingRecordingMode.REC_10_SECOND.ordinal());
        recordHelper();
        removeRecordButton();
    }

    /**
     * Helper method that starts a rhythm recording and turns the record button into a stop button
     */
    private void startRecordingRhythm() {
        SpauldingSingleton.StartRecording(ESpauldingRecordingMode.REC_RHYTHM.ordinal());
        recordHelper();

        // Convert the button to a stop rhythm button
        getParentActivity().getLeftActionBarButton().setImageResource(R.drawable.ic_pause_button);
        getParentActivity().getLeftActionBarButton().setContentDescription(getResources().getString(R.string.stop_button));
        // Starts disabled; onRecordingTimerTick enables it on the first tick whose seconds value
        // is at least 10.
        getParentActivity().getLeftActionBarButton().setEnabled(false);
        SpauldingUtils.tintImageButtonState(getParentActivity(), getParentActivity().getLeftActionBarButton(), R.drawable.ic_pause_button, R.drawable.ic_pause_button_disabled);
        getParentActivity().getLeftActionBarButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseButton_Click();
            }
        });
    }

    /**
     * Click handler for the stop rhythm button
     */
    private void pauseButton_Click() {
        // Disabling first blocks a second tap while the recording is being stopped.
        getParentActivity().getLeftActionBarButton().setEnabled(false);
        SpauldingSingleton.StopRecording();
        stopRecordingHelper();
    }

    /**
     * Recording helper method that marks this screen as recording and registers for timer ticks
     */
    private void recordHelper() {
        // Update this screen to be recording and receive the recording timer ticks
        isRecording = true;
        // Registers for timer ticks; stopRecordingHelper, onDisconnect, dispose and
        // onBeginTransition each clear this again with null.
        SpauldingSingleton.SetOnRecordingTimerTick(this);
    }

    /**
     * Removes the start recording button from the action bar
     */
    private void removeRecordButton() {
        // Hide the record button while we're recording
        getParentActivity().getLeftActionBarButton().setEnabled(false);
        // Hiding the button as well as disabling it means a later setEnabled(true) from a timer
        // tick does not make it visible.
        getParentActivity().getLeftActionBarButton().setVisibility(GONE);
        getParentActivity().getLeftActionBarButton().setOnClickListener(null);
    }

    /**
     * Helper method called on a timer to update the screen title with minutes and seconds elapsed.
     * A negative progress means the recording has finished.
     */
    private void onRecordingTimerTick(final int minutes, final int seconds, final float progress) {
        // Removes the disconnect listener on the calling thread before the UI work is posted, so a
        // disconnect arriving as the recording finishes does not also trigger onDisconnect.
        if (progress < 0) {
            device.removeDisconnectListener();
        }

        // Update the UI on the UI thread
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pads each field to two digits: minutes 1 and seconds 5 give "01:05" after the
                // recording label.
                String messageString = GetString(ESpauldingStringNames.LIVE_VIEWER_RECORDING_MESSAGE.ordinal()) +
                        String.format(Locale.US, "%02d", minutes) + ":" + String.format(Locale.US, "%02d", seconds);
                getParentActivity().setTitle(messageString);

                // Completion is handled on the UI thread after the title update, because
                // stopRecordingHelper touches views and shows a dialog.
                if (progress < 0) {
                    stopRecordingHelper();
                }

                // The enabled check limits the re-enable and re-tint to the first qualifying tick;
                // seconds is the seconds field, so 00:10 qualifies.
                if (!getParentActivity().getLeftActionBarButton().isEnabled() && seconds >= 10) {
                    getParentActivity().getLeftActionBarButton().setEnabled(true);
                    SpauldingUtils.tintImageButtonState(getParentActivity(), getParentActivity().getLeftActionBarButton(), R.drawable.ic_pause_button, R.drawable.ic_pause_button_disabled);
                }
            }
        });
    }

    /**
     * Helper method that stops listening to the device, stops rendering and shows the record complete dialog
     */
    private void stopRecordingHelper() {
        // Notifies before tearing down so a user who has left the app learns the recording is
        // complete.
        if(isInBackground) {
            getParentActivity().sendNotification(GetString(ESpauldingStringNames.BACKGROUND_MESSAGE_COMPLETE.ordinal()));
        }

        device.stopListening();
        // Update the state of the application to be stopped and stop rendering
        isRecording = false;
        openGLSurface.stopRendering();
        SpauldingSingleton.SetOnRecordingTimerTick(null);
        // Leaves the button without a handler so a tap during the dialog does nothing.
        getParentActivity().getLeftActionBarButton().setOnClickListener(null);

        // Prompts the user to either view the data or delete the data
        showViewOrDeleteDialog(GetString(ESpauldingStringNames.LIVE_VIEWER_VIEW_DELETE_MESSAGE.ordinal()));
    }

    private void showViewOrDeleteDialog(String message) {
        // An empty message means "reopen with the last message", as the delete-confirm dialog's No
        // button does; that message is then stored again for the next reopen.
        if (message.length() == 0) {
            message = previousViewDeleteMessage;
        }
        previousViewDeleteMessage = message;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), R.style.AlertDialogTheme);
        builder.setMessage(message)
                .setPositiveButton(GetString(ESpauldingStringNames.LIVE_VIEWER_VIEW_BUTTON_LABEL.ordinal()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                viewData();
                            }
                        })
                .setNegativeButton(GetString(ESpauldingStringNames.LIVE_VIEWER_DELETE_BUTTON_LABEL.ordinal()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showDeleteConfirmDialog();
                            }
                        });
        currentAlertDialog = builder.create();
        // Not cancelable by back or outside touch, so the user must choose View or Delete.
        currentAlertDialog.setCancelable(false);
        currentAlertDialog.setCanceledOnTouchOutside(false);
        currentAlertDialog.show();
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), R.style.AlertDialogTheme);
        builder.setMessage(GetString(ESpauldingStringNames.LIVE_VIEWER_DELETE_CONFIRM_MESSAGE.ordinal()))
                .setPositiveButton(GetString(ESpauldingStringNames.NO_STRING.ordinal()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showViewOrDeleteDialog("");
                            }
                        })
                .setNegativeButton(GetString(ESpauldingStringNames.YES_STRING.ordinal()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteData();
                            }
                        });
        // Also non-cancelable, so deletion always needs an explicit answer.
        currentAlertDialog = builder.create();
        currentAlertDialog.setCancelable(false);
        currentAlertDialog.setCanceledOnTouchOutside(false);
        currentAlertDialog.show();
    }

    /**
     * Moves to the viewer loading screen, which is responsible for loading the acquired data
     */
    private void viewData() {
        // no confirm alert is required, just move on to the loading screen
        getParentActivity().navigateTo(SpauldingFullDisclosureViewerLoadingScreen.class);
    }

    /**
     * Deletes the acquisition data and returns to the site selection or connection screen
     */
    private void deleteData() {
        // Deletes the stored data, then resets the acquisition state, before leaving the screen.
        SpauldingSingleton.DeleteAcquisitionData();
        SpauldingSingleton.ResetAcquisitionData();

        // Multi-site setups go back to site selection; otherwise the user returns to the
        // connection screen.
        if (SpauldingSingleton.IsMultiSite())
            getParentActivity().navigateTo(SpauldingSiteSelectionScreen.class);
        else {
            getParentActivity().navigateTo(SpauldingConnectionScreen.class);
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        // Back discards the acquisition without confirmation, and returning true marks the press
        // as handled.
        deleteData();
        return true;
    }

    /***********************************************************************************************
     * Background/foreground notification
     **********************************************************************************************/

    /**
     * App is moving to the background
     */
    @Override
    public void onBackground() {
        if (isRecording) {
            getParentActivity().sendNotification(GetString(ESpauldingStringNames.BACKGROUND_MESSAGE_ACQUIRING.ordinal()));
        }

        isInBackground = true;
        // Rendering stops while hidden; onForeground resumes it.
        openGLSurface.stopRendering();
    }

    /**
     * App is moving to the foreground
     */
    @Override
    public void onForeground() {
        openGLSurface.resumeRendering();
        isInBackground = false;
    }

    /***********************************************************************************************
     * SpauldingDisposable callbacks
     **********************************************************************************************/

    /**
     * Control is passed back to this class prior to leaving the viewer screen. Cleans up any
     * remaining resources.
     */
    @Override
    public void dispose() {
        // Unregisters timer ticks first so no tick reaches this screen while its resources are
        // being released.
        SpauldingSingleton.SetOnRecordingTimerTick(null);
        // lets cleanup and delete in the rendering thread
        openGLSurface.queueEvent(new Runnable() {
            @Override
            public void run() {
                openGLSurface.getNativeRenderer().Cleanup();
                openGLSurface.getNativeRenderer().dispose();
            }
        });
        device.dispose();
    }

    /***********************************************************************************************
     * Transition callbacks
     **********************************************************************************************/

    @Override
    public void onBeginTransition() {
        // Closes any open dialog so none outlives the screen, and unregisters timer ticks so the
        // title is not changed after the transition begins.
        if (currentAlertDialog != null) currentAlertDialog.dismiss();
        SpauldingSingleton.SetOnRecordingTimerTick(null);
    }

}
