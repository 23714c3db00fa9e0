package android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import odia.music.app.MainActivity;
import odia.music.app.R;
import odia.music.app.application.InitApp;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * AsyncTask que busca o nome da música e artista
 */
@SuppressLint("SimpleDateFormat")
public class SongInfoLoader extends AsyncTask<String, Void, Void> {

    private Context context;
    private String r = "", finali = "", resultado2 = "";
    private int ini, fini;
    private Bitmap icon;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEdit;
    private OkHttpClient client = null;
    private JSONObject parser = null;
    private Request rq = null;
    private Response response = null;

    public SongInfoLoader(Context ctx) {
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        prefs = context.getSharedPreferences("music", Context.MODE_PRIVATE);
        prefsEdit = prefs.edit();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... arg0) {
        try {
            client = new OkHttpClient();
            rq = new Request.Builder()
                    .url("http://feed.stationhost.example")
                    .build();
            response = client.newCall(rq).execute();
            r = String.valueOf(response.body().string().trim()
                    .replace("  ", "").replace("\n", "").replace("<br>", ""));
            ini = r.indexOf("<ID>");
            fini = r.lastIndexOf("</ID>");
            MainActivity.lastTitle = r.substring(ini + 4, fini);
            ini = r.indexOf("<album>");
            fini = r.lastIndexOf("</album>");
            MainActivity.lastSubtitle = r.substring(ini + 7, fini);
            ini = r.indexOf("<singer>");
            fini = r.lastIndexOf("</singer>");
            finali = r.substring(ini + 8, fini);
            ini = r.indexOf("<song>");
            fini = r.lastIndexOf("</song>");
            r = r.substring(ini + 6, fini);
            if (r.length() < 2) {
                r = "Radio Aurora";
                finali = "Ao Vivo";
                resultado2 = "";
                MainActivity.lastTitle = "";
                MainActivity.lastSubtitle = "";
            }
        } catch (Exception e) {
            // No feed or a tag missing: the song on screen stays, and nothing is searched.
            finali = MainActivity.titleView.getText().toString();
            r = MainActivity.subtitleView.getText().toString();
        }
        try {
            if (!(finali + r).equalsIgnoreCase(
                    MainActivity.titleView.getText().toString() + MainActivity.subtitleView.getText()
                            .toString())) {
                client = new OkHttpClient();
                rq = new Request.Builder()
                        .url("http://itunes.apple.com/search?term=" +
                                Uri.encode(finali.replace(" - ", ""))
                                + "%20" + Uri.encode(r) + "&media=music")
                        .build();
                response = client.newCall(rq).execute();
                try {
                    parser = null;
                    parser = new JSONObject(String.valueOf(response.body().string()));
                    parser = parser.getJSONArray("results").getJSONObject(0);
                    resultado2 = parser.getString("artworkUrl100")
                            .replace("100x100bb", "300x300bb");
                } catch (Exception e1) {
                    resultado2 = "";
                }
                try {
                    if (resultado2.contains("300x300bb")) {
                        icon = Glide.with(context).asBitmap().load(resultado2.replace("300x300bb", "150x150bb")
                                .replace(" ", ""))
                                .apply(new RequestOptions().placeholder(R.drawable.album2))
                                .submit(150, 150).get();
                    } else {
                        icon = Glide.with(context).asBitmap().load(R.drawable.album2)
                                .apply(new RequestOptions())
                                .submit(150, 150).get();
                    }
                } catch (Exception e) {
                    icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.album2);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            if (!prefs.getString("musica", "")
                    .equalsIgnoreCase(finali + r)) {
                prefsEdit.putString("like", "0");
                prefsEdit.putString("deslike", "0");
                prefsEdit.putString("musica", "");
                prefsEdit.commit();
                MainActivity.likeView
                        .setImageResource(R.drawable.like);
                MainActivity.dislikeView
                        .setImageResource(R.drawable.deslike);
            }
        } catch (Exception ignored) {}
        try {
            if (!(finali + r).equalsIgnoreCase(
                    MainActivity.titleView.getText().toString() + MainActivity.subtitleView.getText()
                            .toString())) {
                try {
                    MainActivity.titleView.setText(finali);
                    MainActivity.subtitleView.setText(r);
                    MainActivity.titleView.setSelected(true);
                    MainActivity.subtitleView.setSelected(true);
                } catch (Exception ignored) {}
                if (resultado2.length() < 5) {
                    Glide.with(
                            MainActivity.albumView.getContext()).asBitmap()
                            .load(R.drawable.album)
                            .into(new BitmapImageViewTarget(
                                    MainActivity.albumView) {
                                @Override
                                protected void setResource(Bitmap b) {
                                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory
                                            .create(MainActivity.albumView
                                                    .getContext()
                                                    .getResources(), b);
                                    dr.setCircular(true);
                                    MainActivity.albumView.setImageDrawable(dr);
                                }
                            });
                } else {
                    Glide.with(
                            MainActivity.albumView.getContext()).asBitmap()
                            .load(resultado2)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.album))
                            .into(new BitmapImageViewTarget(
                                    MainActivity.albumView) {
                                @Override
                                protected void setResource(Bitmap b) {
                                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory
                                            .create(MainActivity.albumView
                                                                    .getContext().getResources(),
                                                            b);
                                    dr.setCircular(true);
                                    MainActivity.albumView.setImageDrawable(dr);
                                }
                            });
                }
                InitApp.mediaService.updateNotificationContent(r, finali, icon);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onCancelled() {
        try {
            icon = Glide.with(context).asBitmap()
                    .load(R.drawable.album2)
                    .submit(150, 150).get();
        } catch (Exception e) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.album2);
        }
        InitApp.mediaService.updateNotificationContent(context.getString(
                R.string.paused), context.getString(R.string.app_name), icon);
        MainActivity.subtitleView.setText(context.getString(R.string.paused));
        MainActivity.subtitleView.setSelected(true);
        super.onCancelled();
    }
}
