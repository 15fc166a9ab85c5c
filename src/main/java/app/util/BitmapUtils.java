/*
 * Resolves an image Uri to a file path, reads the image's dimensions without loading its pixels,
 * picks a power-of-two sample size for a requested size, and frees bitmaps. decodeBounds gets the
 * path from getFilePath and fills only the size fields of the options it returns. Those sizes are
 * the usual input to calculateInSampleSize.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public abstract class BitmapUtils
{
    /**
     * Uri が指す画像のサイズだけをデコードする
     * @param inContext
     * @param inUri 画像の Uri
     * @return 画像サイズが設定された Option
     */
    public static BitmapFactory.Options decodeBounds( Context inContext, Uri inUri )
    {
        // The options object is returned even when the Uri or the resolved path is null;
        // decodeFile is then never called and the size fields stay as constructed.
        BitmapFactory.Options result = new BitmapFactory.Options();
        if ( null != inUri ) {
            // With inJustDecodeBounds set, decodeFile reads only the image header into outWidth
            // and outHeight and allocates no bitmap.
            result.inJustDecodeBounds = true;
            String path = getFilePath( inContext, inUri );
            if ( null != path ) {
                BitmapFactory.decodeFile( path, result );
            }
        }
        return result;
    }


    public static String getFilePath( Context inContext, Uri inUri )
    {
        String ret = null;
        if ( null != inUri ) {
            String scheme = inUri.getScheme();
            if ( true == "content".equals(scheme) ) {
                String[] columns = { MediaStore.Images.Media.DATA };
                // For a content Uri with no DATA column the result is null.
                Cursor cur = inContext.getContentResolver().query( inUri, columns, null, null, null );
                if ( null != cur && 0 < cur.getCount() ) {
                    int columnIndex = cur.getColumnIndex( columns[0] );
                    if ( -1 != columnIndex ) {
                        // moveToFirst is needed because a freshly returned cursor sits before the
                        // first row.
                        cur.moveToFirst();
                        ret = cur.getString(columnIndex);
                    }
                }
                if ( null != cur ) {
                    cur.close();
                }
            }
            else if ( true == "file".equals(scheme) ) {
                ret = inUri.getPath();
            }
            else {
                // Any scheme other than content, including a Uri with no scheme, is treated as a
                // plain path.
                ret = inUri.getPath();
            }
        }
        return ret;
    }

    /**
     * 2のべき乗数を算出する
     * 要求サイズに相応しい縮小比率を算出する
     * @param width 画像 width
     * @param height 画像 height
     * @param inReqWidth 要求Bitmap width
     * @param inReqHeight 要求Bitmap height
     * @return 2のべき乗数
     */
    static public int calculateInSampleSize( int width, int height, int inReqWidth, int inReqHeight )
    {
        // Example: a 4000x3000 image with a 1000x1000 request doubles to 2, where 2000x1500 is
        // still too big, then to 4, where 1000x750 fits, so 4 is returned; a zero or negative
        // requested side returns 1.
        int ret = 1;
        if ( 0 < inReqWidth && 0 < inReqHeight ) {
            for ( int imgWidth = width, imgHeight = height;
                    ( inReqWidth < imgWidth || inReqHeight < imgHeight );
                    imgWidth = width / ret, imgHeight = height / ret ) {
                ret *= 2;
            }
        }
        return ret;
    }


    public static void recycleBitmap( Bitmap inBmp )
    {
        // Skipping null and already recycled bitmaps lets callers pass the same reference more
        // than once.
        if ( null != inBmp && false == inBmp.isRecycled() ) {
            inBmp.recycle();
        }
    }
}
