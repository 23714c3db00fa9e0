/*
 * Polls a station feed for the current track, finds cover art through the iTunes search API, and
 * pushes the result to MainActivity's static views, the player notification and the stored like
 * state. doInBackground cuts the ID, album, singer and song out of tag-delimited text and stores
 * the ID and album in MainActivity fields, which LikeSender later posts. Art is fetched only when
 * singer plus song differs from the text already in the views. onPostExecute resets the like state
 * and refreshes the display for a changed track; onCancelled shows the paused state instead.
 */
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
    /**
     * These start empty, so the comparisons that follow a failed fetch still work on strings.
     */
    private String song = "", singer = "", artworkUrl = "";
    private int ini, fini;
    private Bitmap icon;
    private SharedPreferences prefs;
    /**
     * Both are created in onPreExecute on the UI thread, before doInBackground runs, and used
     * again in onPostExecute.
     */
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
            // Removes double spaces, newlines and <br> so the tags sit together; for example,
            // "<song>  Hi</song>" becomes "<song>Hi</song>".
            song = response.body().string().trim()
                    .replace("  ", "").replace("\n", "").replace("<br>", "");
            // Each field is the text between the first opening tag and the last closing tag. For
            // "<ID>42</ID>", indexOf gives 0, so the substring runs from 4 to lastIndexOf = 6,
            // giving "42". A missing closing tag makes lastIndexOf return -1, substring throws,
            // and control goes to the catch; any fields already assigned keep their new values.
            ini = song.indexOf("<ID>");
            fini = song.lastIndexOf("</ID>");
            MainActivity.lastTitle = song.substring(ini + 4, fini);
            ini = song.indexOf("<album>");
            fini = song.lastIndexOf("</album>");
            MainActivity.lastSubtitle = song.substring(ini + 7, fini);
            ini = song.indexOf("<singer>");
            fini = song.lastIndexOf("</singer>");
            singer = song.substring(ini + 8, fini);
            ini = song.indexOf("<song>");
            fini = song.lastIndexOf("</song>");
            song = song.substring(ini + 6, fini);
            // A song shorter than two characters counts as no track: fixed placeholder names are
            // used, and the shared title and subtitle are cleared, so like posts carry empty
            // values.
            if (song.length() < 2) {
                song = "Radio Aurora";
                singer = "Ao Vivo";
                artworkUrl = "";
                MainActivity.lastTitle = "";
                MainActivity.lastSubtitle = "";
            }
        } catch (Exception e) {
            // No feed or a tag missing: the song on screen stays, and nothing is searched.
            singer = MainActivity.titleView.getText().toString();
            song = MainActivity.subtitleView.getText().toString();
        }
        try {
            // The joined strings are compared without regard to case. A match means the track is
            // unchanged, so the search is skipped and artworkUrl and icon keep their earlier
            // values.
            if (!(singer + song).equalsIgnoreCase(
                    MainActivity.titleView.getText().toString() + MainActivity.subtitleView.getText()
                            .toString())) {
                client = new OkHttpClient();
                rq = new Request.Builder()
                        .url("http://itunes.apple.com/search?term=" +
                                Uri.encode(singer.replace(" - ", ""))
                                + "%20" + Uri.encode(song) + "&media=music")
                        .build();
                response = client.newCall(rq).execute();
                try {
                    parser = new JSONObject(response.body().string());
                    parser = parser.getJSONArray("results").getJSONObject(0);
                    // The 100-pixel artwork URL is rewritten to 300 pixels for the album view; an
                    // empty result list or a missing field leaves artworkUrl empty.
                    artworkUrl = parser.getString("artworkUrl100")
                            .replace("100x100bb", "300x300bb");
                } catch (Exception e1) {
                    artworkUrl = "";
                }
                try {
                    if (artworkUrl.contains("300x300bb")) {
                        // The notification icon comes from the same URL scaled down to 150 pixels;
                        // get() blocks this background thread until the bitmap is ready, and any
                        // failure falls back to decoding album2 directly.
                        icon = Glide.with(context).asBitmap().load(artworkUrl.replace("300x300bb", "150x150bb")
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
            // The stored "musica" key is checked against the new track; on a mismatch both counts
            // reset to "0". Since "musica" is then set to empty, the next call compares against
            // empty and resets again unless the key was written in between.
            if (!prefs.getString("musica", "")
                    .equalsIgnoreCase(singer + song)) {
                prefsEdit.putString("like", "0");
                prefsEdit.putString("deslike", "0");
                prefsEdit.putString("musica", "");
                // commit writes synchronously, so the reset is saved before the like and dislike
                // icons change.
                prefsEdit.commit();
                MainActivity.likeView
                        .setImageResource(R.drawable.like);
                MainActivity.dislikeView
                        .setImageResource(R.drawable.deslike);
            }
        } catch (Exception ignored) {}
        try {
            // Repeats the doInBackground check against the views as they are now; only a changed
            // track updates the text, art and notification.
            if (!(singer + song).equalsIgnoreCase(
                    MainActivity.titleView.getText().toString() + MainActivity.subtitleView.getText()
                            .toString())) {
                try {
                    MainActivity.titleView.setText(singer);
                    MainActivity.subtitleView.setText(song);
                    MainActivity.titleView.setSelected(true);
                    MainActivity.subtitleView.setSelected(true);
                } catch (Exception ignored) {}
                // An artworkUrl under five characters, such as the empty string left by a failed
                // lookup, shows the default album image; both branches crop the bitmap to a
                // circle.
                if (artworkUrl.length() < 5) {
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
                            .load(artworkUrl)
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
                // The song is passed before the singer, the reverse of the order used for the
                // views above.
                InitApp.mediaService.updateNotificationContent(song, singer, icon);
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
