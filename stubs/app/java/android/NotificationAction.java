package android;

/**
 * Stand-in for the push service's action on a notification: what the user did with it.
 */
public class NotificationAction {
    public enum ActionType {
        Opened
    }

    public ActionType type;

    public NotificationAction(ActionType type) {
        this.type = type;
    }
}
