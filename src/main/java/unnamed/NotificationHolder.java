/*
 * Holds one shared notification manager and notification in static fields.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;

public final class NotificationHolder
{
    public static NotificationManager manager;
    public static Notification notification;
}
