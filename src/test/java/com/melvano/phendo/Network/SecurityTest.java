/*
 * Checks that Security.generateStudyToken stores a token the stub server really issued, and that
 * with a wrong client secret nothing is stored. Each test reads the token back through a new
 * SharedPrefMemory, so the check sees what was written to preferences after the asynchronous
 * request ended.
 */
package com.melvano.phendo.Network;

import android.content.Context;

import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StudyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private StudyServer server;
    private Context context;

    @Before
    public void setUp() {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a new SharedPrefMemory on each call, so every poll in an await reads the preferences
     * again.
     */
    private String storedToken() {
        return new SharedPrefMemory(context, Context.MODE_PRIVATE, true).getStudyToken();
    }

    @Test
    public void studyTokenFromServerIsStored() throws Exception {
        new Security(context).generateStudyToken();

        // generateStudyToken returns before the reply arrives; the wait ends once any token is
        // stored, and the next line checks that the server issued that one.
        TestServer.await(() -> !storedToken().isEmpty());
        assertTrue(server.getStore().isStudyToken(storedToken()));
    }

    @Test
    public void wrongClientSecretIsRefusedAndNothingStored() throws Exception {
        Security security = new Security(context);
        SharedPrefMemory spm = new SharedPrefMemory(context, Context.MODE_PRIVATE, true);
        // The bad secret is committed before generateStudyToken runs, so the request is built with
        // it.
        spm.setClientSecret("not-the-secret");
        spm.commit();

        security.generateStudyToken();

        // A refusal stores nothing to wait for, so a fixed 1500 ms passes and the token must still
        // be empty.
        TestServer.idleFor(1500);
        assertEquals("", storedToken());
    }
}
