/*
 * Builds and updates an ongoing player notification through static state shared by every caller.
 * The constructor must run first: it stores the context and manager, builds the notification, and
 * then attaches a custom RemoteViews whose buttons send "play" and "close" actions to
 * MediaPlayerService. The static methods change that shared contentView and post it again under id
 * 1. Before any construction the static fields are null; update, updateText and cancel catch the
 * resulting exception.
 */
package android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import odia.music.app.MainActivity;
import odia.music.app.R;
import odia.music.app.application.InitApp;
import odia.music.app.service.MediaPlayerService;

/**
 * Notificação de mídia customizada - Gerencia a notificação do player
 */
public class MediaNotification extends NotificationCompat {

    /**
     * These are static so the static update methods can reach what the last constructor call
     * stored; each new instance replaces them.
     */
    private static Context appContext;
    private static Notification notification;
    private static NotificationManagerCompat notificationManager;
    private RemoteViews contentView;

    public MediaNotification(Context ctx) {
        appContext = ctx;
        notificationManager = NotificationManagerCompat.from(appContext);
        buildNotification();
    }

    private void createContentView() {
        contentView = new RemoteViews(appContext.getPackageName(),
                R.layout.notification_contentview);
        // One Intent object serves both buttons: setAction returns the same object, and each
        // getService call takes the action set just before it, so the play button sends "play" and
        // the close button sends "close".
        Intent intent = new Intent(appContext, MediaPlayerService.class);
        contentView.setOnClickPendingIntent(R.id.notification_button_playpause,
                PendingIntent.getService(appContext, 0, intent.setAction("play"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        contentView.setOnClickPendingIntent(R.id.close,
                PendingIntent.getService(appContext, 1, intent.setAction("close"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // This writes into the already built notification, so it has to run after b.build().
        notification.contentView = contentView;
    }

    private static void show() {
        notificationManager.notify(1, notification);
    }

    private void buildNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(appContext);
        // The two branches differ only in the small icon: the notification icon from M onward, the
        // launcher icon on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b.setContentIntent(createContentIntent())
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(
                            appContext.getResources().getString(R.string.app_name))
                    .setContentText(appContext.getString(R.string.playing))
                    .setOngoing(true);
        } else {
            b.setContentIntent(createContentIntent())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(
                            appContext.getResources().getString(R.string.app_name))
                    .setContentText(appContext.getString(R.string.playing))
                    .setOngoing(true);
        }
        // Order matters here, because createContentView dereferences the notification built on
        // this line.
        notification = b.build();
        createContentView();
    }

    public static void cancel() {
        try {
            notificationManager.cancel(1);
        } catch (Exception ignored) {}
    }

    /**
     * Tapping the body of the notification opens MainActivity.
     */
    private PendingIntent createContentIntent() {
        Intent notificationIntent = new Intent(appContext, MainActivity.class);
        return PendingIntent.getActivity(appContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void update(String title, String subtitle, Bitmap artwork) {
        try {
            // The title argument goes into the subtitle view and the subtitle argument into the
            // title view.
            notification.contentView.setTextViewText(R.id.subtitle, title);
            notification.contentView.setTextViewText(R.id.title, subtitle);
            try {
                // If setting the bitmap throws, the thumbnail falls back to the album2 drawable.
                notification.contentView.setImageViewBitmap(R.id.notification_thumbnail, artwork);
            } catch (Exception e) {
                notification.contentView.setInt(R.id.notification_thumbnail,
                        "setImageResource", R.drawable.album2);
            }
            show();
        } catch (Exception ignored) {}
    }

    /**
     * Uses the same swapped text mapping as update, but always resets the thumbnail to album2.
     */
    private static void updateText(String title, String subtitle) {
        try {
            notification.contentView.setTextViewText(R.id.subtitle, title);
            notification.contentView.setTextViewText(R.id.title, subtitle);
            notification.contentView.setInt(R.id.notification_thumbnail,
                    "setImageResource", R.drawable.album2);
            show();
        } catch (Exception ignored) {}
    }

    public static void updatePlayPause() {
        // Reads the playing state from the shared media service. When paused, it also replaces the
        // text with the paused label and the app name, and the single show call below posts both
        // changes.
        if (InitApp.mediaService.isPlaying()) {
            notification.contentView.setInt(R.id.notification_button_playpause,
                    "setImageResource", android.R.drawable.ic_media_pause);
        } else {
            notification.contentView.setInt(R.id.notification_button_playpause,
                    "setImageResource", android.R.drawable.ic_media_play);
            updateText(appContext.getString(R.string.paused),
                    appContext.getString(R.string.app_name));
        }
        show();
    }
}
