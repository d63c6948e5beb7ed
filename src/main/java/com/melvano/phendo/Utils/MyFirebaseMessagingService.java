/*
 * Turns incoming push messages into system notifications that open the dashboard.
 * onMessageReceived takes the title and body from the message's data map and reads the stored flow
 * checkpoint through a read-only SharedPrefMemory. It calls sendNotification unless that
 * checkpoint equals 4. sendNotification builds a big-text notification with the default sound and
 * a tap intent, then posts it under an ID drawn from randInt.
 */
package com.melvano.phendo.Utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.melvano.phendo.DashboardPackage.DashboardActivity;
import com.melvano.phendo.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read. A message without a body or title key yields null for
        // that value, and the null is passed on unchanged.
        Map<String, String> data = message.getData();
        String body = data.get("body");
        String title = data.get("title");

        // Passing false for isWritable leaves the editor unset, so this instance may only be read
        // from.
        SharedPrefMemory sp = new SharedPrefMemory(this, MODE_PRIVATE, false);
        int state = sp.getFlowCheckpoint();
        // An unset checkpoint reads as 0, so notifications are shown until some other code stores
        // 4.
        if (state != 4) {
            sendNotification(title, body);
        }
    }

    private void sendNotification(String title, String messageBody) {
        Intent intent;
        intent = new Intent(this, DashboardActivity.class);
        // CLEAR_TOP closes any activities above an existing DashboardActivity in the task instead
        // of stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this intent be sent only once. That fits setAutoCancel, which removes
        // the notification on the first tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.my_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setColor(getResources().getColor(R.color.buttonColor))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int randomNum = randInt();
        notificationManager.notify(randomNum /* ID of notification */, notificationBuilder.build());
    }

    /**
     * nextInt(99) gives 0 to 98, so the result lies in 1..99. A notification posted with an ID
     * that is already showing replaces that notification.
     */
    public static int randInt() {
        Random rand = new Random();
        return rand.nextInt(99) + 1;
    }
}
