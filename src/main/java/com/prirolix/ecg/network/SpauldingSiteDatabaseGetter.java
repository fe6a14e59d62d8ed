package com.prirolix.ecg.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.prirolix.ecg.R;
import com.prirolix.ecg.interfaces.SpauldingHttpListener;
import com.prirolix.ecg.jniwrappers.SpauldingDatabaseLoader;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.jniwrappers.SpauldingSiteListEntry;
import com.prirolix.ecg.screens.SpauldingBaseScreen;
import com.prirolix.ecg.utils.SpauldingUtils;

/**
 * A screen that retrieves a site database and uploads any pending logs.
 * 
 */
public abstract class SpauldingSiteDatabaseGetter extends SpauldingBaseScreen
    implements SpauldingHttpListener
{
  private SpauldingHttpConnection connection;
  private SpauldingDatabaseLoader loader = new SpauldingDatabaseLoader();


  public SpauldingSiteDatabaseGetter(Context context)
  {
    super(context);
  }


  public SpauldingSiteDatabaseGetter(Context context, AttributeSet attrs,
      int defStyle)
  {
    super(context, attrs, defStyle);
  }


  public SpauldingSiteDatabaseGetter(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }


  /**
   * Starting with a site list entry, retrieve its database.
   */
  protected void getSiteDatabase(SpauldingSiteListEntry entry)
  {
    connection = new SpauldingHttpConnection(this);
    connection.getDBJSON(entry);
  }


  /**
   * Called if there is no Internet access, this function will load an offline
   * database if and only if an older one exists.
   */
  protected void getOfflineSiteDatabase()
  {
    if (!loader.LoadOfflineDatabase(this)) {
      // If the offline database fails to load in the loader, we presume that
      // either no offline database exists
      // or it is just too old. So, we'll simply display a dialog indicating
      // this.
      onNoInternet();
    }
  }


  /**
   * This runs on the UI thread, from the task's onPostExecute. Any operation other than the JSON
   * download is treated as a finished upload, including a null response after the retries ran out.
   */
  @Override
  public void onComplete(byte[] response)
  {
    if (connection.getCurrentOperation() == SpauldingHttpConnection.ECurrentOperation.CONNECTION_DOWNLOAD_JSON) {
      // Now we are done getting the database, so we can load it.
      if (!loader.LoadDatabase(SpauldingUtils.stringFromByteArray(response), this)) {
        onNoInternet();
      }
    }

    else {

      // it's one of the upload operations, in this case, either uploading
      // a log or an actual ECG. In either case, we notify the delegate
      // that we have finished uploading successfully by calling onLogUploaded
      onLogUploaded();
    }
  }


  /**
   * This event is called with the status of a database load. On success, any
   * pending logs are uploaded; otherwise an error is shown or the offline
   * database is tried.
   */
  protected void onDatabaseLoaded(int loadStatus)
  {
    // First, check status response:
    if (loadStatus == SpauldingDatabaseLoader.ESpauldingDatabaseLoadStatus.SP_DB_LD_OK.ordinal()) {
      // Now, we should upload any existing diagnostic data, if we have data

      String uploadURL = SpauldingSingleton.GetLogUploadURL();
      // An empty upload URL means there is nothing to send, so the delegate is told at once, as if
      // the upload had finished.
      if (uploadURL.length() > 0) {
        SpauldingLogger
            .logDebug(this, "Have valid uploadURL. Uploading logs...");
        byte[] logData = SpauldingSingleton.GetLogData();
        // This reuses the connection created in getSiteDatabase, so that call must have happened
        // first. The upload's completion comes back through onComplete and ends in onLogUploaded.
        connection.uploadLogPackage(logData, uploadURL);
      }
      else {
        onLogUploaded();
      }

    }
    else if (loadStatus == SpauldingDatabaseLoader.ESpauldingDatabaseLoadStatus.SP_DB_LD_NO_ACTIVE_SITES.ordinal()) {
      // Each error dialog is posted to the parent activity's UI thread. Every status that is not
      // OK, no active sites, version mismatch or invalid JSON is reported as bad credentials.
      getParentActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          showLoginErrorDialogWithMessage(SpauldingLanguageUtils
              .GetString(SpauldingLanguageUtils.ESpauldingStringNames.LOGIN_SCREEN_NO_ACTIVE_SITES
                  .ordinal()));
        }
      });
    }
    else if (loadStatus == SpauldingDatabaseLoader.ESpauldingDatabaseLoadStatus.SP_DB_LD_VERSION_INCOMPAT.ordinal()) {
      getParentActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          showLoginErrorDialogWithMessage(SpauldingLanguageUtils
              .GetString(SpauldingLanguageUtils.ESpauldingStringNames.LOGIN_SCREEN_INCOMPAT_VERSION
                  .ordinal()));
        }
      });
    }
    else if (loadStatus == SpauldingDatabaseLoader.ESpauldingDatabaseLoadStatus.SP_DB_LD_INVALID_JSON.ordinal()) {
      // Since the database returned by the server was invalid, we have to see
      // if we can just get an offline database
      getOfflineSiteDatabase();
    }
    else {
      getParentActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          showLoginErrorDialogWithMessage(SpauldingLanguageUtils
              .GetString(SpauldingLanguageUtils.ESpauldingStringNames.LOGIN_SCREEN_BAD_CREDENTIALS
                  .ordinal()));
        }
      });
    }
  }


  /**
   * Called on the delegate when an error occurs from site database acquisition
   * (i.e. from SpauldingSiteDatabaseGetter).
   */
  protected abstract void onDatabaseError();


  /**
   * Processed when a log has been uploaded successfully. The delegate can do
   * what it likes in response to this call.
   */
  protected abstract void onLogUploaded();


  /**
   * Shows an alert dialog given the login error as a message.
   * 
   * @param message
   */
  protected void showLoginErrorDialogWithMessage(String message)
  {
    // The delegate's error callback runs before the dialog appears. The OK button adds no action
    // beyond closing the dialog.
    onDatabaseError();
    AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(),
        R.style.AlertDialogTheme);
    builder
        .setMessage(message)
        .setPositiveButton(SpauldingLanguageUtils
            .GetString(SpauldingLanguageUtils.ESpauldingStringNames.OKAY.ordinal()),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int id)
              {

              }
            });

    AlertDialog dialog = builder.create();
    dialog.show();
  }


  /**
   * Shows the error dialog for a missing Internet connection.
   */
  protected void onNoInternet()
  {
    showLoginErrorDialogWithMessage(SpauldingLanguageUtils
        .GetString(SpauldingLanguageUtils.ESpauldingStringNames.LOGIN_SCREEN_NO_INTERNET.ordinal()));
  }
}
