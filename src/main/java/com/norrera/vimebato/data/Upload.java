/*
 * Builds a multipart/form-data body by hand: a header part naming the file as uploaded_file, the
 * raw file bytes streamed in 64 KB chunks, and a closing boundary. It is posted with a fixed
 * length computed up front. The connection goes into the public static conn before the body is
 * written and is disconnected in finally on every path. A 200 answer is read whole and trimmed;
 * anything else gives "false".
 */
package com.norrera.vimebato.data;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a video file to the backend's upload.php as multipart/form-data. The connection is kept in the static
 * conn, so that GalleryActivity can cancel a sending by disconnecting it.
 */
public class Upload {
    private static final String TAG = "Upload";
    private static final String UPLOAD_URL = "http://upload-host.example/app/upload.php";
    private static final String LINE_END = "\r\n";

    /**
     * Holds the most recent connection and is not cleared after disconnect.
     */
    public static HttpURLConnection conn;

    /**
     * Answers the stored video's URL, or "false" when the upload failed.
     */
    public String uploadVideo(String path) {
        File file = new File(path);
        // The boundary is made from the current time; the tail repeats it with a trailing "--" to
        // close the body.
        String boundary = "----ViMeBato" + System.currentTimeMillis();
        byte[] head = ("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes();
        // The leading CRLF ends the file part and is counted in tail's length.
        byte[] tail = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes();

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // A fixed length lets the video stream without being buffered whole, but the bytes
            // written must equal head + file + tail exactly. For example, a 200-byte head, a
            // 1,000,000-byte file and a 48-byte tail give 1,000,248. If the file changes size
            // while being sent, the count no longer matches and writing throws.
            conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);

            OutputStream out = conn.getOutputStream();
            out.write(head);
            copy(in, out);
            out.write(tail);
            out.close();

            // Reading the code completes the request. Any IOException here or earlier, including
            // one from disconnecting conn on another thread, reaches the catch and ends in
            // "false".
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "uploadVideo: " + path + " -> " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream response = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(response, body);
                response.close();
                // The body is decoded as UTF-8 and stripped of surrounding whitespace before being
                // returned as the URL.
                return body.toString("UTF-8").trim();
            }
        } catch (IOException e) {
            Log.d(TAG, "uploadVideo: " + e.getLocalizedMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "uploadVideo: " + e.getLocalizedMessage());
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "false";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns -1; used both to send the file and to read the response.
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
