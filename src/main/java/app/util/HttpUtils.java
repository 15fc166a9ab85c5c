/*
 * Interprets an HttpResponse: it maps the content type to a small integer code, reads the status
 * and redirect location, and reads the body as text or as bytes. Both body readers use isGzipped
 * to decide whether to wrap the opened stream in a GZIPInputStream. They log failures through
 * AppLog instead of throwing and return an empty result when nothing could be read. Each method
 * accepts a null response and returns its default value.
 */
package app.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import httpsession.HttpResponse;

public abstract class HttpUtils
{
    static public int getContentTypeCode( HttpResponse inResponse)
    {
        // Matching is by case-sensitive prefix, so "text/html; charset=UTF-8" gives 1, while
        // "Text/HTML", an unlisted type, a null header or a null response gives -1.
        int ret = -1;
        if ( null != inResponse ) {
            String contentType = inResponse.getContentType();
            if ( null != contentType ) {
                if      ( contentType.startsWith("text/plain") )        ret = 0;
                else if ( contentType.startsWith("text/html") )         ret = 1;
                else if ( contentType.startsWith("application/json") )  ret = 2;
                else if ( contentType.startsWith("image/jpeg") )        ret = 3;
                else if ( contentType.startsWith("image/png") )         ret = 4;
                else if ( contentType.startsWith("image/gif") )         ret = 5;
                else if ( contentType.startsWith("image/bmp") )         ret = 6;
                else if ( contentType.startsWith("video/mp4") )         ret = 7;
            }
        }
        return ret;
    }


    static public int getStatusCode( HttpResponse inResponse)
    {
        // 0 is returned for a null response; it is not a real HTTP status.
        int ret = 0;
        if ( null != inResponse ) {
            ret = inResponse.getStatusCode();
        }
        return ret;
    }


    static public String getRedirectLocation( HttpResponse inResponse)
    {
        String ret = null;
        if ( null != inResponse ) {
            List lc = inResponse.getHeader("Location");
            if ( null != lc && 0 < lc.size() ) {
                // When several Location headers are present, the last one is used; the raw List
                // element is cast to String.
                ret = (String)lc.get(lc.size()-1);
            }
        }
        return ret;
    }


    /**
     * GZIPでレスポンスボディを圧縮しているかチェックする
     */
    private static boolean isGzipped( HttpResponse inResponse )
    {
        boolean ret = false;
        if( null != inResponse )
        {
            String enc = inResponse.getContentEncoding();
            // A substring test, so an encoding such as "x-gzip" also counts as gzipped.
            if( ( !TextUtils.isEmpty( enc ) ) && ( enc.contains( "gzip" ) ) ) {
                ret = true;
            }
        }
        return ret;
    }


    static public boolean isOk( HttpResponse inResponse )
    {
        boolean ret = false;
        if ( null != inResponse ) {
            // Only exactly 200 counts; other 2xx codes such as 204 return false.
            if ( HttpURLConnection.HTTP_OK == inResponse.getStatusCode() ) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Http Response の Body を string にして返す
     */
    public static String readBodyText( HttpResponse inResponse )
    {
        StringBuffer text = new StringBuffer();

        if ( null != inResponse ) {
            InputStream stream = null;
            try {
                if ( isGzipped( inResponse ) ) {
                    stream = new GZIPInputStream( inResponse.openStream() );
                }
                else {
                    stream = inResponse.openStream();
                }
            }
            catch ( IOException e ) {
                String msg = "readResponseBodyToByte:" + e.getMessage();
                AppLog.e( "HttpUtils", msg );
            }

            // If opening or wrapping the stream threw, stream is still null and the method returns
            // an empty string.
            if ( null != stream ) {
                BufferedReader reader = null;
                try {
                    // InputStreamReader without a charset decodes with the platform default
                    // charset.
                    reader = new BufferedReader( new InputStreamReader( stream ) );
                    String line;
                    while( (line = reader.readLine()) != null ){
                        // readLine drops line terminators and none are added back, so a body
                        // "a\nb" comes back as "ab".
                        text.append(line);
                    }
                }
                catch ( IndexOutOfBoundsException e ) {
                    String msg = "readResponseBody:" + e.getMessage();
                    AppLog.e( "HttpUtils", msg );
                }
                catch ( IOException e ) {
                    String msg = "readResponseBody:" + e.getMessage();
                    AppLog.e( "HttpUtils", msg );
                }
                finally {
                    try {
                        // Closing the reader also closes the gzip or response stream it wraps.
                        reader.close();
                    }
                    catch(IOException e) {
                        String msg = "readResponseBody:" + e.getMessage();
                        AppLog.e( "HttpUtils", msg );
                    }
                }
            }
        }

        return text.toString();
    }


    public static byte[] readBodyBytes( HttpResponse inResponse )
    {
        // Starts as an empty array, so any failure, including one partway through reading, returns
        // zero bytes instead of a partial body.
        byte[] ret = new byte[0];

        if ( null != inResponse ) {
            InputStream stream = null;
            try {
                if ( isGzipped( inResponse ) ) {
                    stream = new GZIPInputStream( inResponse.openStream() );
                }
                else {
                    stream = inResponse.openStream();
                }
            }
            catch ( IOException e ) {
                String msg = "readResponseBodyToByte:" + e.getMessage();
                AppLog.e( "HttpUtils", msg );
            }

            if ( null != stream ) {
                DataInputStream dataStream = null;
                try {
                    dataStream = new DataInputStream( stream );
                    int len;
                    byte [] buf = new byte[4096];
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                    // Reads in 4096-byte chunks until read returns -1 at end of stream; a return
                    // of 0 would also end the loop.
                    while( 0 < (len = dataStream.read(buf, 0, buf.length)) ){
                        outStream.write(buf, 0, len);
                    }
                    // Reached only after the whole stream has been read.
                    ret = outStream.toByteArray();
                }
                catch ( IOException e ) {
                    String msg = "decodeBitmap:" + e.getMessage();
                    AppLog.e( "HttpUtils", msg );
                }
                catch ( IllegalStateException e ) {
                    String msg = "decodeBitmap:" + e.getMessage();
                    AppLog.e( "HttpUtils", msg );
                }
                catch ( IndexOutOfBoundsException e ) {
                    String msg = "decodeBitmap:" + e.getMessage();
                    AppLog.e( "HttpUtils", msg );
                }
                finally {
                    try {
                        // Closing the DataInputStream closes the whole underlying stream chain.
                        if( dataStream != null ) dataStream.close();
                    }
                    catch(IOException e) {
                        String msg = "decodeBitmap:" + e.getMessage();
                        AppLog.e( "HttpUtils", msg );
                    }
                }
            }
        }

        return ret;
    }

}
