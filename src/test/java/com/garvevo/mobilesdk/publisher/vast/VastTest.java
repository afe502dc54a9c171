/*
 * A Robolectric test that drives GarvevoVastModelProvider against a LocalServer serving the same
 * VAST document at /vast and /private.xml. Each fetch ends in the callback, which queues either
 * the VastResponse or the string "error". The test polls that queue with a timeout to wait for
 * asynchronous results. The server's recorded hits show which request path was built.
 */
package com.garvevo.mobilesdk.publisher.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.renvolia.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VastTest {

    private static final String VAST = "<VAST version=\"2.0\"><Ad id=\"v1\"/></VAST>";

    private Application context;
    private LocalServer server;
    /**
     * A capacity of 10 is more than the five fetches need; add throws if the queue is full.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);

    private final GarvevoVastModelProviderCallback callback = new GarvevoVastModelProviderCallback() {
        @Override
        public void onVastModelProvided(VastResponse vastResponse) {
            results.add(vastResponse);
        }

        @Override
        public void onError() {
            results.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer().put("/vast", VAST).put("/private.xml", VAST);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private GarvevoVideoConfiguration configuration() {
        return new GarvevoVideoConfiguration("127.0.0.1:" + server.url("").split(":")[2], "docs");
    }

    @Test
    public void providerDeliversAModelOrAnError() throws Exception {
        GarvevoVastModelProvider provider = new GarvevoVastModelProvider(context);

        // pre-roll wins over overlay; the request carries the ad type
        provider.fetchVastModel(configuration(), VastModelBitMaskFlags.FLAG_OVERLAY | VastModelBitMaskFlags.FLAG_PREROLL, callback);
        VastResponse response = (VastResponse) results.poll(10, TimeUnit.SECONDS);
        assertEquals(VAST, response.getDocument());
        // The first recorded hit is expected to be this request, with the combined flags giving
        // type=pre_roll.
        assertTrue(server.hits.get(0).path.contains("type=pre_roll"));

        provider.fetchVastModel(configuration(), VastModelBitMaskFlags.FLAG_OVERLAY, callback);
        // The result is only drained here; the request path is what gets checked.
        results.poll(10, TimeUnit.SECONDS);
        assertTrue(server.hits.get(1).path.contains("type=overlay"));

        // a private request URI overrides the flags
        GarvevoVideoConfiguration privateConfiguration = configuration();
        privateConfiguration.privateRequestURI = server.url("/private.xml");
        // Flags of 0 still produce a model because the private URI is expected to bypass the flag
        // check.
        provider.fetchVastModel(privateConfiguration, 0, callback);
        assertEquals(VAST, ((VastResponse) results.poll(10, TimeUnit.SECONDS)).getDocument());

        // neither linear nor overlay: an error, at once
        provider.fetchVastModel(configuration(), VastModelBitMaskFlags.FLAG_COMPANION_TOP, callback);
        // A poll with no timeout: the error must already be queued before fetchVastModel returns.
        assertEquals("error", results.poll());
        // the ad server fails
        privateConfiguration.privateRequestURI = server.url("/missing.xml");
        provider.fetchVastModel(privateConfiguration, VastModelBitMaskFlags.FLAG_PREROLL, callback);
        // A path the server doesn't serve is expected to end in the error callback.
        assertEquals("error", results.poll(10, TimeUnit.SECONDS));
    }
}
