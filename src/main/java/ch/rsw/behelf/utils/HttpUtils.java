/*
 * Sends a JSON body by POST and returns the reply as a stream or a string. Both public methods
 * open a connection with fixed timeouts through fetchUrlConnection. POST_GET_STREAM then sets the
 * headers, writes the body and picks the success or error stream, and POST_GET_STRING reads that
 * stream fully and closes it.
 */
package ch.rsw.behelf.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {
    
    /**
     * Returns the body as one string whether or not the status was 200, or null for a non-200 reply
     * without a body; the status code is not passed back.
     */
    public static String POST(String urlStr, String urlParameter) throws Exception {
        URLConnection con = fetchUrlConnection(urlStr);
        int[] statusCode = new int[1];
        return POST_GET_STRING(con, urlParameter, statusCode);
    }

    /**
     * Returns the open reply stream, or null; the caller must close it.
     */
    public static InputStream POST_STREAM(String urlStr, String urlParameter) throws Exception {
        URLConnection con = fetchUrlConnection(urlStr);
        int[] statusCode = new int[1];
        return POST_GET_STREAM(con, urlParameter, statusCode);
    }

    /**
     * readLine drops line breaks, so a multi-line body comes back joined into one line. Bytes are
     * decoded with the platform default charset.
     */
    private static String POST_GET_STRING(URLConnection con, String urlParameter, int[] statusCode) throws Exception {
        InputStream responseStream = POST_GET_STREAM(con, urlParameter, statusCode);
        String responseBody = null;

        try {
            if (responseStream == null) {
                return null;
            }

            // Read response
            StringBuilder output = new StringBuilder();
            BufferedReader responseBuffer = new BufferedReader(new InputStreamReader((responseStream)));
            String line;
            while (((line = responseBuffer.readLine()) != null)) {
                output.append(line);
            }
            responseBody = output.toString();
        }
        finally {
            if (responseStream != null) {
                responseStream.close();
            }
        }
        return responseBody;
    }

    /**
     * Headers must be set before getOutputStream, which opens the connection; after that they can
     * no longer change. The cast requires urlStr to be an http or https URL.
     */
    private static InputStream POST_GET_STREAM(URLConnection con, String urlParameter, int[] statusCode) throws Exception {
        int responseCode = 0;

        OutputStreamWriter wr = null;
        InputStream responseContent = null;

        try {
            String behelfToken = "YOUR_BEHELF_TOKEN";

            HttpURLConnection connection = (HttpURLConnection) con;
            connection.setRequestProperty("behelf-token", behelfToken);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // NO_WRAP keeps Base64 from inserting a line break, which would break the header
            // value.
            connection.setRequestProperty("Authorization", "Basic " +
                    new String(Base64.encode(("YOUR_USERNAME:YOUR_PASSWORD").getBytes(), Base64.NO_WRAP)));

            connection.setRequestMethod("POST");

            con.setDoOutput(true);
            wr = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            wr.write(urlParameter);
            wr.flush();

            // statusCode is a one-slot out parameter; neither public method reads it back.
            responseCode = connection.getResponseCode();
            if (statusCode != null) {
                statusCode[0] = responseCode;
            }

            // A 200 reply returns the body stream. Any other status returns the error stream,
            // which is null when the server sent no body.
            responseContent = (responseCode == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
        }
        finally {
            // Only the writer is closed here; the reply stream stays open for the caller.
            if (wr != null) try { wr.close(); } catch (Exception ignored) {}
        }
        return responseContent;
    }

    private static URLConnection fetchUrlConnection(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        URLConnection con = url.openConnection();
        // Connects within 6 seconds and then waits up to 30 seconds for reply data.
        con.setConnectTimeout(6000);
        con.setReadTimeout(30000);
        return con;
    }


    private static URLConnection fetchFastUrlConnection(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        URLConnection con = url.openConnection();
        con.setConnectTimeout(2500);
        con.setReadTimeout(2500);
        return con;
    }
}
