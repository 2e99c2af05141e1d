package com.motorola.android.hostdeviceagent.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CMDExecute {
    private static final String TAG = "CMDExecute";

    /**
     * execute the CMD with CMD specified.
     * @param cmd CMD to execute
     * @param directory Directory where the CMD to execute
     * @return the string of result
     */
    public synchronized static String run(String[] cmd, String directory) {
        // Both overloads are static synchronized, so only one command at a time runs through this
        // class, and the lock is held until its output ends.
        return run(cmd, directory, false);
    }

    /**
     * execute the CMD with CMD specified.
     * @param cmd CMD to execute
     * @param directory Directory where the CMD to execute
     * @param redirErr redirect error
     * @return the string of result
     */
    public synchronized static String run(String[] cmd, String directory,
            boolean redirErr) {
        // Stays empty when the command cannot be started or its output cannot be read, so callers
        // cannot tell a failure from a command that printed nothing.
        String result = "";
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            // A null directory starts no process and returns the empty string.
            if (directory != null) {
                builder.directory(new File(directory));
                // When redirErr is true, stderr is merged into the returned text. Otherwise stderr
                // is read and dropped on its own thread, so a full pipe never blocks the command.
                builder.redirectErrorStream(redirErr);

                final Process process = builder.start();
                if (!redirErr) {
                    new Thread() {
                        @Override
                        public void run() {
                            byte[] dropped = new byte[1024];
                            try {
                                while (process.getErrorStream().read(dropped) != -1);
                            } catch (IOException e) {
                                // closed with the process
                            }
                        }
                    }.start();
                }
                InputStream in = process.getInputStream();
                // Decoded once at the end, so a character split between two reads stays whole
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] re = new byte[1024];
                try {
                    int readNum;
                    while ((readNum = in.read(re)) != -1) {
                        out.write(re, 0, readNum);
                    }
                    result = out.toString();
                } catch (IOException e) {
                    // A read failure throws away any output already collected.
                    result = "";
                    Log.e(TAG, "IOException" + e);
                } finally {
                    in.close();
                    process.getOutputStream().close();
                    process.destroy();
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException" + e);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "IndexOutOfBoundsException" + e);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException" + e);
        } catch (IOException e) {
            Log.e(TAG, "IOException" + e);
        }

        return result;
    }
}
