/*
 * Registers a participant, stores a first name and the control flag in preferences, then starts
 * ParticipantUpdateService with a params map holding one notification time. The test calls
 * onStartCommand itself to see its return value, waits until the service stops itself, and reads
 * the server's participant record: the param is kept as given, the first name is the one from
 * preferences, not the one used at registration, and isParticipant is 0 because the control flag
 * was set.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Service;
import android.content.Intent;

import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The participant update: the caller's params go to the server with the stored name, the OS and
 * whether the participant is a control.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantUpdateServiceTest {

    @Test
    public void startedWithParamsItSendsThemWithNameOsAndControlFlagAndTheServerHoldsThem() throws Exception {
        String uuid = TestServer.registerParticipant(RuntimeEnvironment.getApplication(), "Ida", "ida" + System.nanoTime() + "@example.org");
        // Mode 0 is the value of Context.MODE_PRIVATE, the mode the other tests pass by name.
        SharedPrefMemory prefs = new SharedPrefMemory(RuntimeEnvironment.getApplication(), 0, true);
        prefs.setFirstName("Idella");
        // With the control flag true, the server record is expected to hold isParticipant 0.
        prefs.setEligibleAsControl(true);
        prefs.commit();
        HashMap<String, String> params = new HashMap<>();
        params.put("survey_notification_time", "2018-05-01T21:00:00-0500");

        // A HashMap is Serializable, so putExtra takes the Serializable overload and the map
        // travels whole in the intent.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ParticipantUpdateService.class).putExtra("params", params);
        // Only create() runs here, so onStartCommand is called once, by the test, and its return
        // value can be checked.
        ParticipantUpdateService service = Robolectric.buildService(ParticipantUpdateService.class, start).create().get();
        // Restarted after its process is killed, the service gets this intent again, not null.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start, 0, 1));
        TestServer.await(() -> shadowOf(service).isStoppedBySelf());

        StudyStore.Participant participant = TestServer.get().getStore().findParticipantByUuid(uuid);
        assertEquals("2018-05-01T21:00:00-0500", participant.surveyNotificationTime);
        // Idella, stored after registration, wins over the Ida used to register.
        assertEquals("Idella", participant.firstName);
        assertEquals("ANDROID 35", participant.appOs);
        assertEquals(0, participant.isParticipant);
    }
}
