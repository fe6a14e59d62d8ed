/*
 * Shows the report image carried by an upload result and lets the user share it or assign the ECG
 * to a reader. onAppear writes the result's PNG bytes into an emptied tmp folder in app storage,
 * exposes the file through FileProvider and loads its content URI into a zoomable WebView; the
 * share intent attaches the same URI. The reader button appears only for a successful result, when
 * reader selection is allowed and no reader has been chosen yet. Choosing a reader sends an
 * assignment request, and onComplete disables the button if the response reports success.
 * setResult must be called before the screen appears, because onAppear reads result.
 */
package com.prirolix.ecg.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.interfaces.SpauldingHttpListener;
import com.prirolix.ecg.jniwrappers.SpauldingAndroidFileRepository;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.jniwrappers.SpauldingUploadResult;
import com.prirolix.ecg.network.SpauldingHttpConnection;
import com.prirolix.ecg.utils.SpauldingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class SpauldingReportScreen extends SpauldingBaseScreen implements SpauldingHttpListener
{
  /**
   * Displays the report PNG by loading its content URI; onAppear applies the zoom settings.
   */
  private WebView imageView;
  private SpauldingUploadResult result;
  /**
   * Holds the reader assignment request while it is outstanding; onComplete sets it back to null.
   */
  private SpauldingHttpConnection connection;
  /**
   * Content URI of the PNG written by the last successful onAppear; shareButton_Click attaches
   * whatever value it holds.
   */
  private Uri imageUri;

  public SpauldingReportScreen(Context context)
  {
    super(context);
    connection = null;
  }

  public SpauldingReportScreen(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    connection = null;
  }

  public SpauldingReportScreen(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    connection = null;
  }

  public void setResult(SpauldingUploadResult result)
  {
    this.result = result;
  }

  protected void onCreate()
  {
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    li.inflate(R.layout.spaulding_report_screen, this);

    imageView = (WebView) findViewById(R.id.reportImageView);
  }

  public void onAppear()
  {
    // The folder is deleted and recreated on each appearance, so it holds only the current report;
    // for a report filename R the image is written to the files directory as tmp/R.png.
    String path = getContext().getFilesDir().getAbsolutePath() + "/tmp";
    String filename = path + File.separator + SpauldingSingleton.GetReportFilename() + ".png";

    try
    {
      File temp = new File(path);
      if(temp.exists())
      {
        SpauldingAndroidFileRepository.deleteRecursive(temp);
      }
      temp.mkdirs();

      File imageFile = new File(filename);
      try(FileOutputStream fos = new FileOutputStream(imageFile))
      {
        fos.write(result.GetPNG());
      }

      // The authority string and the file's location must match a FileProvider configured for the
      // app, or getUriForFile fails.
      imageUri = FileProvider.getUriForFile(getParentActivity(),
          "com.prirolix.ecg.activities.SpauldingECGActivity",
          imageFile);

      imageView.loadUrl(imageUri.toString());
    }
    catch(IOException e)
    {
      // After an IO failure the error is only logged; the zoom settings, title and buttons are
      // still set up below.
      SpauldingLogger.logException(this, e);
    }
    imageView.getSettings().setBuiltInZoomControls(true);
    imageView.getSettings().setDisplayZoomControls(false);
    imageView.getSettings().setSupportZoom(true);
    imageView.getSettings().setUseWideViewPort(true);
    imageView.getSettings().setLoadWithOverviewMode(true);

    getParentActivity().setTitle(SpauldingLanguageUtils.
        GetString(SpauldingLanguageUtils.ESpauldingStringNames.REPORT_SCREEN_TITLE.ordinal()));

    getParentActivity().getLeftActionBarButton().setImageResource(R.drawable.ic_back_button);
    getParentActivity().getLeftActionBarButton().setContentDescription(getResources().getString(R.string.back_button));
    getParentActivity().getLeftActionBarButton().setEnabled(true);
    getParentActivity().getLeftActionBarButton().setVisibility(View.VISIBLE);
    getParentActivity().getLeftActionBarButton().setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        backButton_Click();
      }
    });

    getParentActivity().getRightActionBarImageButton().setImageResource(R.drawable.ic_share_button);
    getParentActivity().getRightActionBarImageButton().setContentDescription(getResources().getString(R.string.share_button));
    getParentActivity().getRightActionBarImageButton().setEnabled(true);
    getParentActivity().getRightActionBarImageButton().setVisibility(View.VISIBLE);
    getParentActivity().getRightActionBarImageButton().setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        shareButton_Click();
      }
    });

    // The reader button is configured only when all three conditions hold; otherwise this method
    // leaves it alone, and onDisappear keeps it hidden.
    if(SpauldingSingleton.ShouldWeAllowReaderSelection() &&
        !SpauldingSingleton.HasReaderBeenSelected() &&
        result.GetStatus() == SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_SUCCESS.ordinal())
    {
      getParentActivity().getRightActionBarInnerImageButton().setImageResource(R.drawable.ic_reader_button);
      getParentActivity().getRightActionBarInnerImageButton().setContentDescription(getResources().getString(R.string.reader_button));
      getParentActivity().getRightActionBarInnerImageButton().setEnabled(true);
      SpauldingUtils.tintImageButtonState(getParentActivity(),
          getParentActivity().getRightActionBarInnerImageButton(),
          R.drawable.ic_reader_button,
          R.drawable.ic_reader_button_disabled);
      getParentActivity().getRightActionBarInnerImageButton().setVisibility(View.VISIBLE);
      getParentActivity().getRightActionBarInnerImageButton().setOnClickListener(new OnClickListener()
      {
        public void onClick(View v)
        {
          readerButton_Click();
        }
      });
    }
  }

  public void onDisappear()
  {
    getParentActivity().getLeftActionBarButton().setVisibility(View.GONE);
    getParentActivity().getLeftActionBarButton().setEnabled(false);
    getParentActivity().getLeftActionBarButton().setOnClickListener(null);

    getParentActivity().getRightActionBarImageButton().setVisibility(View.GONE);
    getParentActivity().getRightActionBarImageButton().setEnabled(false);
    getParentActivity().getRightActionBarImageButton().setOnClickListener(null);

    getParentActivity().getRightActionBarInnerImageButton().setVisibility(View.GONE);
    getParentActivity().getRightActionBarInnerImageButton().setEnabled(false);
    getParentActivity().getRightActionBarInnerImageButton().setOnClickListener(null);
  }

  /**********************************************************************************************/
  /*                                          Buttons                                           */
  /**********************************************************************************************/
  public void backButton_Click()
  {
    // Back always opens a new full disclosure viewer, flagged as coming back from the upload
    // screen.
    SpauldingFullDisclosureViewerScreen fullDisclosureViewerScreen = new SpauldingFullDisclosureViewerScreen(getContext());
    fullDisclosureViewerScreen.setBackFromUploadScreen(true);
    getParentActivity().navigateTo(fullDisclosureViewerScreen);
  }

  public void shareButton_Click()
  {
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("image/png");
    // The subject line is the report filename, the same base name used for the PNG.
    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
        SpauldingSingleton.GetReportFilename());
    getParentActivity().startActivity(emailIntent);
  }

  public void readerButton_Click()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), R.style.AlertDialogTheme);
    Map<Integer, String> readers = SpauldingSingleton.GetReaders();

    // Key 0 is skipped and key k goes to index k-1, so the keys must run from 0 to n-1 with no
    // gaps or the write falls outside the array. Example: keys 0, 1 and 2 give a two-item list
    // where key 1 is item 0 and key 2 is item 1.
    String[] readerList = new String[readers.size() - 1];
    for(Map.Entry<Integer, String> entry : readers.entrySet())
    {
      if(entry.getKey() == 0)
      {
        continue;
      }
      readerList[entry.getKey() - 1] = entry.getValue();
    }

    builder.setTitle(SpauldingLanguageUtils.
        GetString(SpauldingLanguageUtils.ESpauldingStringNames.SEND_TO_READER.ordinal()))
        .setItems(readerList, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // which + 1 turns the list position back into the reader's map key; the request is
            // sent only if the singleton then reports that a reader has been selected.
            SpauldingSingleton.SelectReader(which + 1);
            if(SpauldingSingleton.HasReaderBeenSelected())
            {
              connection = new SpauldingHttpConnection(SpauldingReportScreen.this);
              connection.assignReaderToECG(result.GetReaderAssignmentURL());
            }
          }
        })
        .setNegativeButton(SpauldingLanguageUtils.
            GetString(SpauldingLanguageUtils.ESpauldingStringNames.CANCEL.ordinal()),
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {

              }
            });

    builder.create().show();
  }

  /**********************************************************************************************/
  /*                                     Server Connection                                      */
  /**********************************************************************************************/
  public void onProgress(int percent)
  {

  }

  public void onComplete(byte[] response)
  {
    // The response bytes are decoded with the platform default charset. Only a successful
    // assignment disables and retints the reader button; in every case the connection reference is
    // then dropped.
    if(result.ParseReaderAssignmentResponse(new String(response)) ==
        SpauldingUploadResult.EUploadResultStatus.UPLOAD_RESULT_SUCCESS.ordinal())
    {
      getParentActivity().getRightActionBarInnerImageButton().setEnabled(false);
      SpauldingUtils.tintImageButtonState(getParentActivity(),
          getParentActivity().getRightActionBarInnerImageButton(),
          R.drawable.ic_reader_button,
          R.drawable.ic_reader_button_disabled);
    }

    connection = null;
  }

  /**********************************************************************************************/
  /*                                    Generic Back Button                                     */
  /**********************************************************************************************/
  public boolean onBackButtonPressed()
  {
    // Hardware back does the same navigation as the action bar back button and always returns
    // true.
    backButton_Click();

    return true;
  }

  public void dispose()
  {

  }
}
