/*
 * Sends a POST request on the calling thread. The body is a URL-encoded form, or a multipart body
 * that streams the file in chunks when a non-empty file is given. upload checks its input, reports
 * STATE_START, opens the connection with cookie and user-agent headers, writes the body, and
 * passes the connection to handleResponse. handleResponse reports success with the body text, or
 * failure with the HTTP status. cancel sets a flag that stops the file loop and skips the
 * response; no callback reports a cancelled upload.
 */
package com.rentalia.yingyuword.utils;

import android.text.TextUtils;
import android.util.Log;

import com.rentalia.yingyuword.user.UserManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpPostUtil
{
  /**
   * Serves as the HTTP header name and also as a reserved formPairs key that carries the MIME type
   * of the file part.
   */
  public static final String contentTypeHeader =

      "Content-Type";

  /**
   * Reserved formPairs key that names the form field of the file part; writeTextFields skips both
   * reserved keys.
   */
  public static final String keyContentNameHeader=

      "Key-Content-Name";

  private static final String LOG_TAG = "HttpPostUtil";

  private static final int BUFFER_SIZE = 4096;

  /**
   * Timeouts are in milliseconds: 60 s to connect and 180 s for each read.
   */
  private static final int CONNECT_TIMEOUT = 60000;

  private static final int READ_TIMEOUT = 180000;

  /**
   * The boundary must not appear inside any part's content; it is written both in the Content-Type
   * header and before each part.
   */
  private static final String BOUNDARY = "---------------------------123821742118716";

  private static final String BOUNDARY_PREFIX = "--";

  private static final String CRLF = "\r\n";

  /**
   * The closing delimiter is the boundary followed by a trailing "--" and a CRLF, which ends the
   * multipart body.
   */
  private static final String MULTIPART_END = BOUNDARY_PREFIX +
      BOUNDARY + BOUNDARY_PREFIX + CRLF;

  private static final String CHARSET = "UTF-8";

  private static final String TEXT_PLAIN_TYPE = "text/plain";
  private static final String FORM_URLENCODED_TYPE = "application/x-www-form-urlencoded";
  private static final String MULTIPART_TYPE = "multipart/form-data";

  private boolean cancelled;
  private String cookie;

  private UploadCallback callback;

  public void setCallback(UploadCallback callback) {
    this.callback = callback;
  }

  public interface UploadCallback {
    int STATE_START = 100;
    int STATE_PROGRESS = 101;
    int STATE_SUCCESS = 102;
    int STATE_FAILURE = 103;
    /**
     * Sent as the code argument when upload throws, so a failure caused by an exception reports
     * 2000 instead of an HTTP status.
     */
    int RETRY_DELAY_MS = 2000;

    /**
     * 上传进度回调
     *
     * @param state 当前上传状态，等于以下之一：
     * {@link #STATE_START}, {@link #STATE_PROGRESS},
     * {@link #STATE_SUCCESS}, {@link #STATE_FAILURE}
     * @param progress 当前进度
     * @param totalSize 总大小
     * @param code 错误值（http error code）
     * @param result 上传成功时返回的内容（服务器返回的response内容）
     */
    void onProgress(int state, long progress, long totalSize, int code, String result);
  }

  /**
   * 上传文件
   *
   * @param url 待上传服务器地址
   * @param formPairs 传递键值对
   * @param filePath 待上传文件的本地路径（如果没有文件上传字段，传null或者空字符串）
   */
  public void upload(String url, Map<String,String> formPairs, String filePath) {
    // totalSize is assigned inside the condition. A missing or zero-length file leaves hasFile
    // false, so the request falls back to the form-encoded path without the file.
    long totalSize = 0;
    boolean hasFile = false;
    if (!TextUtils.isEmpty(filePath)) {
      File file = new File(filePath);
      if (file.exists() && (totalSize = file.length()) > 0) {
        hasFile = true;
      }
    }

    // the map should not be empty.
    if (formPairs.isEmpty() && !hasFile) {
      // The return after the assertion means that, where the assertion does not throw, the call
      // ends quietly with no callback.
      DebugUtils.assertUnreachableWithMessage("HttpPostUtil map is empty and no file upload error!");
      return;
    }

    // A file upload needs both reserved keys, because writeFilePart reads them for the part's
    // field name and Content-Type.
    if (hasFile && (!formPairs.containsKey(contentTypeHeader) ||
        !formPairs.containsKey(keyContentNameHeader))) {
      DebugUtils.assertUnreachableWithMessage("HttpPostUtil map missing Content-Type or Content-Name key-value!");
      return;
    }

    // Clears a cancel left over from an earlier upload, so one instance can be reused.
    cancelled = false;
    if (callback != null) {
      callback.onProgress(UploadCallback.STATE_START, 0, totalSize, 0, null);
    }

    HttpURLConnection httpConnection = null;
    try {

      URL urlObj = new URL(url);
      httpConnection = (HttpURLConnection) urlObj.openConnection();
      httpConnection.setConnectTimeout(CONNECT_TIMEOUT);
      httpConnection.setReadTimeout(READ_TIMEOUT);
      httpConnection.setUseCaches(false);
      httpConnection.setDoInput(true);
      httpConnection.setDoOutput(true);

      setCommonHeaders(httpConnection);

      if (!hasFile) {
        httpConnection.setRequestProperty(contentTypeHeader,
            FORM_URLENCODED_TYPE);

      } else {
        httpConnection.setRequestProperty(contentTypeHeader,
            MULTIPART_TYPE + ";boundary=" + BOUNDARY);
        // Chunked streaming sends the body in 4096-byte chunks without a Content-Length, so the
        // file is not buffered whole in memory first.
        httpConnection.setChunkedStreamingMode(BUFFER_SIZE);
      }

      httpConnection.connect();

      DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());

      if (!hasFile) {
        writeFormFields(dos, formPairs);
      } else {
        writeTextFields(dos, formPairs);
        writeFilePart(dos, formPairs, new File(filePath));
        // On cancel this returns before the closing boundary is written; finally still disconnects
        // the connection.
        if (cancelled) {
          return;
        }
        dos.write(CRLF.getBytes());
        dos.write(MULTIPART_END.getBytes());
      }

      dos.flush();
      //关闭流
      dos.close();

      if (cancelled) {
        return;
      }

      handleResponse(httpConnection);

    } catch (Exception e) {
      e.printStackTrace();
      // Any exception, such as a malformed URL or an I/O failure, is reported as STATE_FAILURE
      // with RETRY_DELAY_MS in the code slot.
      if (callback != null) {
          callback.onProgress(UploadCallback.STATE_FAILURE, 0, 0,
              UploadCallback.RETRY_DELAY_MS, null);
      }
    } finally {
      if (httpConnection != null) {
        httpConnection.disconnect();
      }
    }
  }

  private void setCommonHeaders(HttpURLConnection httpUrlConnection) {
    // The cookie is read fresh for each upload, so a change of user between calls is picked up;
    // the value is also kept in the cookie field.
    cookie = UserManager.getInstance(AppGlobals.application).getCurrentCookie();
    httpUrlConnection.setRequestProperty("Cookie",
            cookie);
    httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
    httpUrlConnection.setRequestProperty("User-Agent", AppGlobals.userAgent);
  }

  private void writeFormFields(OutputStream os, Map<String,String> formPairs)
      throws IOException {
    StringBuilder strBuilder = new StringBuilder();
    for (Map.Entry<String,String> pair : formPairs.entrySet()) {
      strBuilder.append(URLEncoder.encode(pair.getKey(), CHARSET));
      strBuilder.append('=');
      strBuilder.append(URLEncoder.encode(pair.getValue(), CHARSET));
      // Every pair, including the last, ends with '&'; for example {a=1, b=x y} is written as
      // a=1&b=x+y&, in the map's iteration order.
      strBuilder.append('&');
    }
    // The encoded text is pure ASCII, so the default-charset getBytes gives the same bytes as
    // UTF-8.
    os.write(strBuilder.toString().getBytes());
  }

  private void writeTextFields(OutputStream os, Map<String,String> formPairs)
      throws IOException{
    StringBuilder contentBody = new StringBuilder();
    for (Map.Entry<String,String> entry : formPairs.entrySet()) {

      if (contentTypeHeader.equals(entry.getKey()) ||
          keyContentNameHeader.equals(entry.getKey())) {
        // ignore these keys.
        continue;
      }

      // Each text part is written as a delimiter line, a Content-Disposition header, a blank line,
      // the value and a CRLF, with no per-part Content-Type.
      contentBody.append(BOUNDARY_PREFIX);
      contentBody.append(BOUNDARY);
      contentBody.append(CRLF);

      contentBody.append("Content-Disposition: form-data; name=\"" +
          entry.getKey() +
          "\"");
      contentBody.append(CRLF);

      contentBody.append(CRLF);

      contentBody.append(entry.getValue());
      contentBody.append(CRLF);
    }
    os.write(contentBody.toString().getBytes());
  }

  private void writeFilePart(OutputStream os, Map<String,String> formPairs,
                             File uploadFile)
      throws IOException {
    String contentDisposition = "Content-Disposition: form-data; name=\"" +
        formPairs.get(keyContentNameHeader) +
        "\"; filename=\"" +
        uploadFile.getName() +
        "\"";
    String contentType = "Content-Type: " +
        formPairs.get(contentTypeHeader);

    // The part headers end with an empty line (CRLF CRLF) before the raw file bytes start.
    os.write((BOUNDARY_PREFIX + BOUNDARY + CRLF +
              contentDisposition + CRLF +
              contentType + CRLF + CRLF).getBytes());

    // write the content now.
    FileInputStream fis = new FileInputStream(uploadFile);
    BufferedInputStream bis = new BufferedInputStream(fis);

    long size = uploadFile.length();

    int bytes;
    // Counts the bytes sent so far and is reported as progress against size, the file's length.
    int totalSize = 0;
    byte[] buf = new byte[BUFFER_SIZE];

    while (true) {
      // 读取文件数据
      bytes = bis.read(buf, 0, BUFFER_SIZE);
      if (bytes != -1) {
        // 已写入的数据量
        totalSize += bytes;

        // 写入流中
        os.write(buf, 0, bytes);

        // The flag is checked after each chunk is written, so a cancel lets at most that chunk
        // through and reports no progress for it.
        if (cancelled) {
          break;
        }

        if (callback != null) {
          callback.onProgress(UploadCallback.STATE_PROGRESS,
              totalSize, size, 0, null);
        }
      } else {
        break;
      }
    }

    //关闭文件流对象
    bis.close();
    fis.close();
  }

  private void handleResponse(HttpURLConnection httpUrlConnection) throws IOException {
    int statusCode = httpUrlConnection.getResponseCode();
    // Only 200 counts as success. Any other status, including other 2xx codes, is reported as
    // STATE_FAILURE with that status as the code.
    if (statusCode == HttpURLConnection.HTTP_OK) {
      InputStream inputStream = httpUrlConnection.getInputStream();
      byte[] bytes = readStream(inputStream);
      inputStream.close();

      String stringResult = new String(bytes, CHARSET);
      if (DebugUtils.isDebuggable()) {
        Log.i(LOG_TAG, "handleResponse: result:" + stringResult);
      }
      if (callback != null) {
        // progress and totalSize are both set to 100 to signal completion; the response text is
        // passed as result.
        callback.onProgress(UploadCallback.STATE_SUCCESS, 100, 100,
            statusCode, stringResult);
      }

    } else {
      //  connection error
      if (callback != null) {
        callback.onProgress(UploadCallback.STATE_FAILURE, 0, 0,
            statusCode, null);
      }
    }
  }

  /**
   * Reads to the end of the stream in 1 KB steps and returns all the bytes read; an empty body
   * gives an empty array.
   */
  private static byte[] readStream(InputStream inStream) throws IOException {
    byte[] buffer = new byte[1024];
    int len;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while((len = inStream.read(buffer)) != -1){
      bos.write(buffer, 0, len);
    }
    return bos.toByteArray();
  }

  /**
   * Only sets the flag. A running upload notices it between file chunks or before it reads the
   * response.
   */
  public void cancel() {
    cancelled = true;
  }
}
