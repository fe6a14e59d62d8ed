package com.prirolix.ecg.network;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.prirolix.ecg.interfaces.SpauldingHttpListener;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.jniwrappers.SpauldingUploadResult;
import com.prirolix.ecg.screens.SpauldingBaseScreen;
import com.prirolix.ecg.utils.SpauldingUtils;

/**
 * This is an abstract upload object. Subclasses should provide upload behavior.
 */
public abstract class SpauldingECGUploader extends SpauldingBaseScreen implements SpauldingHttpListener
{
    /// Result class to process upload result progress.
    protected SpauldingUploadResult result = new SpauldingUploadResult();
    /**
     * Decides which handler onComplete dispatches a response to. Each request is issued only after
     * this is set to the stage that will parse its reply.
     */
    protected SpauldingUploadResult.EUploadStage uploadStage;

    /**
     * The connection reports back through this object's SpauldingHttpListener methods.
     */
    private SpauldingHttpConnection connection = new SpauldingHttpConnection(this);
    /**
     * Read and written under this object's monitor by the poll thread and cancelUpload.
     */
    private boolean canceled = false;
    protected boolean doWeNeedAPNG;

    public SpauldingECGUploader(Context context)
    {
        super(context);
    }

    @SuppressWarnings("unused")
    public SpauldingECGUploader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public SpauldingECGUploader(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Entry point to the upload objects.
     * Uploads the ECG package through the connection with the given URL and data.
     *
     * @param rawECGData Raw ECG data to be sent
     * @param checksum   Checksum of the ECG data
     * @param postURL    URL used in POST request
     * @param needPNG    Whether the report PNG should be fetched as well
     */
    protected void uploadECG(byte[] rawECGData, long checksum, String postURL, boolean needPNG)
    {
        // Resets the per-upload state so a reused uploader starts again at the posting stage, with
        // no cancel left over from an earlier upload.
        doWeNeedAPNG = needPNG;
        canceled = false;
        uploadStage = SpauldingUploadResult.EUploadStage.UPLOAD_STAGE_INITIAL;
        connection.uploadECGPackage(rawECGData, checksum, postURL);
    }

    /**
     * This method should be called when we get a response from the server
     *
     * @param responseValue Response from server
     */
    @Override
    public void onComplete(@Nullable byte[] responseValue)
    {
        // A null response is logged as length 0 and then treated as a failure.
        SpauldingLogger.logDebug(this, "Got a response! Length " + (responseValue == null ? "0" : responseValue.length));
        if (responseValue == null)
        {
            onFailed();
        }
        else
        {
            // uploadECG must have run first. Switching on a null uploadStage throws
            // NullPointerException.
            switch (uploadStage)
            {
                case UPLOAD_STAGE_INITIAL:
                    // The three JSON stages decode to a string, while the PNG stage keeps the raw
                    // bytes.
                    onCompleteForStageInitial(SpauldingUtils.stringFromByteArray(responseValue));
                    break;
                case UPLOAD_STAGE_STATUS:
                    onCompleteForStageStatus(SpauldingUtils.stringFromByteArray(responseValue));
                    break;
                case UPLOAD_STAGE_REPORT:
                    onCompleteForStageReport(SpauldingUtils.stringFromByteArray(responseValue));
                    break;
                case UPLOAD_STAGE_PNG:
                    onCompleteForStagePNG(responseValue);
                    break;
            }
        }
    }

    protected void onCompleteForStageInitial(String responseValue)
    {
        /// The initial response from the server.
        /// If status is ERROR, fail the upload.
        int loadResult = result.LoadFromJSON(responseValue, uploadStage.ordinal());
        if (loadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR.ordinal())
        {
            onFailed();
        }
        else
        {
            // any other result moves on to polling the processing status
            uploadStage = SpauldingUploadResult.EUploadStage.UPLOAD_STAGE_STATUS;
            // The subclass hears about the wait before the first status request goes out. Here
            // ERROR_ECG is not separated from success.
            onAwaitingReport();
            checkProcessingStatus();
        }
    }

    /**
     * Status polling and report download share GetReportURL. Only uploadStage decides how the
     * reply is parsed.
     */
    protected void checkProcessingStatus()
    {
        /// Query the processing status from the report URL.
        connection.doDownloadWithURL(result.GetReportURL(), connection.getJSONHeader(), connection.getAuthorizationPost());
    }

    protected void onCompleteForStageStatus(String responseValue)
    {
        int loadResult = result.LoadFromJSON(responseValue, uploadStage.ordinal());
        if (loadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR.ordinal())
        {
            onFailed();
        }
        else if (loadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR_ECG.ordinal())
        {
            onErrorECG();
        }
        else
        {
            // Only exactly 100 ends polling. Any other value, including one above 100, schedules
            // another poll.
            if (result.GetProcessingPercentage() == 100)
            {
                uploadStage = SpauldingUploadResult.EUploadStage.UPLOAD_STAGE_REPORT;
                getReport();
            }
            else
            {
                // Poll again after the server-provided interval unless canceled meanwhile
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The server-provided interval is in milliseconds. Sleeping on a
                            // separate thread keeps the callback thread free.
                            Thread.sleep(result.GetUploadStatusPollIntervalTick());
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt only cuts the wait short. The cancel check below still
                            // runs, so polling continues unless it was canceled.
                            SpauldingLogger.logException(this, e);
                        }

                        // Locks the outer uploader, not the Runnable, so this shares the monitor
                        // that cancelUpload uses.
                        synchronized (SpauldingECGUploader.this)
                        {
                            if (!canceled)
                            {
                                // The request is started while the lock is held. A cancel
                                // therefore either lands before this check or is followed by
                                // connection.cancel().
                                checkProcessingStatus();
                            }
                        }
                    }
                });
                t.start();
            }
        }
    }

    protected void getReport()
    {
        /// Start to download processed result from the URL.
        connection.doDownloadWithURL(result.GetReportURL(), connection.getJSONHeader(), connection.getAuthorizationPost());
    }

    protected void onCompleteForStageReport(String responseValue)
    {
        // An empty body fails without being handed to the parser.
        if (responseValue.length() == 0)
        {
            onFailed();
        }
        else
        {
            int loadResult = result.LoadFromJSON(responseValue, uploadStage.ordinal());
            if (loadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_SUCCESS.ordinal())
            {
                // The PNG stage is entered only when uploadECG was called with needPNG true.
                if (doWeNeedAPNG)
                {
                    uploadStage = SpauldingUploadResult.EUploadStage.UPLOAD_STAGE_PNG;
                    getPNG();
                }
                else
                {
                    // On this path OnSuccessfulUpload and DeleteAcquisitionData are not called by
                    // this class.
                    onReceivedReport();
                }
            }
            else if (loadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR_ECG.ordinal())
            {
                // This indicates a failure to extract report from the ECG package.
                onErrorECG();
            }
            else
            {
                onFailed();
            }
        }
    }

    protected void getPNG()
    {
        // The PNG comes from its own URL and uses the PNG header instead of the JSON one.
        connection.doDownloadWithURL(result.GetPNGURL(), connection.getPNGHeader(), connection.getAuthorizationPost());
    }

    protected void onCompleteForStagePNG(byte[] responseValue)
    {
        // onComplete has already routed null responses to onFailed, so responseValue is non-null
        // here.
        SpauldingLogger.logDebug(this, "Got PNG, response length " + responseValue.length);
        int loadResult = result.LoadFromPNG(responseValue);
        if (loadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_SUCCESS.ordinal())
        {
            // Let C++ model know that we successfully uploaded another report.
            SpauldingSingleton.OnSuccessfulUpload(result.GetSubjectID());

            // Delete our local files, we don't need them anymore.
            SpauldingSingleton.DeleteAcquisitionData();
            // The native model is updated and the local files are deleted before the subclass is
            // told.
            onReceivedReport();
        }
        else if (loadResult == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_ERROR_ECG.ordinal())
        {
            // This indicates a failure to extract report from the ECG package.
            onErrorECG();
        }
        else
        {
            onFailed();
        }
    }

    protected void cancelUpload()
    {
        // The flag is set under the lock before the connection is cancelled. A poll thread that
        // wakes later sees it and starts no new request.
        synchronized (this)
        {
            canceled = true;
        }
        connection.cancel();
    }

    /**
     * Called when the upload fails.
     */
    protected abstract void onFailed();

    /**
     * Called when the server returns a success, but the result is being processed.
     */
    protected abstract void onAwaitingReport();

    /**
     * Called when the server returns a success, and we have the information we need to display the results.
     */
    protected abstract void onReceivedReport();

    /**
     * Called when the server reported error during ECG Extraction from the package.
     */
    protected abstract void onErrorECG();
}
