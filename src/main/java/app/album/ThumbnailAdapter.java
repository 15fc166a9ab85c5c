/*
 * Supplies grid cells that each show a thumbnail for one file from an array, fetching thumbnails
 * from the device media store. getView binds a recycled cell, tags its image view with the file
 * path, and either shows a cached bitmap at once or hides the cell's images and queues a
 * ThumbnailItem. onTaskLoaded looks up the thumbnail, caches it under the path, and posts the
 * result back to the view. executeTask then drops the result if the cell has since been bound to
 * another path. The cache holds soft references, so bitmaps can be reclaimed and later reloaded.
 */
package app.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.dordavia.view.ThumbnailView;
import com.dordavia.R;
import com.dordavia.view.AsyncAdapter;

import app.util.AppLog;
import app.util.FileUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ThumbnailAdapter extends AsyncAdapter {
    /**
     * Pairs a file with the holder of the cell that requested it; that holder can be rebound to
     * another file before the load finishes.
     */
    public static class ThumbnailItem extends LoadTask {
        public File file;
        public ViewHolder holder;
        
        ThumbnailItem(File file, ViewHolder holder) {
            this.file = file;
            this.holder = holder;
        }
    }
    
    private static class ViewHolder {
        private ImageView thumbnail;
        private ImageView typeBadge;
    }
    
    private int thumbnailSize;
    private LayoutInflater inflater;
    /**
     * Keyed by file path, so two files with the same name in different folders keep their own
     * entries. Worker threads write it while the UI thread reads it, so access is synchronized.
     */
    private HashMap bitmapCache;
    
    public ThumbnailAdapter(Context context, File[] files, int thumbnailSize) {
        super(context, 0, files);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmapCache = new HashMap();
        this.thumbnailSize = thumbnailSize;
    }
    
    /**
     * Replaces any earlier entry for the same path. Entries are never removed here; only their
     * bitmaps can be cleared by the garbage collector.
     */
    private synchronized void cacheBitmap(String name, Bitmap bitmap) {
        bitmapCache.put(name, new SoftReference(bitmap));
    }
    
    /**
     * Returns null both for a path that was never cached and for one whose soft reference has been
     * cleared, so callers treat both as a miss and queue a reload.
     */
    private synchronized Bitmap getCachedBitmap(String name) {
        SoftReference cache = (SoftReference)bitmapCache.get(name);
        Bitmap bitmap = null;
        if (cache != null) {
            bitmap = (Bitmap)cache.get();
        }
        return bitmap;
    }
    
    /**
     * Finds the file's row id in the external media store by matching its path against the DATA
     * column, then requests the MINI_KIND thumbnail for that id. Mp4 files use the video tables
     * and every other file uses the image tables. Returns null when no row matches.
     */
    private Bitmap loadThumbnail(ThumbnailItem thumbItem) {
        long time = System.currentTimeMillis();
        ContentResolver cr = getContext().getContentResolver();
        Bitmap bitmap = null;
        if (FileUtils.isMp4(thumbItem.file)) {
            String[] projection = {BaseColumns._ID};
            String[] args = {thumbItem.file.getPath()};
            Cursor cu = cr.query(MediaStore.Video.Media.getContentUri("external"), projection,
                    MediaStore.MediaColumns.DATA + "=?", args, null);
            // If several rows share the path, only the first is used.
            if (cu.getCount() > 0) {
                cu.moveToFirst();
                long id = cu.getLong(0);
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
            cu.close();
        }
        else {
            String[] projection = {BaseColumns._ID};
            String[] args = {thumbItem.file.getPath()};
            Cursor cu = cr.query(android.provider.MediaStore.Images.Media.getContentUri("external"), projection,
                    android.provider.MediaStore.Images.Media.DATA + "=?", args, null);
            if (cu.getCount() > 0) {
                cu.moveToFirst();
                long id = cu.getLong(0);
                bitmap = android.provider.MediaStore.Images.Thumbnails.getThumbnail(cr, id,
                        android.provider.MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            cu.close();
        }
        AppLog.log("ThumbnailAdapter", "loadThumbnail" + " name:" + thumbItem.file.getName() +
                " time:" + (System.currentTimeMillis() - time) + "msec");
        return bitmap;
    }
    
    /**
     * Uses the default drawable when no bitmap was found. The badge is shown only for mp4 files;
     * INVISIBLE keeps its space in the layout.
     */
    private void showThumbnail(Bitmap bitmap, ThumbnailItem thumbItem) {
        if (bitmap != null) {
            thumbItem.holder.thumbnail.setImageBitmap(bitmap);
        }
        else {
            thumbItem.holder.thumbnail.setImageResource(R.drawable.thumbnail_default);
        }
        thumbItem.holder.thumbnail.setVisibility(View.VISIBLE);
        int visibility = FileUtils.isMp4(thumbItem.file) ? View.VISIBLE : View.INVISIBLE;
        thumbItem.holder.typeBadge.setVisibility(visibility);
    }
    
    @Override
    // Load an item
    protected void onTaskLoaded(LoadTask item) {
        final ThumbnailItem thumbItem = (ThumbnailItem)item;
        final Bitmap bitmap = loadThumbnail(thumbItem);
        // Null results are not cached, so a file without a thumbnail is queried again each time
        // its cell is bound.
        if (bitmap != null) {
            cacheBitmap(thumbItem.file.getPath(), bitmap);
        }
        // The view is touched only inside the posted runnable. The currency check runs there,
        // after the load, so a cell that has moved on to another file keeps that file's image.
        thumbItem.holder.thumbnail.post(new Runnable() {
            @Override
            public void run() {
                if (executeTask(thumbItem)) {showThumbnail(bitmap, thumbItem);}
            }
        });
    }
    
    @Override
    // Check if an item is current or should be discarded
    protected boolean executeTask(LoadTask item) {
        ThumbnailItem thumbItem = (ThumbnailItem)item;
        if (thumbItem != null) {
            // getView resets this tag on every bind. For example, a cell bound to a.mp4 and then
            // rebound to b.jpg carries b.jpg's path, so a late result for a.mp4 returns false.
            String name = (String)thumbItem.holder.thumbnail.getTag();
            return name != null && name.equals(thumbItem.file.getPath());
        }
        return false;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.thumbnail_cell, null);
            ThumbnailView thumbnailView = (ThumbnailView)convertView.findViewById(R.id.thumbnail);
            thumbnailView.setThumbnailSize(thumbnailSize);
            holder.thumbnail = thumbnailView;
            holder.typeBadge = (ImageView)convertView.findViewById(R.id.type_badge);
            convertView.setTag(holder);
            // The cell was inflated without a parent and so has no list layout params; it is given
            // a square of thumbnailSize on each side.
            convertView.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }
        File file = (File)getItem(position);
        String name = file.getPath();
        // This must be set before the cache check and before addTask, because executeTask compares
        // loaded results against it.
        holder.thumbnail.setTag(name);
        ThumbnailItem thumbItem = new ThumbnailItem(file, holder);
        
        // Show a thumbnail image
        Bitmap bitmap = getCachedBitmap(name);
        if (bitmap != null) {
            showThumbnail(bitmap, thumbItem);
        }
        else {
            addTask(thumbItem);
            // Hiding both images while loading stops a recycled cell from briefly showing the
            // previous file's thumbnail and badge.
            holder.thumbnail.setVisibility(View.INVISIBLE);
            holder.typeBadge.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
