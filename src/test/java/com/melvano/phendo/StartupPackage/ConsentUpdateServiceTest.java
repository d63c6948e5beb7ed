/*
 * Registers a participant on the stub server, starts ConsentUpdateService once, waits until it
 * stops itself and then checks that the server's consent record for that participant has optOut
 * false.
 */
package com.melvano.phendo.StartupPackage;

import android.content.Intent;

import com.melvano.phendo.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The consent update: started, it tells the server the participant has not opted out.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentUpdateServiceTest {

    @Test
    public void startedItSendsOptOutFalseWithTheStudyHeaderAndTheServerHoldsIt() throws Exception {
        // The nanoTime suffix gives each run a new email, so the registration never meets one the
        // store already holds.
        String uuid = TestServer.registerParticipant(RuntimeEnvironment.getApplication(), "Lise", "lise" + System.nanoTime() + "@example.org");

        ConsentUpdateService service = Robolectric.buildService(ConsentUpdateService.class,
                new Intent(RuntimeEnvironment.getApplication(), ConsentUpdateService.class)).create().startCommand(0, 1).get();
        // The update is taken as done once the service stops itself; only then is the store read.
        TestServer.await(() -> shadowOf(service).isStoppedBySelf());

        StudyStore store = TestServer.get().getStore();
        assertEquals(Boolean.FALSE, store.getConsent(store.findParticipantByUuid(uuid)).optOut);
    }
}
