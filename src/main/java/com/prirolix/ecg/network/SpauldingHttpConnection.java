package com.prirolix.ecg.network;

import android.os.AsyncTask;

import com.prirolix.ecg.interfaces.SpauldingHttpListener;
import com.prirolix.ecg.jniwrappers.SpauldingAndroidFileRepository;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingServerUtils;
import com.prirolix.ecg.jniwrappers.SpauldingSiteListEntry;
import com.prirolix.ecg.utils.SpauldingUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Runs one HTTP request at a time in an AsyncTask and reports the result to the listener given in
 * the constructor. Each new request replaces currentTask, so cancel() only reaches the most recent
 * one.
 */
public class SpauldingHttpConnection
{
  public enum ECurrentOperation
  {
    /** Currently downloading the site list */
    CONNECTION_DOWNLOAD_SITE_LIST,
    /** Currently getting site database JSON */
    CONNECTION_DOWNLOAD_JSON,
    /** Currently uploading log */
    CONNECTION_UPLOAD_LOG,
    /** Currently uploading ECG */
    CONNECTION_UPLOAD_ECG
  };

  private SpauldingHttpListener listener;

  private ECurrentOperation currentOperation;

  private AsyncTask currentTask = null;

  private static final int WRITE_BUFFER_SIZE = 256;

  private static final int MAX_RETRIES = 5;

  private static final String URL_CHARSET = "UTF-8";


  /**
   * A simple class to perform a download of arbitrary information from a
   * SpauldingServer.
   * 
   * Optionally, this http POST request can also include header information if
   * passed along when calling this function.
   */
  private class SpauldingDownloadHelper extends AsyncTask<String, Void, byte[]>
  {
    private int tries = 0;


    @Override
    protected byte[] doInBackground(String... urls)
    {
      return performDownload(urls);
    }


    private byte[] performDownload(String... urls)
    {
      tries++;

      BufferedInputStream inputStream = null;
      HttpURLConnection conn = null;
      ByteArrayOutputStream baos;
      try {
        URL url = new URL(urls[0]);
        conn = (HttpURLConnection) url.openConnection();
        // Both timeouts are five minutes, given in milliseconds (5 * 60 * 1000 = 300000).
        conn.setReadTimeout(5 * 60 * 1000);
        conn.setConnectTimeout(5 * 60 * 1000);
        conn.setRequestMethod("POST");
        // The parameters are the URL, the POST body (which may be null), and then header name and
        // value pairs. An odd count skips every header.
        if (urls.length > 2 && (urls.length % 2 == 0)) {
          // Now, add values to the given headers.
          for (int i = 2; i < urls.length; i += 2) {
            // urls[i] is the name of the header key
            // urls[i+1] is the value of the header
            conn.setRequestProperty(urls[i], urls[i + 1]);
          }
        }

        // If we have post data, write that to the connection
        if (urls[1] != null) {
          conn.setDoOutput(true);
          byte[] data = urls[1].getBytes();
          // The Content-Length is the encoded byte length of the body, which can differ from its
          // character count.
          conn.setFixedLengthStreamingMode(data.length);
          OutputStream out = new BufferedOutputStream(conn.getOutputStream());
          out.write(data);
          out.close();
        }

        conn.connect();
        conn.getResponseCode();

        baos = new ByteArrayOutputStream();
        // If the server returns an error status, getInputStream throws, and the request falls into
        // the retry path.
        SpauldingUtils.copyBetweenStreams(conn.getInputStream(), baos);
        return baos.toByteArray();

      }
      catch (IOException e) {
        if (conn != null) {
          conn.disconnect();
        }

        if (tries == MAX_RETRIES) {
          SpauldingLogger.logException(this, e);
          return null;
        }
        else {
          SpauldingLogger.logWarning(this,
              "Download failed after " + tries + " tries. Reattempting...");
          // Each retry is a recursive call on the same instance, so there are at most MAX_RETRIES
          // attempts in all. After the last one, null is handed to the listener.
          return performDownload(urls);
        }

      }
      finally {
        try {
          if (inputStream != null) {
            inputStream.close();
          }

        }
        catch (IOException e) {
          SpauldingLogger.logException(this, e);
          return null;
        }
      }
    }


    @Override
    protected void onPostExecute(byte[] result)
    {
      // onPostExecute runs on the UI thread. It is skipped when the task has been cancelled.
      listener.onComplete(result);
    }
  }

  /**
   * A helper class to upload a byte array to the currently defined Spaulding
   * Server as a multipart form upload.
   */
  private class SpauldingUploadHelper extends AsyncTask<String, Void, byte[]>
  {
    private int tries = 0;
    private String fileName;
    private byte[] data;


    public SpauldingUploadHelper(String fileName, byte[] data)
    {
      this.fileName = fileName;
      this.data = data;
    }


    @Override
    protected byte[] doInBackground(String... urls)
    {
      return performUpload(urls);
    }


    @SuppressWarnings("resource")
    private byte[] performUpload(String... urls)
    {
      tries++;
      BufferedInputStream inputStream = null;
      HttpURLConnection conn = null;
      try {
        SpauldingLogger.logDebug(this, "UploadURL = " + urls[0]);

        URL url = new URL(urls[0]);
        conn = (HttpURLConnection) url.openConnection();
        String myboundary = "---------------------------jacksMagicBeanstalk";

        // open connection:
        conn.setReadTimeout(5 * 60 * 1000);
        conn.setConnectTimeout(5 * 60 * 1000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type",
            "multipart/form-data; boundary=" + myboundary);


        // setup beginning of multipart:
        StringBuffer beforeData = new StringBuffer();
        // The body opens with CRLF before the first boundary. fileName is used as both the form
        // field name and the file name, and the closing boundary ends with "--".
        beforeData.append("\r\n--").append(myboundary).append("\r\n");
        beforeData.append("Content-Disposition: form-data; name=\"")
            .append(fileName).append("\"; ");
        beforeData.append("filename=\"").append(fileName).append("\"\r\n");
        beforeData.append("Content-Type: application/octet-stream\r\n\r\n");

        // setup end of multipart:
        StringBuffer afterData = new StringBuffer();
        afterData.append("\r\n--").append(myboundary).append("--\r\n");

        // create temporary stream
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(beforeData.toString().getBytes());
        bos.write(this.data);
        bos.write(afterData.toString().getBytes());
        bos.flush();

        // pipe the whole request body so it can be written in chunks with
        // progress reporting
        PipedInputStream pipeIn = new PipedInputStream(bos.size());
        PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
        bos.writeTo(pipeOut);

        // The declared length must equal exactly the bytes copied from the pipe, which are the
        // bytes of bos.
        conn.setFixedLengthStreamingMode(bos.size());
        conn.setDoOutput(true);

        OutputStream out = conn.getOutputStream();

        // write the file:
        byte[] buffer = new byte[WRITE_BUFFER_SIZE];
        int read;
        int totalRead = 0;
        int progress = 0;
        // pipeOut is still open during this loop, so read never returns -1. The break at 100
        // percent is what ends the loop once every byte is sent. For example, a 512 byte body read
        // in 256 byte chunks reports 50 and then 100.
        while ((read = pipeIn.read(buffer)) != -1) {
          out.write(buffer, 0, read);
          totalRead += read;
          progress = (int) (((float) totalRead / (float) bos.size()) * 100);
          // onProgress is called on the background thread, not the UI thread.
          listener.onProgress(progress);
          if (progress == 100)
            break;
        }

        bos.close();
        pipeIn.close();
        pipeOut.close();

        conn.getResponseCode();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        SpauldingUtils.copyBetweenStreams(conn.getInputStream(), baos);
        return baos.toByteArray();
      }
      catch (IOException e) {
        if (conn != null) {
          conn.disconnect();
        }

        if (tries == MAX_RETRIES) {
          SpauldingLogger.logException(this, e);
          return null;
        }
        else {
          SpauldingLogger.logWarning(this,
              "Upload failed after " + tries + " tries. Reattempting...");
          // Each retry is a recursive call on the same instance, so the tries count carries across
          // attempts. After MAX_RETRIES failures, null is handed to the listener.
          return performUpload(urls);
        }

      }
      finally {
        try {
          if (inputStream != null) {
            inputStream.close();
          }

        }
        catch (IOException e) {
          SpauldingLogger.logException(this, e);
          return null;
        }
      }
    }


    @Override
    protected void onPostExecute(byte[] result)
    {
      listener.onComplete(result);
    }
  }


  public SpauldingHttpConnection(SpauldingHttpListener aListener)
  {
    listener = aListener;
  }


  /**
   * Returns the operation that this connection is currently performing.
   */
  public ECurrentOperation getCurrentOperation()
  {
    return currentOperation;
  }


  /**
   * Downloads the site list for the given credentials and platform.
   */
  public void getSpauldingSiteList(String username, String password,
      String platform)
  {
    // The operation is recorded before the request starts, so onComplete can tell which request
    // finished. The credentials travel URL-encoded in the POST body, not in the URL.
    currentOperation = ECurrentOperation.CONNECTION_DOWNLOAD_SITE_LIST;

    String data = "username="
        + SpauldingServerUtils.URLEncode(username) + "&password="
        + SpauldingServerUtils.URLEncode(password) + "&platform="
        + SpauldingServerUtils.URLEncode(platform);

    String urlString = SpauldingServerUtils.GetSiteListURL();

    // Since we don't need header info for this operation, we can just pass null
    // as the
    // header map
    doDownloadWithURL(urlString, data);
  }


  public void doDownloadWithURL(String url, Map<String, String> headerMap,
      String postDataIfRequired)
  {
    SpauldingLogger.logDebug(this, "URL = " + url);

    int args = 2;
    if (headerMap != null)
      args += (headerMap.size() * 2);

    // Slots 0 and 1 always hold the URL and the POST data. A null map gives a two-element array
    // with no headers.
    String[] headerArray = new String[args];
    headerArray[0] = url;
    headerArray[1] = postDataIfRequired;

    if (headerMap != null) {
      int index = 2;
      for (String key : headerMap.keySet()) {
        headerArray[index] = key;
        headerArray[index + 1] = headerMap.get(key);
        index += 2;
      }
    }

    currentTask = new SpauldingDownloadHelper();
    currentTask.execute(headerArray);
  }


  /**
   * Returns a Map with the correct header to include for JSON requests to the
   * server.
   */
  public Map<String, String> getJSONHeader()
  {
    HashMap<String, String> ret = new HashMap<String, String>(1);
    ret.put("Accept", "application/json");
    return ret;
  }


  /**
   * Returns the URL-encoded POST data that is passed along with each ECG
   * assignment request.
   */
  public String getAuthorizationPost()
  {
    String username = SpauldingAndroidFileRepository.GetUsername();
    String password = SpauldingAndroidFileRepository.GetPassword();
    String platform = SpauldingAndroidFileRepository.GetPlatformName();

    return "username="
        + SpauldingServerUtils.URLEncode(username) + "&password="
        + SpauldingServerUtils.URLEncode(password) + "&platform="
        + SpauldingServerUtils.URLEncode(platform);
  }


  /**
   * Returns the header information that should be passed along with a PNG
   * request
   */
  public Map<String, String> getPNGHeader()
  {
    HashMap<String, String> ret = new HashMap<String, String>(1);
    ret.put("Accept", "image/png");
    return ret;
  }


  /**
   * Downloads the given URL using a POST command with the given data. The
   * download runs in the background and the listener passed in through the
   * constructor is notified of completion.
   * 
   * @param url
   *          - the URL of the file to download
   * @param postDataIfRequired
   *          - the POST data for the server. May be null.
   */
  public void doDownloadWithURL(String url, String postDataIfRequired)
  {
    doDownloadWithURL(url, null, postDataIfRequired);
  }


  /**
   * Downloads a file from a given url. The call will immediately return and
   * will notify the listener passed in through the constructor of completion.
   * 
   * @param url
   *          - the URL of the file to download
   */
  public void doDownloadWithURL(String url)
  {
    doDownloadWithURL(url, null, null);
  }


  /**
   * Downloads the given URL with the given headers and no POST data.
   * 
   * @param url
   * @param headerMap
   */
  public void doDownloadWithURL(String url, Map<String, String> headerMap)
  {
    doDownloadWithURL(url, headerMap, null);
  }


  /**
   * Request the database json of the given site list entry.
   * 
   * @param siteListEntry
   */
  public void getDBJSON(SpauldingSiteListEntry siteListEntry)
  {
    currentOperation = ECurrentOperation.CONNECTION_DOWNLOAD_JSON;
    doDownloadWithURL(siteListEntry.databaseURL, getJSONHeader());
  }


  /**
   * Uploads the given log data to the given upload URL.
   * 
   * @param dataToUpload
   * @param uploadURL
   */
  public void uploadLogPackage(byte[] dataToUpload, String uploadURL)
  {
    currentOperation = ECurrentOperation.CONNECTION_UPLOAD_LOG;
    currentTask = new SpauldingUploadHelper("iqsitelogs.zip", dataToUpload);
    ((SpauldingUploadHelper) currentTask).execute(uploadURL);
  }


  /**
   * Upload an ECG data package (byte array) to the given upload URL. The time
   * of upload and the checksum are sent along as query parameters.
   * 
   * @param dataToUpload
   * @param checksum
   * @param uploadURL
   */
  public void uploadECGPackage(byte[] dataToUpload, long checksum,
      String uploadURL)
  {
    currentOperation = ECurrentOperation.CONNECTION_UPLOAD_ECG;
    StringBuffer url = new StringBuffer(uploadURL);
    // Locale.US keeps the 14 digits from year to second in ASCII. The time comes from the device's
    // default time zone, and the checksum is appended as a signed decimal.
    SimpleDateFormat uploadFormat = new SimpleDateFormat("yyyyMMddHHmmss",
        Locale.US);
    url.append("?").append("uploadtime").append("=").append(uploadFormat.format(new Date())).append("&").append("chk").append("=")
        .append(checksum).append("&async=true");

    currentTask = new SpauldingUploadHelper("iqacq.zip", dataToUpload);
    ((SpauldingUploadHelper) currentTask).execute(url.toString());
  }


  /**
   * Assigns an ECG system to a patient given the assignment URL provided in the
   * JSON response.
   * 
   * @param assignmentURL
   */
  public void assignReaderToECG(String assignmentURL)
  {
    // This does not set currentOperation, so the listener still sees whichever operation ran last.
    doDownloadWithURL(assignmentURL, getAuthorizationPost());
  }


  /**
   * Cancel the current AsyncTask if it exists.
   */
  public void cancel()
  {
    if (currentTask != null) {
      // cancel(true) may interrupt the running request. A cancelled task never reaches onComplete.
      currentTask.cancel(true);
    }
  }
}
