/*
 * Drives one server, booted for the whole class on a free port, mostly through TestServers.call
 * over HTTP/1.1, with the HTTP/2 modes used where streams are under test. The helpers build a
 * request from a body and name/value header pairs, post it and read the text back, or take the
 * "sys" map the echo service returns, so most tests check what the service saw. A few tests skip
 * the network and run server pieces directly or on embedded channels: multipart parsing,
 * RestResponse and the HTTP/2 service handler.
 */
package com.ai.aif.csf.protocol.restful.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.protocol.restful.TestServers;
import com.ai.aif.csf.protocol.restful.server.builder.RequestBuilder;
import com.ai.aif.csf.protocol.restful.server.builder.RestParamBuilder;
import com.ai.aif.csf.protocol.restful.server.rest.Http2ServiceHandler;
import com.ai.aif.csf.protocol.restful.server.rest.Http2ServiceHandlerBuilder;
import com.ai.aif.csf.protocol.restful.server.rest.RestResponse;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestServerTest {

    /**
     * Service calls go to /csf/ followed by the service code.
     */
    private static final String ECHO_URI = "/csf/" + TestServers.ECHO;

    private static int port;

    private static RestServer server;

    @BeforeClass
    public static void boot() throws Exception {
        port = TestServers.freePort();
        server = TestServers.boot(port);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static FullHttpResponse send(String mode, HttpMethod method, String uri, String body, String... headers)
        throws Exception {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri,
            Unpooled.copiedBuffer(body, CharsetUtil.UTF_8));
        // Headers arrive as name, value pairs, so an even count is expected.
        for (int i = 0; i < headers.length; i += 2) {
            request.headers().set(headers[i], headers[i + 1]);
        }
        // Five seconds; null comes back if no answer arrives in that time.
        return TestServers.call(port, mode, request, 5000);
    }

    private static String post(String uri, String body, String... headers) throws Exception {
        return send("http1", HttpMethod.POST, uri, body, headers).content().toString(CharsetUtil.UTF_8);
    }

    private static JSONObject sysParams(String uri, String... headers) throws Exception {
        return JSON.parseObject(post(uri, "{\"item\":\"apple\"}", headers)).getJSONObject("sys");
    }

    @Test
    public void starterServesUntilStoppedAndFailsOnABusyPort() throws Exception {
        // A port of its own, since the class's server already holds the shared one.
        int ownPort = TestServers.freePort();
        // The starter's boot takes its port from this property, as TestServers.boot does.
        System.setProperty("server.port", String.valueOf(ownPort));
        // main runs on its own thread because it blocks in waitToClose while the server serves.
        Thread main = new Thread(() -> {
            try {
                CsfRestfulStarter.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        main.start();
        RestServer started = server;
        // Polls every 100 ms for up to 100 rounds, about 10 s, until the module manager holds a
        // RestServer other than the class's own, which means the starter's server is registered.
        for (int i = 0; i < 100 && started == server; i++) {
            Thread.sleep(100);
            started = (RestServer) ModuleManager.get(RestServer.class);
        }
        FullHttpResponse live = TestServers.call(ownPort, "http1", new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
            HttpMethod.GET, "/csf/csf_CheckService_liveness"), 5000);
        assertEquals(HttpResponseStatus.OK, live.status());
        assertTrue("waitToClose blocks while the server runs", main.isAlive());

        try {
            // Booting again on the same port makes RestServer's bind fail, and its constructor
            // rethrows that failure as an IllegalStateException whose cause is the BindException.
            TestServers.boot(ownPort);
            fail("a second server on a busy port must not start");
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof BindException);
        }

        // Stopping the started server closes its channel, which lets waitToClose, and so main,
        // return within the 5 s join.
        started.stop();
        main.join(5000);
        assertFalse("waitToClose returns once the server is stopped", main.isAlive());
    }

    @Test
    public void probesAnswerOk() throws Exception {
        for (String probe : new String[] {"/csf/csf_CheckService_liveness", "/csf/csf_CheckService_readiness"}) {
            FullHttpResponse response = send("http1", HttpMethod.GET, probe, "");
            assertEquals(HttpResponseStatus.OK, response.status());
            assertEquals("OK", response.content().toString(CharsetUtil.UTF_8));
        }
    }

    @Test
    public void jsonCallReachesTheServiceAndAnswersJson() throws Exception {
        FullHttpResponse response = send("http1", HttpMethod.POST, ECHO_URI, "{\"item\":\"apple\"}");
        assertEquals(HttpResponseStatus.OK, response.status());
        assertTrue(response.headers().get("content-type").startsWith("application/json"));
        JSONObject answer = JSON.parseObject(response.content().toString(CharsetUtil.UTF_8));
        assertEquals("apple", answer.getJSONObject("busi").getString("item"));
        // identity means the body was sent uncompressed.
        assertEquals("identity", response.headers().get("content-encoding"));

        // Percent signs and ampersands would be misread if the body were decoded as a form; the
        // JSON body must reach the service unchanged.
        String notAForm = "{\"item\":\"50% off & more\"}";
        assertEquals("50% off & more", JSON.parseObject(post(ECHO_URI, notAForm)).getJSONObject("busi").getString("item"));
    }

    @Test
    public void multipartUploadsKeepTheirContentSmallOrLarge() throws Exception {
        // 20,000 characters, so the two parts differ widely in size; each file part must come back
        // as a byte array holding its exact content.
        String large = StringUtils.repeat("pear", 5000);
        String body = "--b\r\nContent-Disposition: form-data; name=\"small\"; filename=\"s.txt\"\r\n\r\napple\r\n"
            + "--b\r\nContent-Disposition: form-data; name=\"large\"; filename=\"l.txt\"\r\n\r\n" + large + "\r\n--b--\r\n";
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, ECHO_URI,
            Unpooled.copiedBuffer(body, CharsetUtil.UTF_8));
        request.headers().set(HttpHeaderNames.CONTENT_TYPE, "multipart/form-data; boundary=b");
        // Parsed straight from the request, with no server involved.
        RestParamBuilder params = RestParamBuilder.newBuilder(request, false);
        assertEquals("apple", new String((byte[]) params.getObjParam("small"), CharsetUtil.UTF_8));
        assertEquals(large, new String((byte[]) params.getObjParam("large"), CharsetUtil.UTF_8));
    }

    @Test
    public void responsesSendAFileAndSendErrorsWithoutARequest() throws Exception {
        // An embedded channel with one pass-through handler gives RestResponse a real context
        // whose writes can be read back with readOutbound.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, ECHO_URI,
            Unpooled.copiedBuffer("{}", CharsetUtil.UTF_8));
        request.headers().set("X-Forwarded-For", "127.0.0.1");
        File file = File.createTempFile("answer", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "apple".getBytes(CharsetUtil.UTF_8));
        // With a request built from the channel, setContent(file) followed by send writes a full
        // response carrying the file's bytes.
        new RestResponse(channel.pipeline().firstContext(), RequestBuilder.build(channel.pipeline().firstContext(),
            request)).setContent(file).send();
        FullHttpResponse sent = channel.readOutbound();
        assertEquals("apple", sent.content().toString(CharsetUtil.UTF_8));

        // Setting content alone sends nothing, as the next read shows: the only queued response is
        // the one from sendError.
        new RestResponse(channel.pipeline().firstContext(), null).setJsonContent("{}");
        new RestResponse(channel.pipeline().firstContext(), null).sendError(HttpResponseStatus.NOT_FOUND, "gone");
        sent = channel.readOutbound();
        assertEquals(HttpResponseStatus.NOT_FOUND, sent.status());
        assertEquals("gone", sent.content().toString(CharsetUtil.UTF_8));
        assertFalse("no keep-alive without a request", channel.isOpen());
    }

    @Test
    public void xmlCallReachesTheServiceAndAnswersXml() throws Exception {
        // A body starting with "<" gets an XML answer rooted at <xml>.
        String answer = post(ECHO_URI, "<req><item>apple</item></req>");
        assertTrue(answer, answer.startsWith("<xml>"));
        assertTrue(answer, answer.contains("<busi><item>apple</item></busi>"));
    }

    @Test
    public void unknownServiceAnswersTheExceptionMapInTheCallersFormat() throws Exception {
        // The unknown code is answered as a map with resultCode and exceptionMessage, serialized
        // in the format the body arrived in.
        JSONObject json = JSON.parseObject(post("/csf/nobody_Service_here", "{\"item\":\"apple\"}"));
        assertEquals("SERVICE_NOT_FOUND", json.getString("resultCode"));
        assertTrue(json.getString("exceptionMessage").contains("nobody_Service_here"));

        String xml = post("/csf/nobody_Service_here", "<req><item>apple</item></req>");
        assertTrue(xml, xml.startsWith("<xml>") && xml.contains("<resultCode>SERVICE_NOT_FOUND</resultCode>"));

        // The bare root path carries no service code and gets the same not-found answer.
        assertEquals("SERVICE_NOT_FOUND", JSON.parseObject(post("/", "{\"item\":\"apple\"}")).getString("resultCode"));
    }

    @Test
    public void http2CallsAnswerOnTheRequestsStream() throws Exception {
        // The upgrade request becomes stream 1, which the HTTP/2 standard assigns to a request
        // sent before an h2c upgrade. The answer names that stream in x-http2-stream-id.
        FullHttpResponse upgraded = send("upgrade", HttpMethod.POST, ECHO_URI, "{\"item\":\"apple\"}");
        assertEquals("1", upgraded.headers().get("x-http2-stream-id"));
        assertEquals("apple", JSON.parseObject(upgraded.content().toString(CharsetUtil.UTF_8))
            .getJSONObject("busi").getString("item"));

        // With prior knowledge the client picks stream 5 through the header, an odd id as client
        // streams must have, and the answer comes back on that stream.
        FullHttpResponse prior = send("prior", HttpMethod.POST, ECHO_URI, "<req><item>pear</item></req>",
            "x-http2-stream-id", "5");
        assertEquals("5", prior.headers().get("x-http2-stream-id"));
        assertTrue(prior.content().toString(CharsetUtil.UTF_8).contains("<item>pear</item>"));

        // Added first, the adapter sits below the handler on the outbound path, so it sees every
        // frame the handler writes.
        Http2ServiceHandler handler = new Http2ServiceHandlerBuilder(1024).build();
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                ByteBuf frame = (ByteBuf) msg;
                if (frame.readableBytes() == 9 && frame.getByte(3) == 0) { // the header of a DATA frame
                    frame.release();
                    promise.setFailure(new IOException("data frame not written"));
                } else {
                    ctx.write(msg, promise);
                }
            }
        }, handler);
        // Stream 3 is opened as the remote peer's, so the handler has a live stream to answer on.
        handler.connection().remote().createStream(3, false);
        FullHttpResponse answer = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
            Unpooled.copiedBuffer("answer", CharsetUtil.UTF_8));
        answer.headers().set("x-http2-stream-id", "3");
        // EmbeddedChannel runs writes at once, so the future is settled on return. Its failure
        // shows that an error on the DATA frame reaches the caller's write future.
        ChannelFuture written = channel.writeAndFlush(answer);
        assertTrue(written.isDone());
        assertFalse("a failed DATA frame fails the write", written.isSuccess());
    }

    @Test
    public void versionIsTheCsfVersionHeaderElseOnePointZero() throws Exception {
        // Without the header, the service sees version 1.0.
        assertEquals("1.0", JSON.parseObject(post(ECHO_URI, "{}")).getString("version"));
        assertEquals("2.1", JSON.parseObject(post(ECHO_URI, "{}", "csf_version", "2.1")).getString("version"));
    }

    @Test
    public void uuidComesFromTheQueryElseIsGenerated() throws Exception {
        assertEquals("42", sysParams(ECHO_URI + "?uuid=42").getString("uuid"));
        // A generated uuid is 32 lowercase hex characters.
        assertTrue(sysParams(ECHO_URI).getString("uuid").matches("[0-9a-f]{32}"));
    }

    @Test
    public void appNameComesFromItsHeaderElseTheAppQuery() throws Exception {
        // The header wins when both the header and the query are present.
        assertEquals("shop", sysParams(ECHO_URI + "?app=query", "csf.app.name", "shop").getString("csf.app.name"));
        assertEquals("query", sysParams(ECHO_URI + "?app=query").getString("csf.app.name"));
    }

    @Test
    public void appIpIsTheFirstRealForwardedAddressElseThePeer() throws Exception {
        // "unknown" is skipped and the first real entry wins over the later ones; without the
        // header, the peer address is used.
        assertEquals("203.0.113.7", sysParams(ECHO_URI, "X-Forwarded-For", "unknown, 203.0.113.7, 198.51.100.1")
            .getString("csf.app.ip"));
        assertEquals("127.0.0.1", sysParams(ECHO_URI).getString("csf.app.ip"));
    }

    @Test
    public void serializeTypeIsDetectedWithoutAHeader() throws Exception {
        // A leading byte order mark does not stop the body being read as JSON, and leading
        // whitespace does not stop it being read as XML.
        String bomJson = "\uFEFF{\"item\":\"apple\"}";
        assertEquals("apple", JSON.parseObject(post(ECHO_URI, bomJson)).getJSONObject("busi").getString("item"));
        assertTrue(post(ECHO_URI, " \r\n\t<req><item>pear</item></req>").contains("<item>pear</item>"));
    }

    @Test
    public void xmlEntitiesAreRefusedNeverExpanded() throws Exception {
        String external = "<?xml version=\"1.0\"?><!DOCTYPE req [<!ENTITY e SYSTEM \"file:///etc/hostname\">]>"
            + "<req><item>&e;</item></req>";
        String internal = "<?xml version=\"1.0\"?><!DOCTYPE req [<!ENTITY e \"expanded\">]><req><item>&e;</item></req>";
        for (String body : new String[] {external, internal}) {
            FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, ECHO_URI,
                Unpooled.copiedBuffer(body, CharsetUtil.UTF_8));
            // A null here means no answer came within 1000 ms. Both the external and the internal
            // entity forms must end this way.
            assertNull("the service must not run", TestServers.call(port, "http1", request, 1000));
        }
    }
}
