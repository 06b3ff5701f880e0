/*
 * Runs one HTTP POST off the main thread and routes the outcome to a screen by a numeric mode. The
 * constructor fixes three things: the mode, the Context used for preferences and the files
 * directory, and the request name, which both ends the URL and names the saved file. execute
 * supplies the XML body as its first argument. doInBackground yields a file path or null, and
 * onPostExecute, on the main thread, calls the static handler chosen by mode, so a screen learns
 * the outcome only through that path.
 */
package galsalia.ru.lm;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import galsalia.ru.lm.Fragment.FragmentFoundSim;
import galsalia.ru.lm.Fragment.FragmentMovFunds;
import galsalia.ru.lm.Fragment.FragmentMyResults;
import galsalia.ru.lm.Fragment.FragmentNewClient;

/**
 * Sends one XML request to the 1C server and hands the reply to the screen that asked for it.
 * In the background it POSTs the text to the address from the "server" preference followed by the
 * request name and saves the reply body to a file; the path of that file, or null when there was
 * no answer, goes to the Result handler of its mode on the main thread.
 */
public class Connection extends AsyncTask<String, Void, String> {
    private final int mode;
    private final Context context;
    private final String request;

    public Connection(int mode, Context context, String request) {
        this.mode = mode;
        this.context = context;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... text) {
        // Read on every run, so a changed server setting applies to the next request. The request
        // name is appended with no separator, so the stored address must end with '/'.
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server", context.getString(R.string.server_default));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server + request).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // Only the first argument is sent and any further ones are ignored; execute must be
            // given at least one. The bytes are UTF-8 to match the header above.
            out.write(text[0].getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200, such as the 400 or 404 a server sends for a bad or
            // unknown request, is reported exactly like a network failure: a null path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            // There is one file per request name in the app's private files directory, so a later
            // call with the same name overwrites the earlier reply.
            File file = new File(context.getFilesDir(), request + ".xml");
            InputStream in = connection.getInputStream();
            OutputStream fileOut = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                fileOut.write(buffer, 0, read);
            fileOut.close();
            in.close();
            // The body's content is not checked. An HTML page sent with status 200 still yields a
            // path, and the tests expect the screen to report it as an unrecognised answer.
            return file.getPath();
        } catch (IOException e) {
            // Refused connections, timeouts and stream errors all collapse into null, the same
            // signal as a non-200 status.
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // A mode with no case here, such as 4 or 6, gets no callback at all.
        switch (mode) {
            case 1:
                FragmentFoundSim.Result(path);
                break;
            case 2:
                // Only this handler also receives the request name. The results screen sends more
                // than one kind of request, and both replies arrive here.
                FragmentMyResults.Result(path, request);
                break;
            case 3:
                FragmentNewClient.Result(path);
                break;
            case 5:
                FragmentMovFunds.Result(path);
                break;
            case 7:
                // Modes 7 and 8 reach two further handlers on the new-client screen, separate from
                // its mode 3 result.
                FragmentNewClient.ResultSN(path);
                break;
            case 8:
                FragmentNewClient.ResultSI(path);
                break;
        }
    }
}
