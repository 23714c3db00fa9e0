/*
 * Sends one like/dislike rating to a remote endpoint as a form POST, off the main thread.
 * onPreExecute stamps the time in GMT-3. doInBackground then finds the SIM country and the public
 * IP, and posts the song, singer, counts and device details along with the current title and
 * subtitle from MainActivity's static fields. Any failure drops the send silently, and no result
 * is reported back.
 */
package android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import odia.music.app.MainActivity;
import odia.music.app.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Envio de likes/dislikes - Gerencia o envio de avaliações ao servidor
 */
public class LikeSender extends AsyncTask<String, Void, Void> {

    private Context context;
    /**
     * currentTime starts empty, so if formatting fails in onPreExecute the "data" field is still a
     * non-null string.
     */
    private String ip, pais_ip, currentTime = "";
    private OkHttpClient client;
    private Request request;
    private RequestBody body;

    public LikeSender(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected void onPreExecute() {
        try {
            // The pattern has no zone suffix, so the GMT-3 offset set below is not written into
            // the timestamp itself.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT-3"));
            currentTime = df.format(new Date());
        } catch (Exception ignored) {}
        super.onPreExecute();
    }

    /**
     * Expects arg0 to hold song, singer, likes and dislikes in that order; with fewer than four
     * entries the outer try catches the error and nothing is sent.
     */
    @Override
    protected Void doInBackground(String... arg0) {
        try {
            try {
                // With no SIM, getSimCountryIso can return an empty string; the length check below
                // handles that case, while this catch only covers a thrown exception.
                pais_ip = String.valueOf(((TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE))
                        .getSimCountryIso());
            } catch (Exception e) {
                pais_ip = "br";
            }

            try {
                client = new OkHttpClient();
                request = new Request.Builder()
                        .url("http://ip-api.com/json")
                        .build();
                Response response = client.newCall(request).execute();
                JSONObject json = new JSONObject(response.body().string());
                // The lookup response's "query" field holds the device's public address; a network
                // or parse failure leaves ip empty, and the empty value is still posted.
                ip = json.getString("query");
            } catch (Exception e) {
                ip = "";
            }

            // An empty SIM country falls back to the same default used when the telephony call
            // throws.
            if (pais_ip.length() < 1) {
                pais_ip = "br";
            }

            // Resultados descartados
            try {
                arg0[0].substring(arg0[0].indexOf("-") + 1);
            } catch (Exception ignored) {}
            try {
                arg0[0].substring(0, arg0[0].indexOf("-"));
            } catch (Exception ignored) {}

            client = new OkHttpClient();
            body = new FormBody.Builder()
                    .add("song", arg0[0])
                    .add("singer", arg0[1])
                    .add("album", MainActivity.lastSubtitle)
                    .add("objeto", context.getString(R.string.radApp))
                    .add("id", MainActivity.lastTitle)
                    .add("mobile", "1")
                    .add("web", "0")
                    .add("smarttv", "0")
                    .add("facebook", "0")
                    .add("carrosconectados", "0")
                    .add("likes", arg0[2])
                    .add("dislikes", arg0[3])
                    .add("data", currentTime)
                    .add("ip", ip)
                    .add("pais", pais_ip)
                    .add("sistema", "Android - " + Build.VERSION.RELEASE)
                    .add("dispositivo",
                            Build.MANUFACTURER.replace(" ", "-") + " - " +
                                    Build.MODEL.replace(" ", "-"))
                    .add("versao_app", "v8.1-1.0.0")
                    .add("identificador", context.getPackageName() + " - " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .build();
            request = new Request.Builder()
                    .url("http://api.likeservice.example/9.1/like.php")
                    .post(body)
                    .build();
            // The response is closed without reading it, so the server's reply has no effect.
            client.newCall(request).execute().close();
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
