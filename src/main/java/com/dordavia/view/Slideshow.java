/*
 * Cycles through a list of image URLs inside a frame that holds two stacked image views. Each new
 * picture slides and fades in from the right while the current one slides out to the left.
 * showSlide either takes the bitmap from a soft-reference cache or starts a download thread, and
 * both paths end in scheduleSlide, which posts a message timed against nextSlideTime. The handler,
 * bound to the constructing thread, runs the transition and at once requests the following slide.
 * Playback therefore chains itself until a load fails or the window loses focus. Only slideIndex
 * and playing are saved, so setImageUrls must be called again after a restore.
 */
package com.dordavia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class Slideshow extends FrameLayout implements View.OnClickListener {

    protected static final int SLIDE_DURATION_DEFAULT = 1000;
    protected static final int MSG_SHOW_SLIDE = 0;
    protected static final String KEY_SLIDE_IMG = "key_slide_img";
    protected static final String KEY_SLIDE_INDEX = "key_slide_index";
    /**
     * This value is used as the index of the default-image slide, so it must never collide with a
     * real list position.
     */
    public static final int DEFAULT_IMAGE = Integer.MAX_VALUE;

    private ArrayList imageUrls;
    private ImageView frontView;
    private ImageView backView;

    /**
     * Maps each URL to a SoftReference, so the garbage collector may reclaim cached bitmaps under
     * memory pressure; a reclaimed entry is simply downloaded again.
     */
    private HashMap cache;

    private int defaultImageRes;

    /**
     * Starts at -1, so the first getNext call yields 0.
     */
    private int slideIndex;
    private boolean playing;
    private boolean transitioning;
    /**
     * Wall-clock time before which no queued slide message may fire; showSlide sets it and
     * scheduleSlide reads it.
     */
    private long nextSlideTime;

    private Handler slideHandler;

    public Slideshow(Context context, AttributeSet attrs) {
        super(context, attrs);
        slideIndex = -1;
        defaultImageRes = -1;

        slideHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_SHOW_SLIDE: {
                    Bundle b = msg.peekData();
                    if (null != b) {
                        Bitmap image = (Bitmap) b.getParcelable(KEY_SLIDE_IMG);
                        if (null != image) {
                            // The flag blocks clicks until onAnimationEnd clears it, so a click
                            // cannot start a second transition over this one.
                            transitioning = true;
                            slideIndex = b.getInt(KEY_SLIDE_INDEX);
                            frontView.setImageBitmap(image);
                            frontView.setVisibility(View.VISIBLE);
                            AnimationSet slideIn = new AnimationSet(true);
                            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                            TranslateAnimation posIn = new TranslateAnimation(
                                    getWidth(), 0.0f, 0.0f, 0.0f);
                            slideIn.addAnimation(fadeIn);
                            slideIn.addAnimation(posIn);
                            slideIn.setDuration(SLIDE_DURATION_DEFAULT);
                            // No fill is kept after the animation, so both views return to their
                            // untransformed positions; the end listener then sets the lasting
                            // state.
                            slideIn.setFillAfter(false);
                            slideIn
                                    .setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            // Raising the incoming view and then swapping the
                                            // references keeps the rule that backView holds the
                                            // visible slide. frontView becomes the hidden spare
                                            // that the next transition fills.
                                            bringChildToFront(frontView);
                                            ImageView tmp = frontView;
                                            frontView = backView;
                                            backView = tmp;
                                            frontView
                                                    .setVisibility(View.INVISIBLE);

                                            transitioning = false;
                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }
                                    });
                            frontView.startAnimation(slideIn);
                            AnimationSet slideOut = new AnimationSet(true);
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0f,
                                    0.0f);
                            TranslateAnimation posOut = new TranslateAnimation(
                                    0.0f, -getWidth(), 0.0f, 0.0f);
                            slideOut.addAnimation(fadeOut);
                            slideOut.addAnimation(posOut);
                            slideOut.setDuration(SLIDE_DURATION_DEFAULT);
                            slideOut.setFillAfter(false);
                            backView.startAnimation(slideOut);
                            // The next slide is requested as soon as this transition starts, so
                            // its 5000 ms interval includes the 1000 ms animation. Any download
                            // runs during that time.
                            int next = getNext();
                            if (-1 != next) {
                                showSlide(next, 5000);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
        };

        initViews();
    }

    private int getNext() {
        int nextSlide = -1;
        if (null != imageUrls && imageUrls.size() > 0) {
            // After the default slide (index MAX_VALUE), playback restarts at 0. Otherwise it
            // advances by one; with three URLs, index 1 gives 2.
            nextSlide = (Integer.MAX_VALUE != slideIndex) ? slideIndex + 1 : 0;
            if (imageUrls.size() <= nextSlide) {
                // Past the end of the list: if a default image is set, or the list has one entry,
                // the default slide comes next. Otherwise playback wraps to 0. For example, with
                // three URLs and no default, index 2 gives 0.
                nextSlide = (-1 != defaultImageRes || 1 >= imageUrls.size()) ? Integer.MAX_VALUE
                        : 0;
            }
        }
        return nextSlide;
    }

    /**
     * Synchronized because download threads write to the cache while the UI thread reads it.
     */
    private synchronized void cacheBitmap(String key, Bitmap value) {
        SoftReference ref = new SoftReference(value);
        cache.put(key, ref);
    }

    private synchronized Bitmap getCachedBitmap(String key) {
        SoftReference ref = (SoftReference) cache.get(key);
        return (null != ref) ? (Bitmap) ref.get() : null;
    }

    private void initViews() {
        cache = new HashMap();
        backView = new ImageView(getContext());
        backView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frontView = new ImageView(getContext());
        frontView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        lp.gravity = Gravity.CENTER;
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        flp.gravity = Gravity.CENTER;
        // backView is added last, so it draws on top and shows the default image until the first
        // transition.
        addView(frontView, flp);
        addView(backView, lp);

        frontView.setVisibility(View.INVISIBLE);

        setOnClickListener(this);
    }

    /**
     * Each call starts its own thread, which requests the URL with 5 s connect and read timeouts.
     * Only a 200 response that decodes to a bitmap is cached and scheduled. A failed load
     * schedules nothing, so automatic advancing stops until a click or regained window focus calls
     * showSlide again.
     */
    private void loadSlide(final int ix, final String url) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // connect to URL and load image
                HttpURLConnection conn = null;
                Bitmap img = null;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setUseCaches(true);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    int code = conn.getResponseCode();
                    if (HttpURLConnection.HTTP_OK == code) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inDither = false;
                        InputStream is = conn.getInputStream();
                        img = BitmapFactory.decodeStream(is, null, opt);
                        if (null != img) {
                            cacheBitmap(url, img);
                            scheduleSlide(ix, img);
                        }
                    }
                } catch (MalformedURLException mue) {
                    AppLog.log("Slideshow", mue.getMessage());
                } catch (IOException ioe) {
                    AppLog.log("Slideshow", ioe.getMessage());
                } finally {
                    if (null != conn) {
                        conn.disconnect();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * This can run on a download thread; the message is delivered on the handler's thread. The
     * delay is the time left until nextSlideTime. For example, nextSlideTime t+5000 with a load
     * finishing at t+1200 gives 3800 ms, and a load finishing at t+6000 gives 0.
     */
    private void scheduleSlide(int ix, Bitmap bmp) {
        Message msg = slideHandler.obtainMessage(MSG_SHOW_SLIDE);
        Bundle b = new Bundle();
        b.putParcelable(KEY_SLIDE_IMG, bmp);
        b.putInt(KEY_SLIDE_INDEX, ix);
        msg.setData(b);
        long delay = 0;
        long current = System.currentTimeMillis();
        if (current < nextSlideTime) {
            delay = nextSlideTime - current;
        }
        // Any slide still pending is dropped, so only the most recently scheduled slide is shown.
        slideHandler.removeMessages(MSG_SHOW_SLIDE);
        slideHandler.sendMessageDelayed(msg, delay);
    }

    private void showSlide(int ix, long delayMillis) {
        // The deadline is set before loading starts, so download time counts toward the interval
        // instead of adding to it.
        nextSlideTime = System.currentTimeMillis() + delayMillis;
        if (DEFAULT_IMAGE != ix) {
            String url = (String) imageUrls.get(ix);
            Bitmap bmp = getCachedBitmap(url);
            if (null != bmp) {
                scheduleSlide(ix, bmp);
            } else {
                loadSlide(ix, url);
            }
        } else {
            // The default slide is decoded from the resource each time; it bypasses the URL cache.
            Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(),
                    defaultImageRes);
            scheduleSlide(ix, bmp);
        }
    }

    public int getSlideIndex() {
        return slideIndex;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while a transition runs or while the show has not been started.
        // Otherwise the next slide is shown as soon as it is available.
        if (null != imageUrls && !transitioning && playing) {
            int nextSlide = getNext();
            if (-1 != nextSlide) {
                showSlide(nextSlide, 0);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SlideshowState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SlideshowState saved = (SlideshowState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        slideIndex = saved.slideIndex;
        playing = saved.playing;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        SlideshowState saved = new SlideshowState(state);
        saved.slideIndex = slideIndex;
        saved.playing = playing;
        return saved;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing focus cancels the pending slide, which pauses playback. Regaining focus resumes
        // it 5000 ms later, but only when no slide is already pending, so an existing schedule is
        // not doubled.
        if (hasWindowFocus) {
            if (null != imageUrls && playing) {
                if (!slideHandler.hasMessages(MSG_SHOW_SLIDE)) {
                    int next = getNext();
                    if (-1 != next) {
                        showSlide(next, 5000);
                    }
                }
            }
        } else {
            slideHandler.removeMessages(MSG_SHOW_SLIDE);
        }
    }

    /**
     * Accepts a valid list index or DEFAULT_IMAGE and shows that slide 5000 ms later. If no list
     * is set or the index is out of range, it does nothing and returns false.
     */
    public boolean startSlideshow(int ix) {
        boolean result = false;
        if (null != imageUrls
                && ((ix >= 0 && ix < imageUrls.size()) || DEFAULT_IMAGE == ix)) {
            showSlide(ix, 5000);
            playing = result = true;
        }
        return result;
    }

    public void setDefaultImage(int res) {
        // The image appears at once on the visible view and also makes getNext insert the default
        // slide at each wrap.
        backView.setImageResource(res);
        defaultImageRes = res;
    }

    public void setImageUrls(ArrayList<String> list) {
        imageUrls = list;
    }

    public static class SlideshowState extends BaseSavedState {
        private int slideIndex;
        private boolean playing;

        /**
         * Fields are read in the same order writeToParcel writes them: slideIndex, then playing as
         * an int of 0 or 1.
         */
        public SlideshowState(Parcel in) {
            super(in);
            slideIndex = in.readInt();
            playing = (0 != in.readInt());
        }

        public SlideshowState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(slideIndex);
            out.writeInt((playing) ? 1 : 0);
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public SlideshowState createFromParcel(Parcel in) {
                return new SlideshowState(in);
            }

            @Override
            public SlideshowState[] newArray(int size) {
                return new SlideshowState[size];
            }
        };
    }
}
