/*
 * Text helpers for HTTP requests: reading a response body as UTF-8, percent-encoding values, and
 * joining a map into form-data parts or key=value strings. Both map builders sort keys first, so
 * output order never depends on the map's iteration order. Errors are logged, not thrown.
 */
package com.htc.network.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectionUtil {
    /**
     * Reads the stream as UTF-8 lines and joins them with no separator, so "a\nb\r\n" becomes
     * "ab". On an IOException it returns whatever was read before it. Closing the reader also
     * closes the given stream.
     */
    public static String readStream(InputStream inputStream) {
        String line;
        BufferedReader bufferReader = null;
        StringBuffer strBuffer = new StringBuffer();
        try {
            bufferReader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            line = bufferReader.readLine();
            while (line != null) {
                strBuffer.append(line);
                line = bufferReader.readLine();
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("ConnectionUtil", "UnsupportedEncodingException");
        } catch (IOException ioex) {
            Log.e("ConnectionUtil", "readStream IOException");
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    Log.e("ConnectionUtil", "bufferReader IOException");
                }
            }
        }
        return strBuffer.toString();
    }

    /**
     * Percent-encodes with URLEncoder, then rewrites three results: %7E back to ~, + (which stands
     * only for a space here) to %20, and * to %2A. Example: "a b*~" becomes "a+b*%7E" and then
     * "a%20b%2A~". A null value returns "" after a warning.
     */
    public static String encode(String value) {
        String encoded = null;
        if (value == null) {
            Log.w("ConnectionUtil", "Should not be null");
            encoded = "";
        } else {
            try {
                encoded = URLEncoder.encode(value, "UTF-8");
                char[] ary = encoded.toCharArray();
                StringBuffer newBuf = new StringBuffer(ary.length);
                for (int i = 0; i < ary.length; i++) {
                    // The i <= length - 3 test keeps the two-character lookahead inside the array,
                    // and adding 2 to i skips the rest of the escape.
                    if (i <= ary.length - 3 && ary[i] == '%' && ary[i + 1] == '7' && ary[i + 2] == 'E') {
                        newBuf.append("~");
                        i = i + 2;
                    } else {
                        if (ary[i] == '+') {
                            newBuf.append("%20");
                        } else if (ary[i] == '*') {
                            newBuf.append("%2A");
                        } else {
                            newBuf.append(ary[i]);
                        }
                    }
                }
                encoded = newBuf.toString();
            } catch (UnsupportedEncodingException e) {
                Log.e("ConnectionUtil", "encode error", e);
                encoded = "";
            }
        }
        return encoded;
    }

    /**
     * Writes one part per key in sorted order: a --boundary line, a Content-Disposition line
     * naming the key, a blank line, then the raw value, each ending in CRLF. Keys and values are
     * not encoded. A null or empty map returns "".
     */
    public static String toMultipartBody(Map<String, String> multiQuery, String boundary) {
        if (multiQuery == null || multiQuery.size() == 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        Iterator<String> it = multiQuery.keySet().iterator();
        List<String> list = new ArrayList<String>();
        while (it.hasNext()) {
            list.add(it.next());
        }
        Collections.sort(list);
        for (String key : list) {
            buf.append("--").append(boundary).append("\r\n");
            buf.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n");
            buf.append("\r\n");
            buf.append(multiQuery.get(key)).append("\r\n");
        }
        return buf.toString();
    }

    /**
     * Joins sorted, encoded key=value pairs with separator, and addQuote wraps each value in
     * double quotes. Example: {b:"x y", a:"1"} with ", " and quotes gives a="1", b="x%20y".
     * Unquoted with "&" it gives a=1&b=x%20y.
     */
    public static String joinParams(Map<String, String> params, String separator, boolean addQuote) {
        if (params == null || params.size() == 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        Iterator<String> it = params.keySet().iterator();
        List<String> list = new ArrayList<String>();
        while (it.hasNext()) {
            list.add(it.next());
        }
        Collections.sort(list);
        for (String key : list) {
            // Each value's closing quote is written just before the next separator, and the last
            // one after the loop.
            if (buf.length() != 0) {
                if (addQuote) {
                    buf.append("\"");
                }
                buf.append(separator);
            }
            buf.append(encode(key)).append("=");
            if (addQuote) {
                buf.append("\"");
            }
            buf.append(encode(params.get(key)));
        }
        if (buf.length() != 0) {
            if (addQuote) {
                buf.append("\"");
            }
        }
        return buf.toString();
    }

}
