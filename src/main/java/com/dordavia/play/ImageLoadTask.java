/*
 * Runs through AsyncTask. onPreExecute picks the cache for the mode, doInBackground passes the ids
 * to loadImages, and the Handler posts each result to the listener. The listener then gets
 * onLoadFinished(false) after completion, or onLoadFinished(true) after cancellation. An id ending
 * in the movie suffix is handled as a video: its file is downloaded into the "movie" cache, and a
 * first frame is stored in the image and thumbnail caches. Any other id comes from the mode's
 * cache, or is downloaded from the image or thumbnail URL, with its bytes cached before decoding.
 */
package com.dordavia.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;

import app.config.MediaCache;
import app.config.ServerUrls;
import app.util.HttpUtils;
import httpsession.HttpConnector;
import httpsession.HttpResponse;
import httpsession.SessionHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Loads the images of one seal by id, cache first and then the server, and posts each result to the
 * listener one at a time. It must be created on a thread with a looper, because the Handler binds
 * to the creating thread.
 */
public class ImageLoadTask extends AsyncTask {
    protected Context context;
    protected HttpConnector session;
    private Handler handler;
    protected String sealId;
    /**
     * Cache for the task's mode, set in onPreExecute; loadImages and cacheBytes depend on it
     * having run first.
     */
    protected MediaCache cache;
    private ImageLoadListener listener;
    /**
     * MODE_IMAGE or MODE_THUMB; any other value is treated as MODE_THUMB when the cache and URL
     * are chosen.
     */
    private int mode;

    public static interface ImageLoadListener {
        public void onImageLoaded(int status, Bitmap bitmap, String imageId);
        public void onLoadFinished(boolean cancelled);
    }

    /**
     * Outcome for one id; status stays STATUS_INCOMPLETE unless a later step sets it.
     */
    public static class LoadResult {
        public int status;
        public Bitmap bitmap;
        public String imageId;

        public LoadResult(String id) {
            status = STATUS_INCOMPLETE;
            bitmap = null;
            imageId = id;
        }
    }

    public ImageLoadTask(Context context, String sealId, int mode) {
        // The Handler is bound to the thread that runs this constructor.
        handler = new Handler();
        this.context = context;
        session = new SessionHttpClient(context);
        this.sealId = sealId;
        this.mode = mode;
    }

    /**
     * Builds the still for a cached video from the frame at time 0, or from the bundled
     * replacement drawable when no frame can be read. The full frame goes to the image cache and a
     * half-size copy to the thumbnail cache, so 1280x720 becomes 640x360. Thumb mode returns the
     * copy and other modes the full frame; after an exception, the method returns whatever was
     * built so far, possibly null.
     */
    private Bitmap extractFrame(String imageId, File file) {
        Bitmap original = null;
        Bitmap resized = null;
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        String filePath = file.getAbsolutePath();
        FileInputStream videoInput = null;
        try {
            videoInput = new FileInputStream(filePath);
            mediaRetriever.setDataSource(videoInput.getFD());
            original = mediaRetriever.getFrameAtTime(0);
            if(null == original) {
                original = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.video_image_replacement);
            }
            MediaCache imageCache = MediaCache.getInstance(session.getContext(), "image");
            imageCache.saveBitmapWithKey(original, sealId, imageId);
            Matrix matrix = new Matrix();
            matrix.postScale(0.5f, 0.5f);
            resized = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            MediaCache thumbCache = MediaCache.getInstance(session.getContext(), "thumb");
            thumbCache.saveBitmapWithKey(resized, sealId, imageId);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != videoInput) {
                try {
                    videoInput.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The retriever is released whether or not a frame was read.
            try {
                mediaRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (MODE_THUMB == mode) ? resized : original;
    }

    /**
     * Requests the url and maps the HTTP status to a task status; any code not listed below leaves
     * it at STATUS_INCOMPLETE.
     */
    private LoadResult fetchResult(String url, String imageId) {
        LoadResult result = new LoadResult(imageId);
        HttpResponse response = session.request(url);
        if(null != response) {
            switch(response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDither = false;
                int contentType = HttpUtils.getContentTypeCode(response);
                // With a non-zero content type code, a decode that yields null, such as one from
                // an empty body, leaves the status at STATUS_INCOMPLETE.
                if(0 != contentType) {
                    Bitmap bitmap = decodeResponse(imageId, response);
                    if(null != bitmap) {
                        result.status = STATUS_OK;
                        result.bitmap = bitmap;
                    }
                } else {
                    result.status = STATUS_INVALID_CONTENT;
                }
                break;
            case HttpURLConnection.HTTP_NO_CONTENT:
                result.status = STATUS_NO_CONTENT;
                break;
            case 402:   // HTTP Payment Required
                result.status = STATUS_USED;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                result.status = STATUS_NOT_FOUND;
                break;
            case HttpURLConnection.HTTP_SEE_OTHER:
                result.status = STATUS_REDIRECT;
                break;
            }
            // Only failing responses are closed here; for a successful one, decodeResponse has
            // already read the body.
            if(result.status != STATUS_OK) {
                session.closeResponse(response);
            }
        }
        return result;
    }

    /**
     * Caches the raw bytes before decoding, so a video is decoded from the file just saved in the
     * movie cache, while an image is decoded straight from the byte array. An empty body returns
     * null without anything being cached.
     */
    private Bitmap decodeResponse(String imageId, HttpResponse response) {
        Bitmap bitmap = null;
        byte[] body = HttpUtils.readBodyBytes(response);
        if(body.length > 0) {
            if(true == cacheBytes(imageId, body)) {
                if(imageId.endsWith(context.getString(R.string.movie_image_suffix))) {
                    MediaCache movieCache = MediaCache.getInstance(session.getContext(), "movie");
                    File file = movieCache.getFileWithKey(sealId, imageId);
                    bitmap = extractFrame(imageId, file);
                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inDither = false;
                    bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, opts);
                }
            }
        }
        return bitmap;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadImages((String[]) params);
    }

    /**
     * Handles the ids in order and posts one result per id. A movie with no cached file is
     * downloaded, which also produces its still. A cached movie reuses the still in the mode's
     * cache, or extracts a new one.
     */
    protected Integer loadImages(String... params) {
        int count = params.length;
        for(int i = 0; i < count; i++) {
            String imageId = params[i];
            LoadResult result = new LoadResult(imageId);
            String url = null;
            if(imageId.endsWith(context.getString(R.string.movie_image_suffix))) {
                MediaCache movieCache = MediaCache.getInstance(session.getContext(), "movie");
                File file = movieCache.getFileWithKey(sealId, imageId);
                if(null == file) {
                    url = ServerUrls.appendQueryParameter(ServerUrls.movieDownloadUrl, "filename", imageId);
                    result = fetchResult(url, imageId);
                } else {
                    Bitmap bitmap = cache.getBitmapWithKey(sealId, imageId);
                    if(null == bitmap) {
                        bitmap = extractFrame(imageId, file);
                    }
                    if(null != bitmap) {
                        result.status = STATUS_OK;
                        result.bitmap = bitmap;
                    }
                }
            } else {
                Bitmap bitmap = cache.getBitmapWithKey(sealId, imageId);
                if(null == bitmap) {
                    switch(mode) {
                    case MODE_IMAGE:
                        url = ServerUrls.imageUrl;
                        break;
                    case MODE_THUMB:
                    default:
                        url = ServerUrls.thumbUrl;
                        break;
                    }
                    url = ServerUrls.appendQueryParameter(url, "filename", imageId);
                    result = fetchResult(url, imageId);
                } else {
                    result.status = STATUS_OK;
                    result.bitmap = bitmap;
                }
            }
            // Cancellation is checked after the work for an id is done, so that id's result is
            // discarded instead of posted.
            if(isCancelled()) {
                break;
            }

            // Posting through the handler runs the listener on the creating thread, in the order
            // of the ids.
            deliverResult(result);
            publishProgress(new Integer[]{i});
        }
        // The session is disconnected once after the loop, also when the loop ends early because
        // of cancellation.
        session.disconnect();
        return 0;
    }

    protected void deliverResult(final LoadResult result) {
        handler.post(new Runnable() {
            public void run() {
                if(null != listener) {
                    listener.onImageLoaded(result.status, result.bitmap, result.imageId);
                }
            }
        });
    }

    /**
     * Movie bytes go to the movie cache whatever the mode; all other bytes go to the mode's cache.
     * The method always returns true.
     */
    protected boolean cacheBytes(String imageId, byte[] data) {
        if(imageId.endsWith(context.getString(R.string.movie_image_suffix))) {
            MediaCache movieCache = MediaCache.getInstance(session.getContext(), "movie");
            movieCache.saveBytes(data, sealId, imageId);
        } else {
            cache.saveBytes(data, sealId, imageId);
        }
        return true;
    }

    /**
     * Progress hook with an empty body; it receives the index that publishProgress passes after
     * each delivered id.
     */
    protected void reportProgress(Integer... progress) {
    }

    protected void finishLoad(Integer result) {
        if(null != listener) {
            listener.onLoadFinished(false);
        }
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the listener gets exactly
     * one onLoadFinished call.
     */
    @Override
    protected void onCancelled() {
        if(null != listener) {
            listener.onLoadFinished(true);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        finishLoad((Integer)result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the calling thread before doInBackground, so cache is set before loadImages
        // reads it.
        String modeString = null;
        switch(mode) {
        case MODE_IMAGE:
            modeString = "image";
            break;
        case MODE_THUMB:
        default:
            modeString = "thumb";
            break;
        }
        cache = MediaCache.getInstance(session.getContext(), modeString);
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        reportProgress((Integer[]) progress);
    }

    protected static final int MODE_IMAGE = 0;
    protected static final int MODE_THUMB = 1;
    /**
     * STATUS_OK is 0 and STATUS_INCOMPLETE is 1; listeners compare the status they receive against
     * these values.
     */
    protected static final int STATUS_INCOMPLETE = 1;
    protected static final int STATUS_OK = 0;
    protected static final int STATUS_NO_CONTENT = 3;
    protected static final int STATUS_USED = 2;
    protected static final int STATUS_NOT_FOUND = 4;
    protected static final int STATUS_REDIRECT = 5;
    protected static final int STATUS_INVALID_CONTENT = 6;
}
