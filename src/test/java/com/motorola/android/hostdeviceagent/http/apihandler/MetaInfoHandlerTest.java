/*
 * Checks through GET /meta the reply format that all handlers share: the SERVER header built from
 * the OS name and version, an empty body, keep-alive and chunked bodies for HTTP/1.1 against a
 * plain body for HTTP/1.0, and the 400, 405 and 501 refusals.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GET /meta, and the HTTP core that every handler rests on. */
public class MetaInfoHandlerTest extends RunningApp {
    @Test
    public void metaAnswersWithTheServerVersions() throws Exception {
        String reply = host.curl("-i", host.url("/meta"));
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply, reply.contains("\r\nSERVER: " + System.getProperty("os.name") + "/"
                + System.getProperty("os.version") + " HDA-VER/1.0 HDA-API/1\r\n"));
        assertTrue(reply, reply.contains("\r\nCONTENT-LENGTH: 0\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\n"));
    }

    @Test
    public void http11KeepsTheConnectionAndChunksWhileHttp10GetsAPlainReply() throws Exception {
        // The second request reuses the first one's connection: no new connect
        assertEquals("{\"battery\":80}\n[1]{\"battery\":80}\n[0]", host.curl("-w", "[%{num_connects}]",
                host.url("/status?c=2"), host.url("/status?c=2")));
        // The chunk size F is hex for 15, the length of {"battery":80} plus its newline, and the
        // zero-size chunk followed by a blank line ends the body.
        String chunked = host.curl("-i", "--raw", host.url("/status?c=2"));
        assertTrue(chunked, chunked.contains("TRANSFER-ENCODING: chunked\r\n")
                && chunked.endsWith("\r\n\r\nF\r\n{\"battery\":80}\n\r\n0\r\n\r\n"));
        String plain = host.curl("-i", "--raw", "--http1.0", host.url("/status?c=2"));
        // HTTP/1.0 gets no chunking, so the body follows the headers unframed.
        assertTrue(plain, plain.startsWith("HTTP/1.0 200 OK\r\n") && !plain.contains("TRANSFER-ENCODING")
                && plain.endsWith("\r\n\r\n{\"battery\":80}\n"));
    }

    @Test
    public void requestsNoHandlerTakesAreRefused() throws Exception {
        // An unknown path is 400, a known path with an unhandled method is 405, and a method name
        // the server does not know is 501, reported as UNKNOWN.
        assertTrue(host.curl("-i", host.url("/nothing")).startsWith("HTTP/1.1 400 Bad Request"));
        assertTrue(host.curl("-i", "-X", "DELETE", host.url("/meta")).startsWith("HTTP/1.1 405 Method Not Allowed"));
        String reply = host.curl("-i", "-X", "BREW", host.url("/meta"));
        assertTrue(reply, reply.startsWith("HTTP/1.1 501 Not Implemented")
                && reply.endsWith("Method UNKNOWN is not defined or supported"));
    }
}
