/*
 * Drives the upload of a finished ECG acquisition and shows its progress. onAppear registers this
 * screen with SpauldingSingleton and starts FinalizeAcquisition. onFinalized switches the bar to
 * percentage mode, fills the inherited `result` with checksum and URL, and calls uploadECG.
 * Overridden hooks update the status text, or on failure show a dialog and build a report from
 * local acquisition data on a background thread. Every path ends in onReceivedReport, which opens
 * SpauldingReportScreen with `result`, and the cancel button takes the same local-report path.
 */
package com.prirolix.ecg.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingServerUtils;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.jniwrappers.SpauldingUploadResult;
import com.prirolix.ecg.network.SpauldingECGUploader;
import com.prirolix.ecg.utils.SpauldingUtils;

public class SpauldingUploadScreen extends SpauldingECGUploader {
    /**
     * Holds the most recent error dialog built by displayErrorDialog.
     */
    private AlertDialog currentAlertDialog;
    private TextView statusText;
    private ProgressBar progressBar;

    public SpauldingUploadScreen(Context context) {
        super(context);
        currentAlertDialog = null;
    }

    public SpauldingUploadScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentAlertDialog = null;
    }

    public SpauldingUploadScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        currentAlertDialog = null;
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spaulding_upload_screen, this);

        statusText = (TextView) findViewById(R.id.uploadStatusText);
        statusText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.UPLOAD_SCREEN_PREPARING.ordinal()));
        progressBar = (ProgressBar) findViewById(R.id.uploadProgressBar);
        // Tints the determinate progress drawable with the accent colour.
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // On releases before Lollipop the indeterminate drawable also needs the tint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onAppear() {
        getParentActivity().setTitle(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.UPLOAD_SCREEN_TITLE.ordinal()));
        getParentActivity().getRightActionBarButton().setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.UPLOAD_SCREEN_CANCEL.ordinal()));
        getParentActivity().getRightActionBarButton().setEnabled(true);
        getParentActivity().getRightActionBarButton().setVisibility(VISIBLE);
        getParentActivity().getRightActionBarButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { cancelButton_Click(); }
        });

        // Marks the app as loading the ECG, registers this screen, then starts finalizing.
        // Registration comes first so the completion can be delivered here.
        SpauldingSingleton.SetApplicationState(SpauldingSingleton.SpauldingApplicationState.APP_STATE_LOADING_ECG.ordinal());
        SpauldingSingleton.SetOnFinalizeComplete(this);
        SpauldingSingleton.FinalizeAcquisition();
    }

    @Override
    public void onDisappear() {
        getParentActivity().getRightActionBarButton().setText("");
        getParentActivity().getRightActionBarButton().setVisibility(GONE);
        getParentActivity().getRightActionBarButton().setEnabled(false);
        getParentActivity().getRightActionBarButton().setOnClickListener(null);
    }

    private void onFinalized(final byte[] data) {
        // Unregisters at once so later finalizations are not delivered to this screen.
        SpauldingSingleton.SetOnFinalizeComplete(null);
        SpauldingLogger.logDebug(this, "Finalization complete");

        // The upload setup runs on the UI thread because it changes views. The same checksum is
        // stored in `result` and passed to uploadECG.
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.UPLOAD_SCREEN_UPLOADING.ordinal()));
                // Switches from the indeterminate "preparing" state to a 0–100 bar.
                progressBar.setIndeterminate(false);
                progressBar.setProgress(0);

                result.SetExpectedChecksum(SpauldingSingleton.GetCurrentAcquisitionPackageChecksum());
                result.SetECGRecordingURL(SpauldingSingleton.GetECGRecordingURL());
                uploadECG(data, SpauldingSingleton.GetCurrentAcquisitionPackageChecksum(), SpauldingServerUtils.GetCurrentUploadURL(), true);
            }
        });
    }

    @Override
    public void onProgress(final int progress) {
        // Only the initial upload stage is shown as a percentage. For example, progress 42 shows
        // the uploading text followed by "42%".
        if (uploadStage == SpauldingUploadResult.EUploadStage.UPLOAD_STAGE_INITIAL) {
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                    String progressMessage = SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.UPLOAD_SCREEN_UPLOADING.ordinal()) + progress + "%";
                    statusText.setText(progressMessage);
                }
            });
        }
    }

    @Override
    protected void onAwaitingReport() {
        statusText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.UPLOAD_SCREEN_AWAITING_REPORT.ordinal()));
        // Goes back to indeterminate, since waiting for the report has no percentage.
        progressBar.setIndeterminate(true);
    }

    private void onErrorHelper(int uploadResult) {
        // An ECG error shows the ECG-specific text and any other status shows the generic upload
        // error. Both then build the local report.
        onAwaitingReport();
        displayErrorDialog((uploadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR_ECG.ordinal()) ? SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.UPLOAD_SCREEN_ERROR_ECG.ordinal()) : SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.UPLOAD_SCREEN_UPLOAD_ERROR.ordinal()));
        generateLocalReport(uploadResult);
    }

    @Override
    protected void onFailed() {
        onErrorHelper(SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR.ordinal());
    }

    @Override
    protected void onErrorECG() {
        onErrorHelper(SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR_ECG.ordinal());
    }

    private void generateLocalReport(final int uploadResult) {
        // Disables cancel so it cannot start a second local report while one is running.
        getParentActivity().getRightActionBarButton().setEnabled(false);
        SpauldingUtils.tintTextButtonState(getParentActivity(), getParentActivity().getRightActionBarButton(), android.R.color.white, R.color.primaryColorExtraDark);
        new Thread(new Runnable() {
            public void run() {
                // Loading runs off the UI thread. Only an ECG error deletes the acquisition data,
                // so a plain failure or a cancel keeps it.
                result.LoadFromLocalAcquisition();

                if (uploadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR_ECG.ordinal())
                    SpauldingSingleton.DeleteAcquisitionData();

                // Navigation is posted back to the UI thread.
                getParentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        onReceivedReport();
                    }
                });
            }
        }).start();
    }

    private void displayErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), R.style.AlertDialogTheme);
        builder.setMessage(message).setPositiveButton(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.OKAY.ordinal()), new DialogInterface.OnClickListener() {
            // The OK handler does nothing extra; pressing it just closes the dialog.
            public void onClick(DialogInterface dialog, int id) { }
        });

        currentAlertDialog = builder.create();
        currentAlertDialog.show();
    }

    @Override
    protected void onReceivedReport() {
        SpauldingReportScreen reportScreen = new SpauldingReportScreen(getContext());
        // The report screen is given the same `result` filled during upload or by the local load.
        reportScreen.setResult(result);
        getParentActivity().navigateTo(reportScreen);
    }

    private void cancelButton_Click() {
        // Stops the upload, then reports as a generic error so the acquisition data is kept.
        cancelUpload();
        generateLocalReport(SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR.ordinal());
    }

    @Override
    public void dispose() {
        // NON-OP
    }

    @Override
    public void onBeginTransition() {

    }
}
