/*
 * Every test builds its input from a string, so each byte a stream reads, and each byte it leaves
 * on the source, can be checked exactly.
 */
package com.motorola.android.hostdeviceagent.http.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** The request body streams: line reading, chunk decoding, and closing that keeps the socket. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    private static PushbackInputStream socket(String data) {
        return new PushbackInputStream(new ByteArrayInputStream(data.getBytes()), 16);
    }

    @Test
    public void readLineStopsAtNewlineOrLengthAndGivesMinusOneAtEnd() throws IOException {
        HandlerInputStream in = new HandlerInputStream(socket("ab\r\ncdef\ng"), false);
        byte[] b = new byte[8];
        assertEquals(4, in.readLine(b, 0, 8));
        assertEquals("ab\r\n", new String(b, 0, 4));
        // Capped at three bytes, the read stops mid-line at "cde" and writes from offset 1. The
        // next read returns the rest of the line, "f\n", as 2.
        assertEquals(3, in.readLine(b, 1, 3));
        assertEquals("cde", new String(b, 1, 3));
        assertEquals(2, in.readLine(b, 0, 8));
        // The last line has no newline, so its one byte comes back alone, and only the following
        // call gives -1.
        assertEquals(1, in.readLine(b, 0, 8));
        assertEquals(-1, in.readLine(b, 0, 8));
    }

    @Test
    public void closingLeavesTheSocketStreamReadable() throws IOException {
        PushbackInputStream socket = socket("body\nGET / HTTP/1.1");
        HandlerInputStream in = new HandlerInputStream(socket, false);
        in.readLine(new byte[8], 0, 8);
        in.close();
        // Only "body\n" was consumed, so the next request's first byte is still waiting on the
        // socket.
        assertEquals('G', socket.read());
    }

    private static String dechunk(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Streams.copyStreamChunked(new ByteArrayInputStream(data.getBytes()), out);
        return out.toString();
    }

    @Test
    public void chunksAreJoinedUpToTheLastChunkAndTrailer() throws IOException {
        // Chunk sizes are hex, so A is ten bytes, and the ";ext=1" extension is skipped. The zero
        // chunk and its trailer end the body.
        InputStream socket = new ByteArrayInputStream(
                "5;ext=1\r\nhello\r\nA\r\n, chunked!\r\n0\r\nX-Trailer: 1\r\n\r\nNEXT".getBytes());
        ChunkedInputStream in = new ChunkedInputStream(socket);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        assertEquals("hello, chunked!", out.toString());
        assertEquals(-1, in.read(b));
        in.close();
        // The trailer and its blank line were consumed but nothing after them, so the socket is
        // left at NEXT.
        assertEquals('N', socket.read());
    }

    @Test
    public void badChunkFramingIsAnError() {
        // The three inputs are a size that is not hex, a chunk with more bytes than its size
        // before the CRLF, and input that ends inside a chunk.
        assertThrows(IOException.class, () -> dechunk("zz\r\nhello\r\n0\r\n\r\n"));
        assertThrows(IOException.class, () -> dechunk("5\r\nhello!!\r\n0\r\n\r\n"));
        assertThrows(IOException.class, () -> dechunk("5\r\nhel"));
    }
}
