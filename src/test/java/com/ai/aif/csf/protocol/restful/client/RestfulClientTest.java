/*
 * Exercises the restful client through RestfulProtocolClientInvoker against real servers booted by
 * TestServers, which the @After method stops. Each server gets a fresh port, so the connection
 * pool meets a new host and picks up the client mode that serverInMode has just put into the
 * system property. Other tests drive the client's edge paths directly: a raw socket server
 * answering 503, a ResponseFuture on an embedded channel, and the pool's eviction policy applied
 * to a bare pooled object.
 */
package com.ai.aif.csf.protocol.restful.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.api.client.service.protocol.invoker.RequestControlBean;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.request.executor.adapter.ExecutorAdapter;
import com.ai.aif.csf.protocol.restful.TestServers;
import com.ai.aif.csf.protocol.restful.client.invoker.RestfulProtocolClientInvoker;
import com.ai.aif.csf.protocol.restful.client.pool.ClientConnectionManager;
import com.ai.aif.csf.protocol.restful.client.request.Request;
import com.ai.aif.csf.protocol.restful.client.response.ResponseFuture;
import com.ai.aif.csf.protocol.restful.server.RestServer;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.EvictionConfig;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class RestfulClientTest {

    /**
     * JUnit creates a new instance for each test, so this list holds only the current test's
     * servers.
     */
    private final List<RestServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (RestServer server : servers) {
            server.stop();
        }
    }

    /** A server of its own, so that the pool's "ip:port" key is new and the client mode is read again. */
    private int serverInMode(String http2Flag) throws Exception {
        // The values the tests pass are "http1", "upgrade" and "prior".
        System.setProperty("csf.restful.client.http2Flag", http2Flag);
        int port = TestServers.freePort();
        servers.add(TestServers.boot(port));
        return port;
    }

    private static Map call(int port, String service, String serializeType, String item, int timeout)
        throws Exception {
        RequestControlBean control = new RequestControlBean();
        control.setServiceCode(service);
        control.setSerializeType(serializeType);
        control.setVersion("1.0");
        control.setClientTimeout(timeout);
        control.setChosenHost(new RequestControlBean.Host("127.0.0.1", port));
        // The echo service returns these maps, so "caller" and "item" can be read back from "sys"
        // and "busi".
        Map<String, Object> sys = new HashMap<>();
        sys.put("caller", "test");
        Map<String, Object> busi = new HashMap<>();
        busi.put("item", item);
        return new RestfulProtocolClientInvoker().startRequest(control, sys, busi);
    }

    /** The second answer is larger than 64 KiB, the upgrade handler's own limit. */
    private static void callsTwiceOnOnePooledConnection(int port) throws Exception {
        // The first call opens the pooled connection. Borrowing and returning it right afterwards
        // captures that client without holding it during the next call.
        assertEquals("apple", ((Map) call(port, TestServers.ECHO, "java", "apple", 5000).get("busi")).get("item"));
        IClient first = ClientConnectionManager.getInstance().borrowClient("127.0.0.1", port);
        ClientConnectionManager.getInstance().returnClient("127.0.0.1", port, first);

        // "pear" repeated 25,000 times is 100,000 characters, above 65,536, so this call fails
        // unless the response path allows more than that limit.
        String large = StringUtils.repeat("pear", 25000);
        assertEquals(large, ((Map) call(port, TestServers.ECHO, "java", large, 5000).get("busi")).get("item"));
        IClient second = ClientConnectionManager.getInstance().borrowClient("127.0.0.1", port);
        ClientConnectionManager.getInstance().returnClient("127.0.0.1", port, second);
        // Getting the same instance, still active, shows that both calls went over one connection
        // and the large answer did not break it.
        assertSame(first, second);
        assertTrue(second.isActive());
    }

    /**
     * Returns the error code of the CsfException the call must raise. Any other exception
     * propagates, and a normal return fails the test.
     */
    private static CsfError failure(int port, String service, int timeout) throws Exception {
        try {
            call(port, service, "java", "apple", timeout);
        } catch (CsfException e) {
            return e.getError();
        }
        fail("the call must fail");
        return null;
    }

    @Test
    public void invokerCallsTheServiceInEachSerializeType() throws Exception {
        int port = serverInMode("http1");
        // Each serializer must carry both maps both ways. The type is the assertion message, so a
        // failure names it.
        for (String type : new String[] {"java", "json", "xml", "kryo"}) {
            Map answer = call(port, TestServers.ECHO, type, "apple", 5000);
            assertEquals(type, "apple", ((Map) answer.get("busi")).get("item"));
            assertEquals(type, "test", ((Map) answer.get("sys")).get("caller"));
        }
    }

    @Test
    public void http1ModeReusesItsConnection() throws Exception {
        callsTwiceOnOnePooledConnection(serverInMode("http1"));
    }

    @Test
    public void h2cUpgradeModeReusesItsConnection() throws Exception {
        callsTwiceOnOnePooledConnection(serverInMode("upgrade"));
    }

    @Test
    public void h2cPriorKnowledgeModeReusesItsConnection() throws Exception {
        callsTwiceOnOnePooledConnection(serverInMode("prior"));
    }

    @Test
    public void unreachableServerCannotBeConnected() throws Exception {
        // A free port with nothing listening makes the connect fail outright.
        assertEquals(CsfError.CAN_NOT_CONNECT_TO_REMOTE, failure(TestServers.freePort(), TestServers.ECHO, 5000));
    }

    @Test
    public void slowServiceTimesOutTheClient() throws Exception {
        // 300 is well under the slow service's 2000 ms sleep.
        assertEquals(CsfError.CLIENT_TIME_OUT, failure(serverInMode("http1"), TestServers.SLOW, 300));
    }

    @Test
    public void aRequestWhoseChannelClosedAsItTimedOutIsAnsweredOnce() throws Exception {
        // A thread-safe list, since the appender runs on whichever thread logs.
        List<String> errors = new CopyOnWriteArrayList<>();
        // Captures every event that reaches ResponseFuture's logger, so an empty list means it
        // logged nothing.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                errors.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(ResponseFuture.class).addAppender(appender);
        try {
            // This sets up the race the test name describes: the timeout and the closed-channel
            // check both try to settle the same future.
            EmbeddedChannel closedLate = new EmbeddedChannel() {
                @Override
                public boolean isActive() { // found closed only once the timeout below has passed
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return false;
                }
            };
            ResponseFuture future = new ResponseFuture(closedLate, new Request(), 50);
            // 500 ms leaves ample time for the 50 ms timeout and the 100 ms isActive delay to play
            // out.
            Thread.sleep(500);
            assertTrue(future.isDone());
            // The future is done and nothing was logged, so reaching it both ways produced no
            // error message.
            assertEquals("[]", errors.toString());
        } finally {
            // Removed in finally so the appender does not collect messages from later tests.
            Logger.getLogger(ResponseFuture.class).removeAppender(appender);
        }
    }

    @Test
    public void non200AnswerWithRequestIdBecomesAResultCodeMap() throws Exception {
        // http1 makes the request plain HTTP/1.1 text lines that the raw server below can read.
        System.setProperty("csf.restful.client.http2Flag", "http1");
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread fakeServer = new Thread(() -> {
                // Accepts one connection, reads the request head up to its blank line and picks
                // out the csf_request_id value, matching the name in any case.
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String requestId = null;
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("csf_request_id:")) {
                            requestId = line.substring(line.indexOf(':') + 1).trim();
                        }
                    }
                    OutputStream out = socket.getOutputStream();
                    // The id is echoed back under x-request-id, tying this answer to the request.
                    // ISO-8859-1 encodes each character as one byte, so content-length 4 covers
                    // "busy".
                    out.write(("HTTP/1.1 503 Service Unavailable\r\nx-request-id: " + requestId
                        + "\r\ncontent-length: 4\r\n\r\nbusy").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // Keeps the socket open for a second so the client can read the answer before
                    // the connection closes.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            fakeServer.start();
            Map answer = call(listener.getLocalPort(), TestServers.ECHO, "java", "apple", 5000);
            // The status text becomes resultCode and the body becomes exceptionMessage.
            assertEquals("503 Service Unavailable", answer.get("resultCode"));
            assertEquals("busy", answer.get("exceptionMessage"));
        }
    }

    @Test
    public void unserializableResultAnswersAnErrorMap() throws Exception {
        // A plain Object is not Serializable, so the java serializer fails on the server while
        // writing the answer.
        ExecutorAdapter.getInstance().register("test_OpaqueService_answer", context -> {
            Map<String, Object> result = new HashMap<>();
            result.put("opaque", new Object());
            return result;
        });
        Map answer = call(serverInMode("http1"), "test_OpaqueService_answer", "java", "apple", 3000);
        assertEquals("500 Internal Server Error", answer.get("resultCode"));
        assertTrue(String.valueOf(answer.get("exceptionMessage")).contains("NotSerializableException"));
    }

    @Test
    public void evictionKeepsTheMinimumAndEvictsPastTheIdleTimes() throws Exception {
        // EvictionConfig takes the hard idle time, then the soft idle time, then the minimum idle
        // count. The last argument to evict is the current idle count.
        ClientConnectionManager.CustomEvictionPolicy<Object> policy = new ClientConnectionManager.CustomEvictionPolicy<>();
        DefaultPooledObject<Object> idle = new DefaultPooledObject<>(new Object());
        // Sleeping 20 ms makes the object's idle time exceed the 1 ms "passed" duration, while
        // "ahead", one day, is never reached.
        Thread.sleep(20);
        Duration passed = Duration.ofMillis(1);
        Duration ahead = Duration.ofDays(1);

        // With 2 idle and a minimum of 2 nothing is evicted, even though both times have passed.
        // The other cases use a minimum of 1, so an idle count of 2 is above it.
        assertFalse("at or under the minimum it stays", policy.evict(new EvictionConfig(passed, passed, 2), idle, 2));
        assertTrue("soft idle time above the minimum", policy.evict(new EvictionConfig(ahead, passed, 1), idle, 2));
        assertTrue("hard idle time", policy.evict(new EvictionConfig(passed, ahead, 1), idle, 2));
        assertFalse("neither idle time passed", policy.evict(new EvictionConfig(ahead, ahead, 1), idle, 2));
    }
}
