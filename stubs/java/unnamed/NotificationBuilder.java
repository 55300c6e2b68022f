// Stand-in for androidx's notification builder (androidx is not served by Maven Central): it builds a
// real Notification through android.app.Notification.Builder.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationBuilder {
    private static final int MAX_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    private final Context context;
    private final String channelId;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
    }

    public void setFlag(int mask, boolean value) {
        notification.flags = value ? notification.flags | mask : notification.flags & ~mask;
    }

    /**
     * build carries over only the small icon, title, text, content intent and flags, unlike the
     * androidx builder, which also applies its many other settings.
     */
    public Notification build() {
        Notification built = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .build();
        built.flags |= notification.flags;
        return built;
    }
}
