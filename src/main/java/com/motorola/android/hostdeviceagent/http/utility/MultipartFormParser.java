package com.motorola.android.hostdeviceagent.http.utility;

import com.motorola.android.hostdeviceagent.http.HttpMessage;
import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.utility.FileUtils;
import com.motorola.android.hostdeviceagent.utility.IOUtilities;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A parser for HTTP POST "multipart/form-data".
 */
public class MultipartFormParser {

    private static final String MULTIPART_FORMDATA_CONTENTTYPE = "multipart/form-data";

    private static final String BOUNDARY_PREFIX = "--";

    private static final String BOUNDARY_SUFFIXLAST = "--";

    private static final String CONTENTTYPE = "content-type";

    private static final String CONTENTDISPOSITION = "content-disposition";

    private static final String PARAMETER_BOUNDARY = "boundary";

    private static final String PARAMETER_NAME = "name";

    private static final String PARAMETER_FILENAME = "filename";

    private static final String PARAMETER_UPLOAD_OPTION = "o";

    private static final String PARAMETER_UPLOAD_OPTION_TRUE = "t";

    private static final int IO_BUFFER_SIZE = (8 * 1024);

    private static final int STRINGBUILDER_BUFFER_SIZE = 256;

    public static final String TAG = "MultipartFormParser";

    public static final String __QUERY_KEY = "QUERY";

    public static final String __UPLOAD_MEDIAFILE_KEY = "MEDIAFILE";

    public static final String __UPLOAD_FILE_KEY = "FILE";

    public static final String __IMAGE_STREAM = "IMAGE-STREAM";

    public static final String __UPLOAD_CID_KEY = "cid";

    // max number of headers for one part
    private static final int MAX_PART_HEADERS = 10;

    private String mBoundary;

    private String mLastBoundary;

    private byte[] mBuffer;

    private StringBuilder mLineBuilder;

    private HandlerInputStream mRequestInputStream;

    private Map<String, Map<String, String>> mParameters = new HashMap<String, Map<String, String>>();

    private Map<String, File> mFiles = new HashMap<String, File>();

    private Map<String, ByteArrayOutputStream> mBinStreams = new HashMap<String, ByteArrayOutputStream>();

    private Map<String, String> mContentType = new HashMap<String, String>();

    private File mDirectory;

    private static final String READ_REQUEST_ERROR = "Failed to read request input stream.";

    public static boolean isMultipartFormDataRequest(HttpMessage request) {
        boolean isMultiform = false;

        String contentType = request.getContentType();

        if (contentType != null) {
            if (contentType.contains(MULTIPART_FORMDATA_CONTENTTYPE) &&
                contentType.contains(PARAMETER_BOUNDARY)) {
                isMultiform = true;
            }
        }

        return isMultiform;
    }

    public MultipartFormParser(HttpTransaction trans, HandlerInputStream inputStream,
            File dir) throws IOException, IllegalArgumentException {

        HttpMessage request = trans.getRequest();
        String contentType = request.getContentType();

        // This request is not a multi-part form data request
        if ((contentType == null) || (!contentType.contains(MULTIPART_FORMDATA_CONTENTTYPE))) {
            throw new IllegalArgumentException("Invalid Content-Type.");
        }

        mDirectory = dir;
        mBoundary = extractParameterValue(contentType, PARAMETER_BOUNDARY);

        if (mBoundary == null) {
            throw new IllegalArgumentException("Null boundary.");
        }

        try {
            // Set boundary.
            mBoundary = BOUNDARY_PREFIX + mBoundary;
            mLastBoundary = new StringBuilder(mBoundary).append(BOUNDARY_SUFFIXLAST).toString();

            // Prepare for parsing
            mBuffer = new byte[IO_BUFFER_SIZE];
            mRequestInputStream = inputStream;

            // Create a string builder to save a line of string
            mLineBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);

            // The first boundary
            while (readLine(mRequestInputStream, mLineBuilder, mBuffer)) {
                if (mLineBuilder.indexOf(mBoundary) == 0) {
                    break;
                }
            }

            // Parse parts
            while (mLineBuilder.indexOf(mLastBoundary) < 0) {
                parseOnePart();
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e.getMessage());
        } finally {
            IOUtilities.closeStream(mRequestInputStream);
        }
    }

    private String parsePartHeader(StringBuilder[] sbHeaders, Map<String, String> sbAttributes) {
        String field = null;

        for (int i = 0; i < MAX_PART_HEADERS; i++) {
            StringBuilder sb = sbHeaders[i];

            if (sb == null) {
                break;
            }

            String lineString = sb.toString();

            if (lineString.toLowerCase().startsWith(CONTENTDISPOSITION)) {
                // split into segments, ignoring spaces around ;
                String[] segments = lineString.split("\\s*;\\s*");

                for (String s : segments) {
                    String[] pairs = s.split("\\s*=\\s*");

                    if (pairs.length == 2) {
                        pairs[1] = pairs[1].replaceAll("(^\"+|\"+$)", "");

                        if (pairs[0].equalsIgnoreCase(PARAMETER_NAME)) {
                            field = pairs[1];
                        }

                        sbAttributes.put(pairs[0], pairs[1]);
                    }
                }

                if (field != null) {
                    mParameters.put(field, sbAttributes);
                }
            }

            if (lineString.toLowerCase().startsWith(CONTENTTYPE)) {
                String[] output = lineString.split(":\\s*");
                if (output.length > 1 && field != null) {
                    mContentType.put(field, output[1].trim());
                }
            }
        }
        return field;
    }

    private ByteArrayOutputStream handleBinaryStreamUploading(File file) throws IOException {
        ByteArrayOutputStream bline = new ByteArrayOutputStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        BufferedOutputStream fout = null;

        if (file != null) {
            fout = new BufferedOutputStream(new FileOutputStream(file));
        }

        try {
            while (readLine(mRequestInputStream, bline, mBuffer)) {
                // Remove the last \r\n and check if it's a boundary
                if (bline.size() == (mLastBoundary.length() + 2) ||
                    bline.size() == (mBoundary.length() + 2)) {
                    String guard = new String(mBuffer, 0, bline.size());
                    if (guard.startsWith(mLastBoundary)) {
                        mLineBuilder.setLength(0);
                        mLineBuilder.append(mLastBoundary);
                        break;
                    } else if (guard.startsWith(mBoundary)) {
                        mLineBuilder.setLength(0);
                        mLineBuilder.append(mBoundary);
                        break;
                    }
                } else if (file != null && bout.size() > 0) {
                    // write the lines read so far, keeping the current line back
                    bout.writeTo(fout);
                    bout.reset();
                }
                bline.writeTo(bout);
                bline.reset();
            }
            byte[] out = bout.toByteArray();
            // write the last bytes except \r\n, which an empty part may lack
            int size = Math.max(bout.size() - 2, 0);
            bout.reset();
            bout.write(out, 0, size);

            if (file != null) {
                bout.writeTo(fout);
                fout.flush();
            }
        } catch (IOException ioe) {
            if (file != null) {
                Log.w(TAG, ioe.toString() + ", deleting " + file.getAbsolutePath());
                file.delete();
            }
            throw ioe;
        } finally {
            IOUtilities.closeStream(fout);
        }
        return bout;
    }

    private boolean isBinaryStreamUploading(String field) {
        boolean binary = false;

        if (field.equals(__UPLOAD_MEDIAFILE_KEY) || field.equals(__IMAGE_STREAM) ||
            field.equals(__UPLOAD_FILE_KEY)) {
            binary = true;
        }
        return binary;
    }

    /*
     * sbAttributes contains "name" and, when the part gives one, "filename"
     */
    private void parsePartBody(String field, Map<String, String> sbAttributes) throws IOException {

        String filename = sbAttributes.get(PARAMETER_FILENAME);
        String newFileName = filename;

        if (isBinaryStreamUploading(field)) {
            // Read and save the binary file
            if (filename != null && filename.length() > 0) {
                // Cut the path only keep the directory and file name
                int index = filename.lastIndexOf("\\");

                if (index > -1) {
                    // Construct the original file name
                    newFileName = mDirectory + "/" + filename.substring(index + 1);
                } else if (filename.startsWith("/") == false) {
                    // relative path
                    newFileName = mDirectory + "/" + filename;
                }

                // The file must stay inside the upload directory
                if (!new File(newFileName).getCanonicalPath().startsWith(
                        mDirectory.getCanonicalPath() + "/")) {
                    throw new IllegalArgumentException(filename + " is outside the upload directory.");
                }

                // Split into directory and file name
                String[] storage = newFileName.split("(?<=/)(?=[^/]*$)");
                File newDir = new File(storage[0]);
                //Check that the directory is created, exists, and is writable.
                newDir.mkdirs();
                if (!newDir.exists() || !newDir.canWrite() || !newDir.isDirectory()) {
                    throw new IllegalArgumentException(newDir.getPath() +
                            " is invalid or not writable.");
                }
                String option = sbAttributes.get(PARAMETER_UPLOAD_OPTION);
                // Keep the name as given when the upload option is set
                if (option != null && option.contentEquals(PARAMETER_UPLOAD_OPTION_TRUE)) {
                    filename = storage[1];
                } else {
                    filename = FileUtils.getFileName(newDir, storage[1]);
                }
                File file = new File(newDir, filename);
                handleBinaryStreamUploading(file);
                mFiles.put(field, file);
            } else {
                // No filename
                ByteArrayOutputStream bout = handleBinaryStreamUploading(null);
                mBinStreams.put(field, bout);
            }
        } else {
            // If fail to read all lines, throw an exception
            if (!readLine(mRequestInputStream, mLineBuilder, mBuffer)) {
                throw new IllegalArgumentException(READ_REQUEST_ERROR);
            }

            // Keep reading the query until the next boundary
            StringBuilder queryParameter = new StringBuilder();
            sbAttributes.clear();

            while (mLineBuilder.indexOf(mBoundary) < 0) {
                queryParameter.append(mLineBuilder);
                if (!readLine(mRequestInputStream, mLineBuilder, mBuffer)) {
                    throw new IllegalArgumentException(READ_REQUEST_ERROR);
                }
            }

            // Parse the ';'-separated key=value pairs
            String[] segments = queryParameter.toString().split("\\s*;\\s*");

            for (String seg : segments) {
                String[] pairs = seg.split("\\s*=\\s*");
                if (pairs.length == 2) {
                    pairs[1] = pairs[1].replaceAll("(^\"+|\"+$)", "");
                    sbAttributes.put(pairs[0], pairs[1]);
                }
            }
            // Put the parsed query into map
            mParameters.put(field, sbAttributes);
        }
    }

    private void parseOnePart() throws IOException {
        // Parse the headers
        if (!readLine(mRequestInputStream, mLineBuilder, mBuffer)) {
            throw new IllegalArgumentException(READ_REQUEST_ERROR);
        }

        StringBuilder[] sbHeaders = new StringBuilder[MAX_PART_HEADERS];

        int i = 0;

        // A blank line means the end of headers
        while (mLineBuilder.length() > 0) {
            if (i < MAX_PART_HEADERS) {
                sbHeaders[i] = new StringBuilder();
                sbHeaders[i].append(mLineBuilder);
                i++;
            }

            // No header if read-line fails
            if (!readLine(mRequestInputStream, mLineBuilder, mBuffer)) {
                throw new IllegalArgumentException(READ_REQUEST_ERROR);
            }
        }
        Map<String, String> sbAttributes = new HashMap<String, String>();
        String fieldName = parsePartHeader(sbHeaders, sbAttributes);

        // Parse the body
        parsePartBody(fieldName, sbAttributes);
    }

    /* ================== public functions ====================== */
    /**
     * Returns all the field names in this part.
     * 
     * @return fields
     */
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(mParameters.keySet());
    }

    public String getParameter(String field, String key) {
        return mParameters.get(field).get(key);
    }

    /**
     * Returns all the uploaded file names.
     * 
     * @return fields
     */
    public Enumeration<String> getFileNames() {
        return Collections.enumeration(mFiles.keySet());
    }

    /**
     * Returns the file uploaded through this field.
     * 
     * @param filename key field for this parameter
     * @return the uploaded file
     */
    public File getFile(String filename) {
        return mFiles.get(filename);
    }

    /**
     * Returns the byte array stream uploaded through this field.
     * 
     * @param field key field for this parameter
     * @return byte array output stream the uploaded data.
     */
    public ByteArrayOutputStream getByteArrayStream(String field) {
        return mBinStreams.get(field);
    }

    private boolean readLine(HandlerInputStream in, StringBuilder sbuf, byte[] buf)
            throws IOException {
        boolean result = false;
        sbuf.setLength(0);
        int len;
        do {
            len = in.readLine(buf, 0, buf.length);
            if (len != -1) {
                sbuf.append(new String(buf, 0, len));
            }
        } while (len == buf.length);
        if (sbuf.length() != 0) {
            len = sbuf.length();

            // Cut the \r\n
            if (len >= 2 && sbuf.charAt(len - 2) == '\r') {
                sbuf.setLength(len - 2);
            } else if (len >= 1 && sbuf.charAt(len - 1) == '\n') {
                sbuf.setLength(len - 1);
            }

            result = true;
        }

        return result;
    }

    private boolean readLine(HandlerInputStream in, OutputStream out, byte[] buf)
            throws IOException {
        boolean result = false;
        int len;
        int written = 0;

        // If the given buffer is full, read more
        do {
            len = in.readLine(buf, 0, buf.length);
            if (len != -1) {
                out.write(buf, 0, len);
                written += len;
            }
        } while (len == buf.length);

        if (written != 0) {
            result = true;
        }

        return result;
    }

    /**
     * Get a parameter value.
     * 
     * @param data, for example: form-data; name="sss"
     * @param parameterName, for example: name
     * @return value for a parameter, 
     * for example: sss is the value get by parameterName="name"
     */
    private static String extractParameterValue(String data, String parameterName) {
        String value = null;
        String parameterString = new StringBuilder(parameterName).append("=").toString();

        String[] segments = data.split(";");

        for (String segment : segments) {

            if (segment.contains(parameterString)) {

                value = segment.substring(segment.indexOf(parameterString)
                        + parameterString.length());

                if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
                    value = value.substring(1, value.length() - 1);

                break;
            }
        }

        return value;
    }

    /**
     * Get the content-type based on the field.
     * 
     * @return File content type
     */
    public String getContentType(String field) {
        return mContentType.get(field);
    }
}
