/*
 * Backs a grid of thumbnails for one Ticket, tracking each item's load state in a ThumbnailItem
 * and fetching missing images lazily. getView starts an ImageLoadTask the first time a state 0
 * item is shown and marks the item 1. The task reports back through onImageLoaded, which sets
 * state 2 on success or 3 on failure and calls notifyDataSetChanged, so getView redraws the item
 * from the "thumb" MediaCache. A state 2 item whose bitmap is no longer in the cache is loaded
 * again. The optional listener is told about failures both in the callback and on every redraw of
 * a failed item.
 */
package com.dordavia.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.config.MediaCache;
import app.ticket.Ticket;
import app.util.AppLog;

import com.dordavia.view.ThumbnailView;

import java.util.List;

public class ThumbnailAdapter extends ArrayAdapter implements ImageLoadTask.ImageLoadListener {

    /**
     * サムネイルに対する処理状態を保持するモデルクラス
     */
    public static class ThumbnailItem {

        private String id;
        /**
         * 0 means not loaded, 1 load started and 2 loaded; getView treats any other value as
         * failed, and onImageLoaded uses 3 for failure.
         */
        private int state;

        public ThumbnailItem(String id) {
            this.id = id;
            this.state = 0;
        }

        public String getId() {return this.id;}

        public int getState() {return this.state;}
        public void setState(int state) {this.state = state;}
    }

    /**
     * サムネイルの処理状態変更通知用リスナ
     */
    interface OnItemStateChangedListener {
        public void onItemStateChanged();
    }
    /**
     * Optional. It may be called repeatedly for the same failed item, because getView notifies on
     * each redraw.
     */
    private OnItemStateChangedListener listener;

    private Context context;
    private LayoutInflater inflater;
    private MediaCache thumbCache;
    private Ticket source;
    private int thumbSize;

    public ThumbnailAdapter(Context context, Ticket source, List thumbnails, int thumbSize ) {
        super(context, 0, thumbnails);

        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.source = source;
        // Bitmaps are read back from this cache, keyed by the ticket's seal id and the item id.
        this.thumbCache = MediaCache.getInstance(context, "thumb");
        this.thumbSize = thumbSize;
    }

    /**
     * Linear search over the adapter's items by id. It returns the first match or null, so
     * callbacks for ids no longer in the list are ignored; every item must be a ThumbnailItem or
     * the cast fails.
     */
    private ThumbnailItem findItem(String thumbnailId) {
        int count = this.getCount();
        for(int i = 0; i < count; i++) {
            ThumbnailItem item = (ThumbnailItem) this.getItem(i);
            if(thumbnailId.equals(item.getId()))
                return item;
        }
        return null;
    }

    public void setListener(OnItemStateChangedListener listener) { this.listener = listener; }

    /**
     * Completion of a whole load task is not used; per-image updates arrive through onImageLoaded.
     */
    @Override
    public void onLoadFinished(boolean finished) {
        // none
    }

    @Override
    public void onImageLoaded(int status, Bitmap bmp, String imageId) {
        ThumbnailItem item = this.findItem(imageId);
        if(null != item) {
            // Only status 0 counts as success; any other status marks the item failed.
            if (0 == status) {
                item.setState(2);
            } else {
                item.setState(3);
                if(null != this.listener)
                    this.listener.onItemStateChanged();
            }
            // Makes the list call getView for visible rows so the new state is drawn.
            this.notifyDataSetChanged();
            AppLog.debug("ThumbnailAdapter", "onGetPuriga imageId:" + imageId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View conv, ViewGroup parent) {

        AppLog.debug("ThumbnailAdapter", "getView position:" + position);

        // Recycled views keep their layout params; only newly inflated views get the square
        // thumbSize params.
        View view = conv;
        if(null == conv) {
            view = this.inflater.inflate(R.layout.list_item_thumbnail, null);
            view.setLayoutParams(new AbsListView.LayoutParams(this.thumbSize, this.thumbSize));
        }

        final ThumbnailView thumb = (ThumbnailView) view.findViewById(R.id.thumbnail_image);
        final ImageView prerequisiteIcon = (ImageView) view.findViewById(R.id.prerequisite_icon);
        final ImageView selectionIcon = (ImageView) view.findViewById(R.id.selection_icon);
        final ImageView videoIcon = (ImageView) view.findViewById(R.id.video_icon);

        int visibility;

        thumb.setThumbnailSize(this.thumbSize);
        // All overlay icons are reset to hidden because a recycled view may still show icons from
        // another item.
        prerequisiteIcon.setVisibility(View.INVISIBLE);
        selectionIcon.setVisibility(View.INVISIBLE);
        videoIcon.setVisibility(View.INVISIBLE);

        ThumbnailItem item = (ThumbnailItem) this.getItem(position);
        switch (item.getState()) {

            //  サムネイル未取得
            case 0:
                // Each task loads a single id on the shared thread pool, so several thumbnails
                // load in parallel.
                ImageLoadTask loadTask = new ImageLoadTask(this.context, this.source.getSealId(), 1);
                loadTask.setListener(this);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.getId()});
                // Marking the item 1 right away stops later getView calls from starting another
                // task for it before the result arrives.
                item.setState(1);

                // サムネイル未取得時のlayoutにあるアイコンの表示
                thumb.setScaleType(ImageView.ScaleType.CENTER);
                thumb.setImageResource(R.drawable.ic_download_thumb);
                break;

            //  サムネイル取得中
            case 1:
                thumb.setScaleType(ImageView.ScaleType.CENTER);
                thumb.setImageResource(R.drawable.ic_download_thumb);
                break;

            //  サムネイル取得済
            case 2:
                Bitmap bitmap = this.thumbCache.getBitmapWithKey(this.source.getSealId(), item.getId());
                if(null != bitmap) {
                    thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    thumb.setImageBitmap(bitmap);

                    // When isSelectable is true for the position, the thumbnail is disabled and
                    // the prerequisite icon is shown instead of the selection icon.
                    if(this.source.isSelectable(position)) {
                        thumb.setEnabled(false);
                        prerequisiteIcon.setVisibility(View.VISIBLE);
                    } else {
                        thumb.setEnabled(true);

                        // The selection icon appears only when the ticket is not paid.
                        if(!this.source.isPaid())
                            selectionIcon.setVisibility(View.VISIBLE);
                    }

                    // isVideoAt returns an int, and only the value 1 shows the video icon.
                    visibility = (1 == this.source.isVideoAt(position) ? View.VISIBLE : View.INVISIBLE);
                    videoIcon.setVisibility(visibility);
                    break;
                }
                // 取得済なのに画像が存在しない場合は再取得する
                loadTask = new ImageLoadTask(this.context, this.source.getSealId(), 1);
                loadTask.setListener(this);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.getId()});
                // As in state 0, marking the item 1 makes the reload start only once.
                item.setState(1);

                // サムネイル未取得時のlayoutにあるアイコンの表示
                thumb.setScaleType(ImageView.ScaleType.CENTER);
                thumb.setImageResource(R.drawable.ic_download_thumb);
                break;

            // サムネイル取得失敗
            default:
                thumb.setScaleType(ImageView.ScaleType.CENTER);
                thumb.setImageResource(R.drawable.ic_thumb_error);
                // Runs on every redraw of a failed item, not just once per failure.
                if(null != this.listener)
                    this.listener.onItemStateChanged();
                break;
        }
        return view;
    }
}
