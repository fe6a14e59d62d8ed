/*
 * Uploads every acquisition queued in SpauldingSingleton, one after another, and shows each as a
 * list row with a progress bar and a status line. The upload button disables both action bar
 * buttons and starts the item at currentIndex. The uploader callbacks then go through
 * changeCurrentUploadStatus, which stores the status on the item, redraws its visible row on the
 * UI thread and, on a terminal status, moves currentIndex on to the next item. After the last
 * item, or at once when skip is pressed, finish clears the singleton queue and navigates to the
 * site selection screen. queuedUploads and currentIndex are the state that all of these steps
 * share.
 */
package com.prirolix.ecg.screens;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingQueuedUpload;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.network.SpauldingECGUploader;
import com.prirolix.ecg.utils.SpauldingUtils;

/**
 * Screen to initiate uploading of acquisitions in the SpauldingSingleton queued upload array.
 */
public class SpauldingQueuedUploadScreen extends SpauldingECGUploader
{
  /**
   * Snapshot of the singleton queue taken in onCreate; the adapter and every callback index into
   * this same array.
   */
  private SpauldingQueuedUpload[] queuedUploads;
  private ListView listView;
  private QueuedUploadAdapter adapter;
  /**
   * Index of the item being uploaded, advanced only by finishUploadAndMoveOnToNext; it runs from 0
   * up to queuedUploads.length, and reaching the length means every item has been handled.
   */
  private int currentIndex = 0;

  /**
   * True only when at least one upload is queued; it reads queuedUploads, so onCreate must have
   * run first.
   */
  @Override
  public boolean shouldTransitionTo()
  {
    return queuedUploads.length != 0;
  }

  /**
   * The class returned here is also the screen that finish navigates to once the queue is done or
   * skipped.
   */
  @Override
  public Class<? extends SpauldingBaseScreen> getActualScreenToTransitionTo()
  {
    return SpauldingSiteSelectionScreen.class;
  }

  public SpauldingQueuedUploadScreen(Context context)
  {
    super(context);
  }

  public SpauldingQueuedUploadScreen(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public SpauldingQueuedUploadScreen(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  protected void onCreate()
  {
    // The array fetched here is passed to the adapter as well, so list items and upload callbacks
    // share the same objects; changeCurrentUploadStatus depends on that when it matches rows by
    // reference.
    queuedUploads = SpauldingSingleton.GetQueuedUploads();
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    li.inflate(R.layout.spaulding_queued_upload_screen, this);

    adapter = new QueuedUploadAdapter(getParentActivity(), R.layout.spaulding_queued_upload_table_row, queuedUploads);
    listView = (ListView) findViewById(R.id.queuedUploadTable);
    listView.setAdapter(adapter);
  }

  /**
   * Shows the upload and skip buttons in the action bar; onDisappear hides, disables and blanks
   * both and removes their listeners.
   */
  public void onAppear()
  {
    getParentActivity().setTitle(SpauldingLanguageUtils.
        GetString(SpauldingLanguageUtils.ESpauldingStringNames.QUEUED_UPLOAD_SCREEN_TITLE.ordinal()));

    getParentActivity().getRightActionBarButton().setVisibility(View.VISIBLE);
    getParentActivity().getRightActionBarButton().
        setText(SpauldingLanguageUtils.GetString(
            SpauldingLanguageUtils.ESpauldingStringNames.QUEUED_UPLOAD_SCREEN_UPLOAD_BUTTON.ordinal()));
    getParentActivity().getRightActionBarButton().setEnabled(true);
    getParentActivity().getRightActionBarButton().setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        uploadButton_clicked();
      }
    });

    getParentActivity().getRightActionBarButtonInner().setVisibility(View.VISIBLE);
    getParentActivity().getRightActionBarButtonInner().
        setText(SpauldingLanguageUtils.GetString(
            SpauldingLanguageUtils.ESpauldingStringNames.QUEUED_UPLOAD_SCREEN_SKIP_BUTTON.ordinal()));
    getParentActivity().getRightActionBarButtonInner().setEnabled(true);
    getParentActivity().getRightActionBarButtonInner().setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        skipButton_clicked();
      }
    });
  }

  public void onDisappear()
  {
    getParentActivity().getRightActionBarButton().setOnClickListener(null);
    getParentActivity().getRightActionBarButton().setVisibility(View.GONE);
    getParentActivity().getRightActionBarButton().setEnabled(false);
    getParentActivity().getRightActionBarButton().setText("");

    getParentActivity().getRightActionBarButtonInner().setOnClickListener(null);
    getParentActivity().getRightActionBarButtonInner().setVisibility(View.GONE);
    getParentActivity().getRightActionBarButtonInner().setEnabled(false);
    getParentActivity().getRightActionBarButtonInner().setText("");

  }

  public void dispose()
  {

  }

  /**
   * Builds one row per queued upload from the given layout; later status changes are written
   * straight into the visible row views by changeCurrentUploadStatus, not through this adapter.
   */
  class QueuedUploadAdapter extends ArrayAdapter<SpauldingQueuedUpload>
  {
    int layoutResourceId;
    Context context;
    SpauldingQueuedUpload[] data;
    LayoutInflater inflater;

    public QueuedUploadAdapter(Context context, int layoutResourceId, SpauldingQueuedUpload[] data)
    {
      super(context, layoutResourceId, data);
      this.layoutResourceId = layoutResourceId;
      this.context = context;
      this.data = data;
      this.inflater = (LayoutInflater) context.
          getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      SpauldingQueuedUpload queuedUpload = data[position];

      View row = inflater.inflate(layoutResourceId, parent, false);

      TextView username = (TextView) row.findViewById(R.id.queuedUploadUsername);
      username.setText(queuedUpload.username);

      TextView acquisitionTime = (TextView) row.findViewById(R.id.queuedUploadAcqTime);
      acquisitionTime.setText(queuedUpload.acqTime);

      ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.queuedUploadProgressBar);
      progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent),
          PorterDuff.Mode.SRC_IN);
      // Below Lollipop the indeterminate drawable is tinted too, so the bar shown in the waiting
      // states also uses the accent colour.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
      {
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent),
            PorterDuff.Mode.SRC_IN);
      }

      TextView status = (TextView) row.findViewById(R.id.queuedUploadStatus);
      // A freshly built row always shows the waiting message, whatever status is stored on the
      // item.
      status.setText(SpauldingLanguageUtils.
          GetString(SpauldingLanguageUtils.ESpauldingStringNames.QUEUED_UPLOAD_SCREEN_WAITING_MESSAGE.ordinal()));

      return row;
    }
  }

  /**********************************************************************************************/
  /*                                          Buttons                                           */
  /**********************************************************************************************/
  private void uploadButton_clicked()
  {
    // Both buttons are disabled before the upload begins, so neither a second start nor a skip,
    // which would clear the queue, can happen mid-run.
    getParentActivity().getRightActionBarButton().setEnabled(false);
    SpauldingUtils.tintTextButtonState(getParentActivity(),
        getParentActivity().getRightActionBarButton(),
        android.R.color.white,
        R.color.primaryColorExtraDark);

    getParentActivity().getRightActionBarButtonInner().setEnabled(false);
    SpauldingUtils.tintTextButtonState(getParentActivity(),
        getParentActivity().getRightActionBarButtonInner(),
        android.R.color.white,
        R.color.primaryColorExtraDark);

    startUpload();
  }

  private void skipButton_clicked()
  {
    // Skipping uploads nothing, but finish still clears the whole singleton queue.
    finish();
  }

  /**********************************************************************************************/
  /*                                         Uploading                                          */
  /**********************************************************************************************/
  private void startUpload()
  {
    // Setting the uploading status first switches the row to a determinate bar before any progress
    // arrives.
    changeCurrentUploadStatus(SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_UPLOADING);
    upload();
  }

  private void finish()
  {
    // The queue is cleared before navigating; the navigation is posted to the UI thread because
    // this can run on the background thread started in finishUploadAndMoveOnToNext.
    SpauldingSingleton.ClearQueuedUploads();
    getParentActivity().runOnUiThread(new Runnable()
    {
      public void run()
      {
        getParentActivity().navigateTo(SpauldingSiteSelectionScreen.class);
      }
    });
  }

  /**
   * Upload the current acquisition.
   */
  private void upload()
  {
    byte[] data;
    data = queuedUploads[currentIndex].GetAcquisitionPackage();
    SpauldingLogger.logDebug(this, "Beginning upload...");

    // The expected checksum and recording URL are placed on the uploader's result before uploadECG
    // is called for this item.
    result.SetExpectedChecksum(queuedUploads[currentIndex].checksum);
    result.SetECGRecordingURL(queuedUploads[currentIndex].ecgRecordingURL);

    uploadECG(data, queuedUploads[currentIndex].checksum,
        queuedUploads[currentIndex].uploadURL, false);
  }

  /**********************************************************************************************/
  /*                                        Callbacks                                           */
  /**********************************************************************************************/
  public void onProgress(int percent)
  {
    // The percent is stored on the item, and the uploading status is applied again; that is what
    // writes the new percent into the visible row.
    queuedUploads[currentIndex].uploadPercent = percent;
    changeCurrentUploadStatus(SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_UPLOADING);
  }

  @Override
  protected void onAwaitingReport()
  {
    changeCurrentUploadStatus(SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_WAITING_FOR_REPORT);
  }

  @Override
  protected void onErrorECG()
  {
    SpauldingLogger.logWarning(this, "Error ECG");
    // Acquisition data is deleted after an ECG error, as after a received report, while onFailed
    // keeps it.
    queuedUploads[currentIndex].DeleteAcquisitionData();

    changeCurrentUploadStatus(SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_ERROR_ECG);
  }

  protected void onFailed()
  {
    SpauldingLogger.logError(this, "Upload error");
    changeCurrentUploadStatus(SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_ERROR);
  }

  protected void onReceivedReport()
  {
    queuedUploads[currentIndex].DeleteAcquisitionData();

    SpauldingLogger.logDebug(this, "Successful upload");
    changeCurrentUploadStatus(SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_COMPLETE);
  }

  private void finishUploadAndMoveOnToNext()
  {
    // Example with three items: after the third reaches a terminal status, currentIndex becomes 3,
    // equal to the length, so the finish thread starts; after the first or second it becomes 1 or
    // 2 and the next upload is posted.
    currentIndex++;

    if(currentIndex == queuedUploads.length)
    {

      Thread finishThread = new Thread()
      {
        public void run()
        {
          try
          {
            // The 2.5 second pause runs on its own thread, so the last row's final status stays on
            // screen for a moment without blocking the UI thread before finish navigates away.
            sleep(2500);
            finish();
          }
          catch(InterruptedException e)
          {
            SpauldingLogger.logException(this, e);
          }
        }
      };
      finishThread.start();
    }
    else
    {
      // This method is itself reached from the UI-thread runnable in changeCurrentUploadStatus;
      // the next upload is posted to run later rather than started inside that call.
      getParentActivity().runOnUiThread(new Runnable()
      {
        public void run()
        {
          startUpload();
        }
      });
    }
  }

  private void changeCurrentUploadStatus(final SpauldingQueuedUpload.EQueuedUploadStatus status)
  {
    // The item is captured on the calling thread, so the runnable updates this item even if
    // currentIndex has moved on by the time it runs.
    final SpauldingQueuedUpload upload = queuedUploads[currentIndex];
    upload.status = status.ordinal();
    getParentActivity().runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Only visible rows have views. The loop finds the row whose adapter item is this exact
        // object and turns its list position into a child index by subtracting the first visible
        // position. If the row is scrolled out of view, nothing is redrawn, but the status stays
        // stored on the item.
        int start = listView.getFirstVisiblePosition();
        for(int i = start, j = listView.getLastVisiblePosition(); i <= j; i++)
        {
          if(upload != listView.getItemAtPosition(i))
          {
            continue;
          }

          View row = listView.getChildAt(i - start);

          ProgressBar progressBar =
              (ProgressBar) row.findViewById(R.id.queuedUploadProgressBar);
          TextView status =
              (TextView) row.findViewById(R.id.queuedUploadStatus);

          if(upload.status ==
              SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_WAITING.ordinal())
          {
            progressBar.setIndeterminate(true);
            status.setText(SpauldingLanguageUtils.
                GetString(SpauldingLanguageUtils.ESpauldingStringNames.
                    QUEUED_UPLOAD_SCREEN_WAITING_MESSAGE.ordinal()));
          }
          else if(upload.status ==
              SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_UPLOADING.ordinal())
          {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(upload.uploadPercent);

            status.setText(SpauldingLanguageUtils.
                GetString(SpauldingLanguageUtils.ESpauldingStringNames.
                    QUEUED_UPLOAD_SCREEN_UPLOADING_MESSAGE.ordinal()));
          }
          else if(upload.status ==
              SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_WAITING_FOR_REPORT.ordinal())
          {
            status.setText(SpauldingLanguageUtils.
                GetString(SpauldingLanguageUtils.ESpauldingStringNames.
                    UPLOAD_SCREEN_AWAITING_REPORT.ordinal()));
            progressBar.setIndeterminate(true);
          }
          else if(upload.status ==
              SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_ERROR.ordinal())
          {
            status.setText(SpauldingLanguageUtils.
                GetString(SpauldingLanguageUtils.ESpauldingStringNames.
                    QUEUED_UPLOAD_SCREEN_UPLOAD_ERROR_MESSAGE.ordinal()));
            progressBar.setVisibility(View.GONE);
          }
          else if(upload.status ==
              SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_ERROR_ECG.ordinal())
          {
            status.setText(SpauldingLanguageUtils.
                GetString(SpauldingLanguageUtils.ESpauldingStringNames.
                    QUEUED_UPLOAD_SCREEN_ECG_ERROR_MESSAGE.ordinal()));
            progressBar.setVisibility(View.GONE);
          }
          else if(upload.status ==
              SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_COMPLETE.ordinal())
          {
            status.setText(SpauldingLanguageUtils.
                GetString(SpauldingLanguageUtils.ESpauldingStringNames.
                    QUEUED_UPLOAD_SCREEN_UPLOAD_COMPLETE.ordinal()));
            progressBar.setVisibility(View.GONE);
          }

          break;
        }

        // Here status is the method parameter, not the TextView, which is scoped to the loop body.
        // Error, ECG error and complete advance the queue from this UI-thread runnable, even when
        // no row was visible.
        if(status == SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_ERROR ||
            status == SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_ERROR_ECG ||
            status == SpauldingQueuedUpload.EQueuedUploadStatus.QUEUE_COMPLETE)
        {
          finishUploadAndMoveOnToNext();
        }
      }
    });
  }
}
