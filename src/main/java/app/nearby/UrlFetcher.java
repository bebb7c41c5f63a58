/*
 * Downloads a URL's response body as a single string over HttpURLConnection. Failures during the
 * request are logged and produce an empty string, and the stream and connection are released
 * afterward.
 */
package app.nearby;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFetcher {

    /**
     * Returns "" if the connection or read fails; only an IOException from closing the stream
     * reaches the caller.
     */
    public String download(String url) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url1 = new URL(url);
            urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            // Reads with the platform default charset, and readLine drops line breaks, so the
            // lines are joined with no separators.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb  = new StringBuffer();
            String line = "";
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }
            data = sb.toString();
            // Logs the whole downloaded body at debug level.
            Log.d("downloadUrl", data.toString());
            br.close();
        }catch(Exception e){
            Log.d("Exception", e.toString());
        }finally{
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }
}
