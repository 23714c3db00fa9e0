package android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Stand-in for the push notification service's client. It keeps the app's subscription and hands
 * an opened push to the app's handler, only while subscribed; no push server is reached.
 */
public class PushClient {

    public interface OpenedHandler {
        void onStateChanged(OpenResult result);
    }

    /** How a push that arrives while the app is in focus is shown. */
    public enum Display {
        None,
        InAppAlert,
        Notification
    }

    private static SharedPreferences subscription;
    private static OpenedHandler openedHandler;
    private static Display inFocusDisplay;

    private final Context context;
    private OpenedHandler handler;
    private Display display = Display.InAppAlert;
    private boolean unsubscribeWhenDisabled;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushClient startInit(Context context) {
        return new PushClient(context);
    }

    public PushClient setOpenedHandler(OpenedHandler handler) {
        this.handler = handler;
        return this;
    }

    public PushClient setInFocusDisplay(Display display) {
        this.display = display;
        return this;
    }

    public PushClient setUnsubscribeWhenNotificationsDisabled(boolean unsubscribe) {
        this.unsubscribeWhenDisabled = unsubscribe;
        return this;
    }

    public void init() {
        subscription = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        openedHandler = handler;
        inFocusDisplay = display;
        if (unsubscribeWhenDisabled
                && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            setSubscription(false);
        }
    }

    public static void setSubscription(boolean enable) {
        subscription.edit().putBoolean("subscribed", enable).apply();
    }

    /**
     * The user opened a push: it reaches the handler only while the app is subscribed.
     */
    public static void openPush(String title, String body, String launchUrl) {
        if (openedHandler != null && subscription.getBoolean("subscribed", true)) {
            openedHandler.onStateChanged(new OpenResult(
                    NotificationAction.ActionType.Opened, title, body, launchUrl));
        }
    }
}
