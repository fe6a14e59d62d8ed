/*
 * Shows acquired data on an OpenGL surface driven by a native renderer. It keeps a SeekBar and the
 * renderer's horizontal scroll position in step in both directions, and shows the renderer's
 * description text in the nav drawer. It sets up the back, report and demographics action bar
 * buttons. The report flow runs through optional demographics entry and an accept/reject dialog,
 * then to the upload screen. onCreate must run before onAppear, because onAppear uses the surface
 * and scroll bar found there. onAppear starts a polling render thread, onDisappear stops it
 * through the volatile rendering flag, and dispose queues native cleanup on the surface.
 */
package com.prirolix.ecg.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.prirolix.ecg.R;
import com.prirolix.ecg.activities.SpauldingDemographicsActivity;
import com.prirolix.ecg.interfaces.SpauldingDemographicsFinishedListener;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.rendering.SpauldingFullDisclosureViewerOpenGLSurfaceView;
import com.prirolix.ecg.utils.SpauldingUtils;

public class SpauldingFullDisclosureViewerScreen extends SpauldingBaseScreen implements SpauldingDemographicsFinishedListener
{
    /**
     * SeekBar progress is an int and renderer positions are floats, so scaling by 10 keeps one
     * decimal place: position 12.37 becomes progress 123, which reads back as 12.3.
     */
    private static final int SCROLLBAR_PRECISION_MULTIPLIER = 10;

    private SpauldingFullDisclosureViewerOpenGLSurfaceView openGLSurface;
    private Thread renderThread;
    /**
     * Volatile because onDisappear clears it on the UI side while the render thread reads it in
     * its loop condition.
     */
    private volatile boolean rendering = true;
    private SeekBar scrollBar;
    /**
     * When true, a back press keeps the acquisition data instead of deleting it.
     */
    private boolean backFromUploadScreen = false;
    /**
     * Read by the render thread, which skips requestRender while this is set but keeps looping and
     * sleeping.
     */
    private boolean isInBackground = false;
    /**
     * Holds the dialog on screen so onBeginTransition can dismiss it; each dialog button clears it
     * before acting.
     */
    private AlertDialog currentAlertDialog = null;
    /**
     * Set by the back button so that dispose also resets the acquisition data.
     */
    private boolean isDisposeFromBackButtonPress = false;

    public SpauldingFullDisclosureViewerScreen(Context context)
    {
        super(context);
    }

    public SpauldingFullDisclosureViewerScreen(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SpauldingFullDisclosureViewerScreen(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Must be set before the back button is pressed to change what backButton_Click deletes.
     */
    public void setBackFromUploadScreen(boolean backFromUploadScreen)
    {
        this.backFromUploadScreen = backFromUploadScreen;
    }

    protected void onCreate()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spaulding_full_disclosure_viewer_screen, this);

        SpauldingSingleton.SetApplicationState(SpauldingSingleton.SpauldingApplicationState.APP_STATE_FULL_DISCLOSURE.ordinal());

        openGLSurface = (SpauldingFullDisclosureViewerOpenGLSurfaceView)findViewById(R.id.openGLSurface);
        openGLSurface.setActivity(getParentActivity());

        scrollBar = (SeekBar)findViewById(R.id.fullDisclosureScrollBar);

        // Registers this screen as the target of the renderer's position and thumb-size callbacks,
        // which arrive in onSetHorizontalScrollbarPosition and onSetHorizontalScrollbarThumbSize.
        openGLSurface.getNativeRenderer().SetOnSetHorizontalScrollbarPosition(this);
        openGLSurface.getNativeRenderer().SetOnSetHorizontalScrollbarThumbSize(this);
        // The renderer gets the scroll bar's left padding as a margin, so its scrollbar math
        // accounts for the track inset.
        openGLSurface.getNativeRenderer().SetHorizontalScrollbarMargin(scrollBar.getPaddingLeft());
    }

    public void onAppear()
    {
        getParentActivity().setTitle(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.FULL_DISCLOSURE_VIEWER_TITLE.ordinal()));

        getParentActivity().getLeftActionBarButton().setImageResource(R.drawable.ic_back_button);
        getParentActivity().getLeftActionBarButton().setContentDescription(getResources().getString(R.string.back_button));
        getParentActivity().getLeftActionBarButton().setEnabled(true);
        getParentActivity().getLeftActionBarButton().setVisibility(View.VISIBLE);
        getParentActivity().getLeftActionBarButton().setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                backButton_Click();
            }
        });

        getParentActivity().getRightActionBarButton().setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.FULL_DISCLOSURE_VIEWER_GET_REPORT.ordinal()));

        // The report button is enabled only when upload is allowed; otherwise its enabled state is
        // left as it was.
        if (SpauldingSingleton.CanWeAllowUpload())
        {
            getParentActivity().getRightActionBarButton().setEnabled(true);
        }
        SpauldingUtils.tintTextButtonState(getParentActivity(), getParentActivity().getRightActionBarButton(), android.R.color.white, R.color.primaryColorExtraDark, false);
        getParentActivity().getRightActionBarButton().setVisibility(View.VISIBLE);
        getParentActivity().getRightActionBarButton().setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                reportButton_Click();
            }
        });

        // When upload is not allowed, only the icon changes to the disabled image; the click
        // listener below is attached in both cases.
        if (SpauldingSingleton.CanWeAllowUpload())
        {
            getParentActivity().getRightActionBarInnerImageButton().setEnabled(true);
            getParentActivity().getRightActionBarInnerImageButton().setImageResource(R.drawable.ic_demographics_button);
        }
        else
        {
            getParentActivity().getRightActionBarInnerImageButton().setImageResource(R.drawable.ic_demographics_button_disabled);
        }
        getParentActivity().getRightActionBarInnerImageButton().setContentDescription(getResources().getString(R.string.demographics_button));
        getParentActivity().getRightActionBarInnerImageButton().setVisibility(View.VISIBLE);
        getParentActivity().getRightActionBarInnerImageButton().setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                demographicsButton_Click();
            }
        });

        getParentActivity().getNavDrawerUnitOfMeasurementText().setVisibility(View.VISIBLE);

        // Registered here and cleared in onDisappear, so description updates flow only while the
        // screen is shown.
        openGLSurface.getNativeRenderer().SetOnDescriptionStringChanged(this);
        scrollBar.setOnSeekBarChangeListener(seekChangeListener);

        // Polls the renderer about every 16 ms, about 60 times a second, and asks the surface to
        // render only when NeedsToBeRedrawn reports a change.
        renderThread = new Thread(new Runnable()
        {
            public void run()
            {
                boolean drawnFirstFrame = false;
                while (rendering)
                {
                    if (!isInBackground)
                    {
                        if (openGLSurface.getNativeRenderer().NeedsToBeRedrawn())
                        {
                            openGLSurface.requestRender();
                        }
                    }

                    // Applies only on API levels above 23; drawnFirstFrame limits it to the first
                    // loop pass.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    {
                        if (drawnFirstFrame == false)
                        {
                            drawnFirstFrame = true;
                            // Nudge the renderer once so the first frame is positioned
                            openGLSurface.getNativeRenderer().OnOffsetVerticalByPixels(0);
                        }
                    }

                    try
                    {
                        Thread.sleep(16);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only logged and the loop goes on; only rendering
                        // becoming false ends the thread.
                        SpauldingLogger.logException(this, e);
                    }
                }
            }
        });
        renderThread.start();
    }

    /**
     * Undoes onAppear: hides and disables the action bar buttons and drops their listeners. It
     * also detaches the description and position callbacks from the renderer.
     */
    public void onDisappear()
    {
        getParentActivity().getLeftActionBarButton().setVisibility(View.GONE);
        getParentActivity().getLeftActionBarButton().setEnabled(false);
        getParentActivity().getLeftActionBarButton().setOnClickListener(null);

        getParentActivity().getRightActionBarButton().setVisibility(View.GONE);
        getParentActivity().getRightActionBarButton().setText("");
        getParentActivity().getRightActionBarButton().setEnabled(false);
        getParentActivity().getRightActionBarButton().setOnClickListener(null);

        getParentActivity().getRightActionBarInnerImageButton().setVisibility(View.GONE);
        getParentActivity().getRightActionBarInnerImageButton().setEnabled(false);
        getParentActivity().getRightActionBarInnerImageButton().setOnClickListener(null);

        getParentActivity().getNavDrawerUnitOfMeasurementText().setVisibility(View.INVISIBLE);

        openGLSurface.getNativeRenderer().SetOnDescriptionStringChanged(null);
        openGLSurface.getNativeRenderer().SetOnSetHorizontalScrollbarPosition(null);

        // The render thread sees this on its next loop check, so it may still run one more pass of
        // up to 16 ms.
        rendering = false;
        openGLSurface.stopRendering();
    }

    /**
     * Renderer callback; the text update is posted with runOnUiThread because it touches a view.
     */
    private void onDescriptionStringChanged(final String description)
    {
        getParentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                getParentActivity().getNavDrawerUnitOfMeasurementText().setText(description);
            }
        });
    }

    /**
     * Deletes the acquisition unless the user came back from the upload screen. It then goes to
     * site selection in a multi-site setup, otherwise to the connection screen.
     */
    private void backButton_Click()
    {
        if (!backFromUploadScreen)
        {
            SpauldingSingleton.DeleteAcquisitionData();
        }
        // Set before navigating so that dispose, which runs as this screen is left, knows to reset
        // the acquisition data.
        isDisposeFromBackButtonPress = true;
        if (SpauldingSingleton.IsMultiSite())
        {
           getParentActivity().navigateTo(SpauldingSiteSelectionScreen.class);
        }
        else
        {
           getParentActivity().navigateTo(SpauldingConnectionScreen.class);
        }
    }

    /**
     * If demographics are required and LoadDemographicInput returns false, the demographics
     * activity opens in required mode and its result comes back through onDemographicsFinished.
     * Otherwise the flow goes straight on.
     */
    private void reportButton_Click()
    {
        if(SpauldingSingleton.AreDemographicsRequired() && !SpauldingSingleton.LoadDemographicInput())
        {
            demographicsButton_Click(true);
        }
        else
        {
            onDemographicsFinished();
        }
    }

    private void demographicsButton_Click()
    {
        demographicsButton_Click(false);
    }

    /**
     * In required mode the activity is started for a result, with this screen as the finish
     * listener. In optional mode it is started without either, so nothing resumes the report flow
     * afterwards.
     */
    private void demographicsButton_Click(boolean isRequiredCallBeforeUpload)
    {
        Intent demographicsIntent = new Intent(getParentActivity(), SpauldingDemographicsActivity.class);
        demographicsIntent.putExtra(SpauldingDemographicsActivity.REQUIRED_KEY, isRequiredCallBeforeUpload);

        if(isRequiredCallBeforeUpload)
        {
            getParentActivity().setDemographicsFinishedListener(this);
            getParentActivity().startActivityForResult(demographicsIntent, SpauldingDemographicsActivity.RESPONSE_KEY); //make sure this request code does not conflict with any of the library code's request codes.
        }
        else
        {
            getParentActivity().startActivity(demographicsIntent);
        }
    }

    /**
     * Renderer position callback. The seek listener is detached around setProgress so that
     * onProgressChanged does not send the same position back to the renderer. For example,
     * position 4.56 becomes progress 45.
     */
    private void onSetHorizontalScrollbarPosition(final float position)
    {
        getParentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {

                scrollBar.setOnSeekBarChangeListener(null);
                scrollBar.setProgress((int)(position * SCROLLBAR_PRECISION_MULTIPLIER));
                scrollBar.setOnSeekBarChangeListener(seekChangeListener);
            }
        });
    }

    /**
     * The work is posted to the UI thread and happens later, so the 0.0f return value carries
     * nothing from it.
     */
    private float onSetHorizontalScrollbarThumbSize(final float size, final float max)
    {
        getParentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The bar is hidden when the visible span covers the whole range. Otherwise it is
                // made visible only if it is not already.
                if (size >= max)
                {
                    scrollBar.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if (scrollBar.getVisibility() != View.VISIBLE)
                    {
                        scrollBar.setVisibility(View.VISIBLE);
                    }
                }
                // The max is set even while hidden: with size 10 and max 60, the range is (60 -
                // 10) * 10 = 500 steps.
                scrollBar.setMax((int)((max - size) * SCROLLBAR_PRECISION_MULTIPLIER));
            }
        });

        return 0.0f;
    }

    /**
     * Sends user and programmatic progress changes to the renderer; progress 123 becomes position
     * 12.3.
     */
    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // The renderer's position callback is removed during the update and restored after it,
            // so the renderer cannot call back into onSetHorizontalScrollbarPosition mid-update.
            openGLSurface.getNativeRenderer().SetOnSetHorizontalScrollbarPosition(null);
            openGLSurface.getNativeRenderer().SetHorizontalScrollbarPosition(progress / (float)SCROLLBAR_PRECISION_MULTIPLIER);
            openGLSurface.getNativeRenderer().SetOnSetHorizontalScrollbarPosition(SpauldingFullDisclosureViewerScreen.this);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    /**
     * The hardware back key takes the same path as the toolbar back button and returns true.
     */
    public boolean onBackButtonPressed()
    {
        backButton_Click();
        return true;
    }

    /**
     * A non-empty accept/reject text brings up a modal dialog that back and outside taps cannot
     * close. An empty text goes straight to the upload screen.
     */
    public void onDemographicsFinished()
    {
        if(SpauldingSingleton.GetAcceptRejectDialogText().length() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), R.style.AlertDialogTheme);

            builder.setMessage(SpauldingSingleton.GetAcceptRejectDialogText())
                    .setPositiveButton(SpauldingSingleton.GetAcceptRejectDialogAcceptButtonText(), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Cleared before handling the choice, so onBeginTransition does not
                            // dismiss a dialog that is already closing.
                            currentAlertDialog = null;
                            onAcceptRejectDialogSelection(true);
                        }
                    })
                    .setNegativeButton(SpauldingSingleton.GetAcceptRejectDialogRejectButtonText(), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            currentAlertDialog = null;
                            onAcceptRejectDialogSelection(false);
                        }
                    });

            currentAlertDialog  = builder.create();
            currentAlertDialog.setCancelable(false);
            currentAlertDialog.setCanceledOnTouchOutside(false);
            currentAlertDialog.show();
        }
        else
        {
            getParentActivity().navigateTo(SpauldingUploadScreen.class);
        }
    }

    /**
     * Passes the choice to the singleton first. A rejection with non-empty rejected text shows an
     * extra notice, and the flow finalizes only after the user confirms it.
     */
    private void onAcceptRejectDialogSelection(boolean accepted)
    {
        SpauldingSingleton.OnAcceptRejectDialogSelection(accepted);

        if(!accepted && SpauldingSingleton.GetRejectedDialogText().length() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), R.style.AlertDialogTheme);

            builder.setMessage(SpauldingSingleton.GetRejectedDialogText())
                    .setNegativeButton(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.OKAY.ordinal()), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            currentAlertDialog = null;
                            onAcceptRejectDialogSelectionFinalized();
                        }
                    });

            currentAlertDialog  = builder.create();
            currentAlertDialog.setCancelable(false);
            currentAlertDialog.setCanceledOnTouchOutside(false);
            currentAlertDialog.show();
        }
        else
        {
            onAcceptRejectDialogSelectionFinalized();
        }
    }

    /**
     * Only the save-and-continue action moves on to upload; any other action leaves the user on
     * this screen.
     */
    private void onAcceptRejectDialogSelectionFinalized()
    {
        int action = SpauldingSingleton.GetAcceptRejectDialogAction();
        if(action == SpauldingSingleton.ESpauldingWorkflowAction.WORKFLOW_SAVE_AND_CONTINUE.ordinal())
        {
            getParentActivity().navigateTo(SpauldingUploadScreen.class);
        }
    }

    /**
     * Pauses redraw requests from the render thread while the thread keeps running.
     */
    public void onBackground()
    {
        isInBackground = true;
    }

    public void onForeground()
    {
        isInBackground = false;
    }

    /**
     * Cleanup is queued on the surface with queueEvent rather than run inline. The native renderer
     * is cleaned up before it is disposed.
     */
    public void dispose()
    {
        openGLSurface.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                openGLSurface.getNativeRenderer().Cleanup();
                if(isDisposeFromBackButtonPress)
                {
                    // Acquisition data is reset only when this screen is left through the back
                    // button.
                    SpauldingSingleton.ResetAcquisitionData();
                }
                openGLSurface.getNativeRenderer().dispose();
            }
        });
    }

    /**
     * Closes any open accept/reject dialog so it does not stay open across a screen change.
     */
    @Override
    public void onBeginTransition()
    {
        if (currentAlertDialog != null)
        {
            currentAlertDialog.dismiss();
        }
    }
}
