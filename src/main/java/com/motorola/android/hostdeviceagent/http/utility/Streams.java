package com.motorola.android.hostdeviceagent.http.utility;

import com.motorola.android.hostdeviceagent.utility.Cache;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic stream handling.
 */
public class Streams
{
    /**
     * Every pooled buffer has this size. copy(InputStream, OutputStream, long) also caps each read
     * at it, which keeps its int cast in range.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192; // 8k
    private static final int MAX_BUFFER_CNT = 10;
    private static Cache<byte[]> mBufferCache = null;

    private static final String TAG = "Streams";

    /**
     * Builds the shared pool of MAX_BUFFER_CNT buffers once, when the class loads, so copies reuse
     * 8 KB arrays instead of allocating one per call.
     */
    static
    {
        mBufferCache = new Cache<byte[]>();
        for (int i = 0; i < MAX_BUFFER_CNT; ++i)
        {
            mBufferCache.addCacheEntry(new byte[Streams.DEFAULT_BUFFER_SIZE]);
        }
    }

    /**
    * Efficiently copies all remaining bytes in an InputStream to an
    * OutputStream. The OutputStream is flushed and closed afterwards.
    * 
    * @param is The InputStream 
    * @param os The OutputStream to write to 
    * @return The number of bytes written 
    * 
    * @throws IOException If an IO error occurs 
    */
    public static long copy(InputStream is, OutputStream os) throws IOException
    {
        long total = 0;
        int current;
        byte[] data = null;
        
        try
        {
            data = mBufferCache.getEntry();
            // Runs until read() returns -1. A read of 0 bytes writes nothing and the loop
            // continues. Only os is closed here; is stays open.
            while ((current = is.read(data)) >= 0)
            {
                os.write(data, 0, current);
                total += current;
            }
    
            os.flush();
            os.close();
        }
        finally
        {
            // Runs even when a read or write throws, so the borrowed buffer always goes back to
            // the pool.
            mBufferCache.releaseEntry(data);
        }
        
        return total;
        
    } // copy()

    /**
     * Copies exactly len bytes from an InputStream to an OutputStream.
     * The input and output streams are NOT closed.
     * 
     * @param in The InputStream to read from
     * @param out The OutputStream to write to
     * @param len The number of bytes to copy
     * @return The number of bytes copied
     * @throws IOException If an IO error occurs or the stream ends before
     *         len bytes were read
     */
    public static long copy(InputStream in, OutputStream out, long len) throws IOException
    {
        long tot = 0;
        // Never asks for more than len bytes in total. For len = 20000 the reads request 8192,
        // 8192 and then 3616 bytes. After a short read, the next request is recomputed from len -
        // tot.
        long maxread = (len > DEFAULT_BUFFER_SIZE) ? DEFAULT_BUFFER_SIZE : len;
        int br;
        byte[] buffer = null;
        
        try
        {
            buffer = mBufferCache.getEntry();
            while (tot < len)
            {
                br = in.read(buffer, 0, (int)maxread);
                // Input that ends before len bytes is an error. Bytes already copied stay written
                // to out.
                if (br == -1)
                {
                    Log.w(TAG, "copyStream: End of stream reached before done copying!");
                    throw new IOException("End of stream reached before done copying");
                }
                
                tot += br;
                out.write(buffer, 0, br);
                
                if ((len - tot) > DEFAULT_BUFFER_SIZE)
                {
                    maxread = DEFAULT_BUFFER_SIZE;
                }
                else
                {
                    maxread = len - tot;
                }
            }
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "copyStream exception: " + ioe.toString());
            throw ioe;
        }
        finally
        {
            mBufferCache.releaseEntry(buffer);
        }
        
        return tot;
        
    } // copy()
    
    public static void copyStreamChunked(InputStream in, OutputStream out) throws IOException
    {
        // Copies everything read through a ChunkedInputStream wrapped around in, until it reports
        // -1. Neither stream is closed.
        ChunkedInputStream cis = new ChunkedInputStream(in);

        int br = 0;
        int tot = 0;
        byte[] buffer = null;

        try
        {
            buffer = mBufferCache.getEntry();
            while (br != -1)
            {
                br = cis.read(buffer);
                if (br != -1)
                {
                    tot += br;
                    out.write(buffer, 0, br);
                }
            }
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "copyStream exception: " + ioe.toString());
            throw ioe;
        }
        finally
        {
            mBufferCache.releaseEntry(buffer);
        }
        
    } // copyStreamChunked()

} // class Streams
