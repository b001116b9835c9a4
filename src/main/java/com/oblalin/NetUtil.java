/*
 * Provides blocking HTTP helpers over HttpURLConnection, along with a network check. requestData
 * posts a URL-encoded form, or makes a plain GET when params is null. It returns the UTF-8 body,
 * or "" on any exception or non-2xx status. uploadImage streams a hand-built multipart body with
 * three text fields and a JPEG, and throws IOException on failure. Both request methods open
 * connections through open, which sets 10-second connect and read timeouts, and both disconnect in
 * finally.
 */
package com.oblalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 同步网络请求，需在子线程中调用
 */
public class NetUtil {
    /**
     * Each multipart part starts with "--" plus this value, and the body ends with "--" plus this
     * value plus "--".
     */
    private static final String BOUNDARY = "----OblalinFormBoundary";
    private Context context;

    public NetUtil(Context context) {
        // Only the application context is kept, so the instance does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 以UTF-8表单POST参数（params为null时GET），返回响应内容，失败返回""
     */
    public String requestData(String url, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            if (params != null) {
                // Enabling output makes HttpURLConnection switch from GET to POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                // URLEncodedUtils joins the pairs as UTF-8 percent-encoded name=value items
                // separated by &; for example, page 1 and rows 10 become page=1&rows=10.
                out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
                out.close();
            }
            // Asking read for the response code is what sends a GET and waits for the answer.
            return read(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // The connection is null when open itself threw; otherwise it is released on every
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 以JPEG上传图片，服务器保存为 image/folderType/subFolder/fileName
     */
    public void uploadImage(String fileName, String folderType, String subFolder, Bitmap bitmap) throws IOException {
        HttpURLConnection connection = open(Constants.URL_IMAGE_UPLOAD);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();
            // The body is ordered as filePath = folderType, sourcePath = subFolder, fileName, then
            // the file part header that names fileName as the upload's file name.
            out.write((field("filePath", folderType) + field("sourcePath", subFolder) + field("fileName", fileName)
                    + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            // The bitmap is compressed to JPEG at quality 90 straight into the request stream,
            // without an intermediate byte array.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The leading CRLF ends the image bytes before the closing delimiter.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Dividing the status by 100 keeps the whole 2xx range: 201 gives 2 and passes, while
            // 404 gives 4 and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("upload failed: " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return info != null && info.isConnected();
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private String field(String name, String value) {
        // Each text part is framed the same way: for example, field("fileName", "a.jpg") yields
        // the boundary line, a Content-Disposition line naming fileName, a blank line, then a.jpg
        // and CRLF.
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    /**
     * 读取UTF-8响应内容，非2xx返回""
     */
    private String read(HttpURLConnection connection) throws IOException {
        // A non-2xx status is reported as "" without reading the error body.
        if (connection.getResponseCode() / 100 != 2) {
            return "";
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int count;
        // Raw bytes are collected in 4096-byte chunks before decoding, so a multibyte UTF-8
        // character split across two chunks still decodes whole.
        while ((count = in.read(bytes)) != -1) {
            buffer.write(bytes, 0, count);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
