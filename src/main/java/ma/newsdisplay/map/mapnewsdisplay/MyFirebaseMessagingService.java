/*
 * Firebase Messaging service that only logs incoming messages and refreshed registration tokens,
 * plus a helper that posts a local notification. Neither callback calls showNotification.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("Test Notification", "Message data payload: ");
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i("NewToken", s);
    }

    /**
     * On Android O and later the "channel-01" channel must exist before posting, so it is created
     * on each call, and creating an existing id does not add a second channel. The fixed id 1
     * means each call replaces the previous notification. A tap starts the given intent through a
     * back stack built by TaskStackBuilder, and request code 0 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent, refreshing its extras from the latest intent.
     */
    public void showNotification(Context context, String title, String body,
                                 Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-01";
            NotificationChannel channel = new NotificationChannel(channelId, "Channel Name",  NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        int notificationId = 1;

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context,"channel-01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationManager.notify(notificationId, mBuilder.build());
    }
}
