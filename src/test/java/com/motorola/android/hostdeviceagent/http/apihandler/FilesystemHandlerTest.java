/*
 * Exercises POST /filesystem against the app's files directory: multipart uploads with naming,
 * overwrite, path containment and size checks, plus form-urlencoded c=2 delete and c=3 copy
 * commands. Replies are matched as regular expressions through assertReply, and pathReply builds
 * the exact JSON body naming the file the handler chose. Contents, and whether the process still
 * holds a file open, are checked on disk after the requests.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** POST /filesystem uploads, deletes and copies files. */
public class FilesystemHandlerTest extends RunningApp {
    private final File mDir = mApp.getFilesDir();

    /**
     * The JSON body escapes each '/' as '\/', and Pattern.quote keeps dots and parentheses in
     * names such as a(1).txt from acting as regex syntax.
     */
    private static String pathReply(File f) {
        return "HTTP/1.1 200 OK.*\r\n\r\n"
                + Pattern.quote("{\"file\":{\"path\":\"" + f.getPath().replace("/", "\\/") + "\"}}\n");
    }

    private File file(String name, String content) throws Exception {
        File f = new File(mDir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private String post(String... params) throws Exception {
        return host.post("/filesystem", params);
    }

    /** Whether this process (the app's) holds the file open. */
    private static boolean isOpen(File f) throws Exception {
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open;
        // comparing against the canonical path lets a symlinked files directory still match, and
        // unreadable entries count as no match.
        Path target = f.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void uploadSavesTheFilePartUnderAFreeNameUnlessOverwriting() throws Exception {
        String url = host.url("/filesystem");
        assertReply(pathReply(new File(mDir, "a.txt")), host.upload(url, "filename=\"a.txt\"", "one".getBytes()));
        // A second upload under a taken name gets the free name a(1).txt, while o=t in the
        // disposition overwrites a.txt instead.
        assertReply(pathReply(new File(mDir, "a(1).txt")), host.upload(url, "filename=\"a.txt\"", "two".getBytes()));
        assertReply(pathReply(new File(mDir, "a.txt")), host.upload(url, "filename=\"a.txt\"; o=t", "three".getBytes()));
        assertEquals("three", read(new File(mDir, "a.txt")));
        assertEquals("two", read(new File(mDir, "a(1).txt")));
        // The file saved under the new name must already be closed when the reply arrives.
        assertFalse(isOpen(new File(mDir, "a(1).txt")));

        // A part whose boundary follows its blank line at once is an empty file
        assertReply(pathReply(new File(mDir, "empty.txt")), host.curl("-i", "--max-time", "10", "-H", "Expect:",
                "-H", "Content-Type: multipart/form-data; boundary=BOUNDARY", "--data-binary",
                "--BOUNDARY\r\nContent-Disposition: form-data; name=\"FILE\"; filename=\"empty.txt\"\r\n\r\n--BOUNDARY--\r\n", url));
        assertEquals(0, new File(mDir, "empty.txt").length());
    }

    @Test
    public void uploadStaysInsideTheFilesDirectory() throws Exception {
        String url = host.url("/filesystem");
        File outside = mDir.getParentFile();
        // Both a ../ name and an absolute path outside the files directory are refused with 500,
        // and neither file is created there.
        assertReply("HTTP/1.1 500 .*", host.upload(url, "filename=\"../up.txt\"", "x".getBytes()));
        assertReply("HTTP/1.1 500 .*", host.upload(url, "filename=\"" + outside + "/abs.txt\"", "x".getBytes()));
        assertFalse(new File(outside, "up.txt").exists());
        assertFalse(new File(outside, "abs.txt").exists());
        // A relative subdirectory name is still allowed and lands under the files directory.
        assertReply(pathReply(new File(mDir, "sub/in.txt")), host.upload(url, "filename=\"sub/in.txt\"", "x".getBytes()));
    }

    @Test
    public void uploadChecksTheAnnouncedSize() throws Exception {
        String url = host.url("/filesystem");
        // With v=t the announced size s is checked against the bytes received: 5 of 5 passes, 5 of
        // 9 answers 409 and keeps the file unless r=t asks for removal, and a non-numeric s
        // answers 400.
        assertReply(pathReply(new File(mDir, "ok.txt")), host.upload(url, "filename=\"ok.txt\"; v=t; s=5", "12345".getBytes()));
        assertReply("HTTP/1.1 409 Conflict.*File size mismatch, file kept",
                host.upload(url, "filename=\"kept.txt\"; v=t; s=9", "12345".getBytes()));
        assertTrue(new File(mDir, "kept.txt").exists());
        assertReply("HTTP/1.1 409 Conflict.*File size mismatch, file removed",
                host.upload(url, "filename=\"gone.txt\"; v=t; s=9; r=t", "12345".getBytes()));
        assertFalse(new File(mDir, "gone.txt").exists());
        assertReply("HTTP/1.1 400 Bad Request.*Bad file size", host.upload(url, "filename=\"b.txt\"; v=t; s=x", "1".getBytes()));
        // A form field sent without a filename gives the handler no path to save to.
        assertReply("HTTP/1.1 500 Internal Server Error.*Failed to get file path",
                host.curl("-i", "--max-time", "10", "-F", "FILE=hello", url));
    }

    @Test
    public void largeUploadLeavesTheConnectionReadyForTheNextRequest() throws Exception {
        byte[] data = new byte[50000];
        new Random(1).nextBytes(data);
        String reply = host.upload(host.url("/filesystem"), "filename=\"big.bin\"", data,
                "-w", "[%{num_connects}]", "--next", "-s", "-i", "-w", "[%{num_connects}]", host.url("/meta"));
        // --next sends GET /meta after the upload; num_connects of 1 and then 0 shows it reused
        // the upload's connection, so the upload left the stream positioned at the next request.
        assertReply(pathReply(new File(mDir, "big.bin")) + "\\[1\\]HTTP/1.1 200 OK.*\\[0\\]", reply);
        assertArrayEquals(data, Files.readAllBytes(new File(mDir, "big.bin").toPath()));
    }

    @Test
    public void deleteRemovesAFileOrAnEmptyDirectory() throws Exception {
        File f = file("del.txt", "x");
        // The command comes in a form-urlencoded body
        assertReply("HTTP/1.1 200 OK.*CONTENT-LENGTH: 0.*", post("c=2", "src=" + f.getPath()));
        assertFalse(f.exists());
        // Deleting again finds nothing; a missing src, a non-empty directory and an unknown
        // command are each refused with 400.
        assertReply("HTTP/1.1 400 Bad Request.*No such file", post("c=2", "src=" + f.getPath()));
        assertReply("HTTP/1.1 400 Bad Request.*File path not given", post("c=2"));
        File full = file("full/x.txt", "x").getParentFile();
        assertReply("HTTP/1.1 400 Bad Request.*Directory not empty", post("c=2", "src=" + full.getPath()));
        assertReply("HTTP/1.1 400 Bad Request.*Unsupported POST command", post("c=9"));
    }

    @Test
    public void copyGoesIntoADirectoryToANewFileBesideOrOverAnExistingOne() throws Exception {
        String src = "src=" + file("c.txt", "copy me").getPath();
        new File(mDir, "into").mkdir();
        // A directory destination keeps the source name inside it and the reply names the new
        // file, whereas a path in a directory that does not yet exist is written there and
        // answered with an empty body.
        assertReply(pathReply(new File(mDir, "into/c.txt")), post("c=3", src, "dest=" + mDir + "/into"));
        assertReply("HTTP/1.1 200 OK.*CONTENT-LENGTH: 0.*", post("c=3", src, "dest=" + mDir + "/new/d.txt"));
        assertEquals("copy me", read(new File(mDir, "new/d.txt")));
        File old = file("old.txt", "old");
        // An existing destination is left alone and the copy goes to old(1).txt unless o=t is
        // given, which overwrites it and answers with an empty body.
        assertReply(pathReply(new File(mDir, "old(1).txt")), post("c=3", src, "dest=" + old));
        assertEquals("old", read(old));
        assertReply("HTTP/1.1 200 OK.*CONTENT-LENGTH: 0.*", post("c=3", src, "dest=" + old, "o=t"));
        assertEquals("copy me", read(old));

        // Missing dest, a missing source and a directory as source are each 400 with their own
        // message.
        assertReply("HTTP/1.1 400 Bad Request.*File path not given", post("c=3", src));
        assertReply("HTTP/1.1 400 Bad Request.*No such file", post("c=3", "src=" + mDir + "/none", "dest=" + old));
        assertReply("HTTP/1.1 400 Bad Request.*Invalid file", post("c=3", "src=" + mDir, "dest=" + old));
    }
}
