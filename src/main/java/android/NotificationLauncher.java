/*
 * Handles taps on push notifications by starting Notificacao, passing the payload's title, launch
 * URL and body as the "title", "site" and "msg" extras; all other action types are ignored.
 */
package android;

import android.content.Context;
import android.content.Intent;

import odia.music.app.notification.Notificacao;

public class NotificationLauncher implements PushClient.OpenedHandler {
    private Context context;

    public NotificationLauncher(Context context) {
        this.context = context;
    }

    @Override
    public void onStateChanged(OpenResult notification) {
        if (notification.action.type == NotificationAction.ActionType.Opened) {
            Intent intent = new Intent(context, Notificacao.class)
                    .putExtra("title", notification.notification.payload.title)
                    .putExtra("site", notification.notification.payload.launchUrl)
                    .putExtra("msg", notification.notification.payload.body);
            // NEW_TASK lets startActivity work from a non-activity context, and REORDER_TO_FRONT
            // brings an existing Notificacao forward instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }
}
