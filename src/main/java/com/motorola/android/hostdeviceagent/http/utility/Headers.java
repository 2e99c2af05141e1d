package com.motorola.android.hostdeviceagent.http.utility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Multi-valued header table keyed by upper-case name. The constants are already upper case so they
 * match stored keys directly.
 */
public class Headers {
	static final String TAG = "Headers";
	public static final String Close = "close";
	public static final String KeepAlive = "keep-alive";
	public static final String Chunked = "chunked";
	public static final String gzip = "gzip";
	public static final String ALLOW = "ALLOW";
	public static final String AUTHORIZATION = "AUTHORIZATION";
	public static final String CALLBACK = "CALLBACK";
	public static final String CACHE_CONTROL = "CACHE-CONTROL";
	public static final String CONNECTION = "CONNECTION";
	public static final String CONTENT_ENCODING = "CONTENT-ENCODING";
	public static final String CONTENT_LENGTH = "CONTENT-LENGTH";
	public static final String CONTENT_RANGE = "CONTENT-RANGE";
	public static final String CONTENT_TYPE = "CONTENT-TYPE";
	public static final String COOKIE = "COOKIE";
	public static final String DAV = "DAV";
	public static final String DATE = "DATE";
	public static final String DEPTH = "DEPTH";
	public static final String DESTINATION = "DESTINATION";
	public static final String EXPECT = "EXPECT";
	public static final String EXPIRES = "EXPIRES";
	public static final String EXT = "EXT";
	public static final String HOST = "HOST";
	public static final String IF = "IF";
	public static final String IF_MODIFIED_SINCE = "IF-MODIFIED-SINCE";
	public static final String LAST_MODIFIED = "LAST-MODIFIED";
	public static final String LOCATION = "LOCATION";
	public static final String LOCK_TOKEN = "LOCK-TOKEN";
	public static final String MAN = "MAN";
	public static final String MX = "MX";
	public static final String NT = "NT";
	public static final String NTS = "NTS";
	public static final String OVERWRITE = "OVERWRITE";
	public static final String RANGE = "RANGE";
	public static final String SEQ = "SEQ";
	public static final String SERVER = "SERVER";
	public static final String SET_COOKIE = "SET-COOKIE";
	public static final String ST = "ST";
	public static final String STATUS = "STATUS";
	public static final String TIMEOUT = "TIMEOUT";
	public static final String USN = "USN";
	public static final String USER_AGENT = "USER-AGENT";
	public static final String TRANSFER_ENCODING = "TRANSFER-ENCODING";
	public static final String WWW_AUTHENTICATE = "WWW-AUTHENTICATE";

	private Hashtable<String,String[]> mHeaderMap;

	public Headers() {
		mHeaderMap = new Hashtable<String,String[]>();
	}

	/**
	 * Add the named header with indicated value.  The
	 * header name is case insensitive.
	 * @param header				          The header name
	 * @param value						      The header value
	 * @throws IllegalArgumentException   Thrown if any of the args are null, or the header is empty
	 */
	public void addHeader(String header, String value) throws IllegalArgumentException {
		if ((header == null) || (header.length() == 0) || 
				(value == null)) {
			throw new IllegalArgumentException("arg(s) contain null, or zero length header");
		}

		// Locale.ENGLISH keeps upper-casing the same on every device locale. With a Turkish
		// default locale, "i" would not become "I".
		String UCHeader = header.toUpperCase(Locale.ENGLISH);

		String vals[] = mHeaderMap.get(UCHeader);
		String newvals[];

		// Check if a header with that name already exists.
		// If it does, create a new value string array with
		// space for the old values. Remove the header from the table.
		// Then re-add it with value array.	Otherwise create new string
		// array of size 1 and add it to the hash table
		if (vals != null) {
			// Values of one name keep insertion order. E.g. adding "a" then "b" to COOKIE stores
			// ["a","b"].
			newvals = new String[vals.length + 1];
			System.arraycopy(vals, 0, newvals, 0, vals.length);
			newvals[vals.length] = value;
		}
		else {
			newvals = new String[1];
			newvals[0] = value;
		}

		mHeaderMap.remove(UCHeader);
		mHeaderMap.put(UCHeader, newvals);
	}

	/**
	 * Removes all the headers with the indicated name and any associated 
	 * values.  Header names are case insensitive.
	 * @param header				The header name
	 */
	public void removeHeader(String header) {
		// Lookups with a null name throw NullPointerException; only addHeader checks its
		// arguments.
		mHeaderMap.remove(header.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Determines if the indicated header exists.  Header names are case
	 * insensitive.
	 * @param header	The header name.
	 * @return True if header exists
	 */
	public boolean hasHeader(String header) {
		return mHeaderMap.containsKey(header.toUpperCase(Locale.ENGLISH));
	}

	private boolean hasHeaderPriv(String header) {
		return mHeaderMap.containsKey(header);
	}

	/**
	 * Gets the indicated header names associated values.  Returns null if
	 * the header does not exist.  Header names are case
	 * insensitive.
	 * @param header    The header name
	 * @return An string array of header values or null.
	 */
	public String[] getHeaderValues(String header) {
		return mHeaderMap.get(header.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Gets the indicated header value.  Returns the first header value.  
	 * Returns null if
	 * the header does not exist.  Header names are case
	 * insensitive.
	 * @param header    The header name
	 * @return A header value string.
	 */
	public String getHeaderValue(String header) {
		String vals[] = mHeaderMap.get(header.toUpperCase(Locale.ENGLISH));
		// Stored arrays always have at least one element, so vals[0] is safe when the name exists.
		String val = vals == null ? null : vals[0];
		return val;
	}

	private String[] getHeaderValuePriv(String header) {
		return mHeaderMap.get(header);
	}

	/**
	 * Clears out all headers.
	 */
	public void clear() {
		mHeaderMap.clear();
	}

	/**
	 * Tests if a particular header value exists.  Header names are case
	 * insensitive. Header values are case-sensitive when compared.
	 * @param header    The header name
	 * @param value		The header value
	 * @return True if the value exists in the header.
	 */
	public boolean testCaseHeaderValue(String header, String value) {
		boolean found = false;

		// get upper case version of header to match keys
		String UCHeader = header.toUpperCase(Locale.ENGLISH);

		// hasHeaderPriv and getHeaderValuePriv take names already upper-cased and do no case
		// conversion.
		if (!hasHeaderPriv(UCHeader)) {
			found = false;
		}
		else {
			int i;
			String vals[] = getHeaderValuePriv(UCHeader);
			// For each header value with a similar name
			// test if one of them has a given value
			if (vals != null) {
				for (i = 0; i < vals.length && !found; i++) {
					// Exact, case-sensitive match; a null value throws NullPointerException.
					if (value.compareTo(vals[i]) == 0) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}
	
	/**
	 * Tests if a particular header value exists.  Header names are case
	 * insensitive. Header values are case-insensitive when compared.
	 * @param header    The header name
	 * @param value		The header value
	 * @return True if the value exists in the header.
	 */
	public boolean testNoCaseHeaderValue(String header, String value) {
		boolean found = false;

		// get upper case version of header to match keys
		String UCHeader = header.toUpperCase(Locale.ENGLISH);

		if (!hasHeaderPriv(UCHeader)) {
			found = false;
		}
		else {
			int i;
			String vals[] = getHeaderValuePriv(UCHeader);
			// For each header value with a similar name
			// test if one of them has a given value
			if (vals != null) {
				// The !found condition ends the loop after the first match.
				for (i = 0; i < vals.length && !found; i++) {
					if (value.compareToIgnoreCase(vals[i]) == 0) {
						found = true;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Writes out the headers for output Note that all header names        
	 * will be printed as uppercase                                                                  
	 * @param out  The DataOutputStream supplied by the client
	 */
	public void writeHeaders(DataOutputStream out) throws IOException {
		// Header names are written in Hashtable order, not insertion order. Each value of a name
		// goes on its own line, e.g. "CONTENT-TYPE: text/html\r\n". The blank line that ends the
		// header block is not written here.
		for(Map.Entry<String,String[]> entry : mHeaderMap.entrySet()) {
			String[] vals = entry.getValue();
			for(int i=0; i<vals.length; ++i) {
				out.writeBytes(entry.getKey());
				out.writeBytes(": ");
				out.writeBytes(vals[i]);
				out.writeBytes("\r" + "\n");
			}
		}
	}
}
