/*
 * Tests the push-message service by storing a flow checkpoint, building a MESSAGING_EVENT intent
 * with title and body extras, and starting MyFirebaseMessagingService directly through
 * Robolectric. The notification manager's shadow then shows what, if anything, was posted.
 */
package com.melvano.phendo.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melvano.phendo.DashboardPackage.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push data message, delivered as the push service delivers it: a start of the service with the
 * message's data as extras.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private ShadowNotificationManager receive(int checkpoint) {
        // Mode 0 is the value of Context.MODE_PRIVATE.
        SharedPrefMemory prefs = new SharedPrefMemory(RuntimeEnvironment.getApplication(), 0, true);
        prefs.setFlowCheckpoint(checkpoint);
        prefs.commit();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("title", "Time to track").putExtra("body", "How was your day?");
        // Checks that the manifest's intent filter resolves this action to the service, as
        // delivery would need.
        assertEquals(MyFirebaseMessagingService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(push, 0).serviceInfo.name);
        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aDataMessageShowsItsTitleAndTextAndTheNotificationOpensTheDashboard() throws Exception {
        ShadowNotificationManager notifications = receive(3);
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Time to track", shadowOf(notification).getContentTitle().toString());
        assertEquals("How was your day?", shadowOf(notification).getContentText().toString());

        // Firing the notification's PendingIntent records the started activity on the
        // application's shadow.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void atCheckpoint4NothingIsShown() {
        // At checkpoint 4 the service posts no notification.
        assertEquals(0, receive(4).size());
    }
}
