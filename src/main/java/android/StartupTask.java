/*
 * Fetches the published version string over HTTP on the AsyncTask's background thread, then on the
 * main thread passes it with the stored context to VersionChecker; any failure yields null, so
 * nothing further happens.
 */
package android;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Reads the published version of the app and hands it to VersionChecker. No answer, no dialog.
 */
public class StartupTask extends AsyncTask<Void, Void, String> {

    private Context context;

    public StartupTask(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Request request = new Request.Builder()
                    .url("http://api.likeservice.example/9.1/versao.php")
                    .build();
            // execute() blocks until the answer arrives, which is why it runs here; a failed
            // request, an absent body or a read error all end in the catch below.
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String version) {
        if (version != null) {
            new VersionChecker(context, version);
        }
    }
}
