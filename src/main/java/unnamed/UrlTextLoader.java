/*
 * Fetches a URL's body as UTF-8 text on a background thread and hands the result to a callback on
 * the UI thread. doInBackground opens an HTTP connection, treats any status other than 200 as a
 * failure, and stores either the body or the exception in fields. onPostExecute then reads those
 * fields and calls exactly one of onError or onSuccess.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

class UrlTextLoader extends AsyncTask<Void, Double, Void> {
    private int requestCode;
    private String url;
    private String tag;
    private TextCallback<String> callback;
    /**
     * Set only when the fetch fails; being non-null is what selects onError over onSuccess.
     */
    private Throwable error;
    private String responseBody;

    public UrlTextLoader(int requestCode, String url, TextCallback<String> callback) {
        this.requestCode = requestCode;
        this.url = url;
        this.callback = callback;
        this.error = null;
        this.responseBody = "";
    }

    /**
     * Reads the whole stream in 4096-char chunks and leaves closing the stream to the caller.
     * A failed read throws UncheckedIOException.
     */
    public static String readStream(InputStream stream, String encoding) {
        final int BUFFER_SIZE = 1024 * 4;
        try {
            char[] buffer = new char[BUFFER_SIZE];
            InputStreamReader in = new InputStreamReader(stream, encoding);
            StringWriter out = new StringWriter();
            // read may fill fewer than 4096 chars, so only the c chars it returned are written; -1
            // marks end of stream and ends the loop.
            for (int c; (c = in.read(buffer)) != -1; )
                out.write(buffer, 0, c);
            return out.toString();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            try {
                urlConnection = (HttpURLConnection) (new URL(this.url).openConnection());
                urlConnection.setConnectTimeout(HttpTimeouts.CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(HttpTimeouts.READ_TIMEOUT);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.connect();
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Throwing here skips reading the body; the finally block still disconnects
                    // and the outer catch records the error, e.g. a 404 becomes "404: " followed
                    // by the server's reason phrase.
                    throw new Exception(String.format("%d: %s", urlConnection.getResponseCode(),
                            urlConnection.getResponseMessage()));
                }
                in = urlConnection.getInputStream();
                this.responseBody = readStream(in, "UTF-8");
            }
            finally {
                // Runs on success and failure alike; an exception from close or disconnect is also
                // caught below.
                if (in != null) in.close();
                if (urlConnection != null) urlConnection.disconnect();
            }
        } catch (Exception e) {
            // Every exception, including the UncheckedIOException from readStream, is recorded
            // here instead of escaping the worker thread.
            this.error = e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Double... progress) {
        // do nothing
    }

    @Override
    protected void onPostExecute(Void v) {
        if (this.error != null) {
            this.callback.onError(this.error);
        }
        else {
            this.callback.onSuccess(this.responseBody);
        }
    }
}
