/*
 * Saves images and mp4 videos into a DordaVia folder under Pictures and registers them with the
 * Android MediaStore. saveFileToGallery and saveBytesToGallery first pick an unused name prefixed
 * with the date using generateUniqueFileName. They then create a MediaStore row through
 * insertMediaStore and copy a file or write bytes to the Uri that row returns; if either step
 * fails they return null. getImageFormat turns an extension into a numeric code, which
 * insertMediaStore maps to a MIME type and saveBitmapAs maps to a compression format. saveBitmap
 * and saveBytesToFile write straight to a File path instead, and every stream error is logged
 * through AppLog rather than thrown.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class SaveUtils {
    private static final String TAG = "SaveUtils";
    /**
     * Relative path given to MediaStore rows; it names the same Pictures/DordaVia/ folder that
     * getPicturesDir builds on disk.
     */
    private static final String relativePath =
            Environment.DIRECTORY_PICTURES + "/" + "DordaVia/";

    public static String formatDate(Date date) {
        // Produces an eight-digit yyyyMMdd stamp used as the file name prefix; a new formatter is
        // built on each call.
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    public static int getImageFormat(File file){
        // Returns the CompressFormat ordinal, so JPEG gives 0 and PNG gives 1, while gif gives the
        // literal 2 and any other extension gives -1; mp4 sharing 0 is why insertMediaStore checks
        // for mp4 separately.
        String ext = FileUtils.getExtension(file.getName());
        // mp4 videos share the JPEG code
        if("jpeg".equals(ext) || "jpg".equals(ext) || "mp4".equals(ext))
            return Bitmap.CompressFormat.JPEG.ordinal();
        if("png".equals(ext))
            return Bitmap.CompressFormat.PNG.ordinal();
        if("gif".equals(ext))
            return 2;
        return -1;
    }

    /**
     * mkdir creates only one level, so Pictures has to exist before DordaVia can be made inside it.
     */
    public static File getPicturesDir(){
        // The path comes from the external storage root, so the returned File is the on-disk
        // counterpart of relativePath.
        File directory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        if(!directory.exists())
            directory.mkdir();
        directory = new File(directory, "DordaVia/");
        if(!directory.exists())
            directory.mkdir();
        return directory;
    }

    /**
     * Find any file relating to the dated image.
     * @param baseName base file name
     * @param date file date
     * @return found file or null
     */
    public static File findExistingFile(String baseName, Date date){
        if(baseName == null || date == null)
            return null;

        String format = formatDate(date);
        // Only the unsuffixed name is checked: for baseName photo.jpg this is yyyyMMdd_photo.jpg,
        // so suffixed names made by generateUniqueFileName are not found here.
        String unique = String.format("%s_%s", format, baseName);
        File directory = getPicturesDir();
        File unique_file = new File(directory, unique);
        if(unique_file.exists()) {
            // Found it in user's pictures
            return unique_file;
        }

        return null;
    }

    /**
     * Generate a unique filename for the store based on the passed name and date.
     * @param baseName new file name
     * @param date file date
     * @return chosen filename
     */
    public static String generateUniqueFileName(String baseName, Date date){
        String format = formatDate(date);
        String unique = String.format("%s_%s", format, baseName);
        File directory = getPicturesDir();
        File unique_file = new File(directory, unique);
        // If yyyyMMdd_photo.jpg exists, the loop tries yyyyMMdd_0_photo.jpg, then
        // yyyyMMdd_1_photo.jpg, and so on until a name is free; only the name is returned, and no
        // file is created.
        int dedup_suffix = 0;
        while (unique_file.exists()){
            // ensure we don't use the same name as another file in this series
            unique_file = new File(directory, String.format("%s_%d_%s", format, dedup_suffix, baseName));
            dedup_suffix++;
        }
        return unique_file.getName();
    }

    private static Uri insertMediaStore(Context context, File file){
        String mimeType = null;
        // Code -1 matches no case and leaves mimeType null.
        switch (getImageFormat(file)){
            case 0: mimeType = "image/jpeg"; break;
            case 1: mimeType = "image/png"; break;
            case 2: mimeType = "image/gif"; break;
        }
        // An mp4 file first gets image/jpeg from code 0, so this line replaces it with the video
        // type.
        if("mp4".equals(FileUtils.getExtension(file.getName())))
            mimeType = "video/mp4";

        // The title is the text before the first dot, so yyyyMMdd_photo.jpg gives yyyyMMdd_photo.
        String asset_title = file.getName().split("\\.")[0];

        ContentValues image = new ContentValues();
        image.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // Called from the gallery methods, the destination does not exist yet, so length is 0 and
        // no size is stored.
        if (0 < file.length()) {
            // Put the file size into the media store when it is known.
            image.put(MediaStore.MediaColumns.SIZE, file.length());
        }
        image.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        image.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        image.put(MediaStore.MediaColumns.TITLE, asset_title);

        ContentResolver resolver = context.getContentResolver();
        String where = MediaStore.MediaColumns.DATA + " = '" + file.getPath() + "'";
        // The orientation column is only set for images, and video rows go to the Video table
        // instead.
        if(!"video/mp4".equals(mimeType)) {
            image.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // A constraint failure is swallowed and falls through to the null return, which the
            // gallery methods treat as failure.
            try {
                return resolver.insert(uri, image);
            }catch(android.database.sqlite.SQLiteConstraintException err){
            }
        }else {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            try {
                return resolver.insert(uri, image);
            }catch(android.database.sqlite.SQLiteConstraintException err){
            }
        }
        return null;
    }

    public static Boolean copyFileToUri(Context context, File file, Uri uri){
        ContentResolver resolver = context.getContentResolver();
        // Try-with-resources closes both streams; the data is copied in 1024-byte chunks, and any
        // IOException is logged and turned into false.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            try (FileInputStream inn = new FileInputStream(file)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inn.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                return true;
            }
        } catch (IOException e) {
            AppLog.error(TAG, "saveFile :"+ e.getMessage());
            return false;
        }
    }

    public static File saveBitmap(File file, Bitmap bitmap){
        return saveBitmapAs(file, bitmap, getImageFormat(file));
    }

    public static File saveBitmapAs(File file, Bitmap bitmap, int format){
        // Only 0 (JPEG) and 1 (PNG) can be written, so gif (2) or an unknown extension (-1)
        // returns null without touching the file.
        if(file == null || bitmap == null || format < 0 || format > 1)
            return null;

        BufferedOutputStream outputStream  = null;
        try {
            if(!file.exists())
                file.createNewFile();
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // Quality 95 applies to JPEG; PNG is lossless and does not use it.
            if(bitmap.compress(format==0?Bitmap.CompressFormat.JPEG:Bitmap.CompressFormat.PNG, 95, outputStream)) {
                return file;
            }
            else{
                return null;
            }
        }catch (FileNotFoundException e0) {
            AppLog.error(TAG, "saveImage:"+e0.getMessage());
        }catch (IndexOutOfBoundsException e1) {
            AppLog.error(TAG, "saveImage:"+e1.getMessage());
        }catch (IOException e2) {
            AppLog.error(TAG, "saveImage:"+e2.getMessage());
        }finally {
            // The finally block runs before the return completes and closes the stream, which
            // flushes the buffered bytes into the file.
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException eo){
                    AppLog.error(TAG, "saveImage:"+eo.getMessage());
                }
            }
        }
        return null;
    }

    public static File saveBytesToFile(File file, byte[] buffer){
        // Try to write that image to file
        OutputStream out = null;
        try {
            // FileOutputStream creates or truncates the file, so any earlier content is replaced.
            out = new BufferedOutputStream(new FileOutputStream(file));
            // Write all the bytes in the buffer to a file
            out.write(buffer, 0, buffer.length);
            // The file is returned even if the close in finally fails, because that failure is
            // only logged.
            return file;
        } catch (FileNotFoundException e0) {
            AppLog.error(TAG, "saveImageToSD:"+e0.getMessage());
        }catch (IndexOutOfBoundsException e0) {
            AppLog.error(TAG, "saveImageToSD:"+e0.getMessage());
        }catch (IOException e1) {
            AppLog.error(TAG, "saveImageToSD:"+e1.getMessage());
        }finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException eo) {
                    AppLog.error(TAG, "saveImageToSD :" + eo.getMessage());
                }
            }
        }
        return null;
    }

    public static Boolean writeBytesToUri(Context context, Uri imageUri, byte[] buffer){
        ContentResolver resolver = context.getContentResolver();
        OutputStream out = null;
        Boolean ok = false;
        try {
            // openOutputStream can return null, and in that case ok stays false.
            out = resolver.openOutputStream(imageUri);
            if(out != null) {
                // Reassigning out makes finally close the buffered wrapper, which also closes the
                // resolver stream.
                out = new BufferedOutputStream(out);
                // Write all the bytes in the buffer
                out.write(buffer, 0, buffer.length);
                ok = true;
            }
        } catch (IOException e) {
            AppLog.error(TAG, "saveImage:"+e.getMessage());
        }finally {
            // Closing the buffered stream flushes it into the target
            if(out != null) {
                try {
                    out.close();
                } catch (IOException eo) {
                    AppLog.error(TAG, "saveImage:" + eo.getMessage());
                }
            }
        }
        return ok;
    }

    public static File saveFileToGallery(Context context, File file, String baseName, Date date){
        if(baseName == null || date == null)
            return null;

        String uniqueName = generateUniqueFileName(baseName, date);
        // This File is built from getPicturesDir and the chosen name, matching the RELATIVE_PATH
        // and DISPLAY_NAME of the MediaStore row; the bytes reach it only through the Uri.
        File destination = new File(getPicturesDir(), uniqueName);
        Uri imageUri = insertMediaStore(context, destination);
        if(imageUri != null) {
            // If the copy fails, the row inserted just before is not removed and null is returned.
            if(copyFileToUri(context, file, imageUri))
                return destination;
        }
        return null;
    }

    public static File saveBytesToGallery(Context context, byte[] buffer, String baseName, Date date){
        if(baseName == null || date == null)
            return null;

        String uniqueName = generateUniqueFileName(baseName, date);
        // Follows the same steps as saveFileToGallery, but writes an in-memory buffer instead of
        // copying a file.
        File destination = new File(getPicturesDir(), uniqueName);
        Uri imageUri = insertMediaStore(context, destination);
        if(imageUri != null) {
            if(writeBytesToUri(context, imageUri, buffer))
                return destination;
        }
        return null;
    }
}
