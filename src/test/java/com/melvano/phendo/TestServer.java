package com.melvano.phendo;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubserver.StudyServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stub study server, started once for all tests, with the app pointed at it before Urls loads.
 */
public final class TestServer {
    private static StudyServer server;

    public static synchronized StudyServer get() {
        if (server == null) {
            server = StudyServer.start(0);
            System.setProperty("phendo.api.url", server.getApiUrl());
        }
        return server;
    }

    /** Runs the main looper, where Volley delivers its results, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    /** Runs the main looper for a while, for results that must not come. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
