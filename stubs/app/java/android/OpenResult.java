package android;

/**
 * Stand-in for the push service's result of an opened push: the action and the push's payload.
 */
public class OpenResult {
    public static class Payload {
        public String title;
        public String body;
        public String launchUrl;
    }

    public static class Notification {
        public Payload payload = new Payload();
    }

    public NotificationAction action;
    public Notification notification = new Notification();

    public OpenResult(NotificationAction.ActionType type, String title, String body, String launchUrl) {
        action = new NotificationAction(type);
        notification.payload.title = title;
        notification.payload.body = body;
        notification.payload.launchUrl = launchUrl;
    }
}
