/*
 * Displays the image at one index of a Ticket. It reads the image from the image cache when it
 * can, and otherwise starts an ImageLoadTask in image mode while a cached thumbnail or the
 * layout's default image stands in. onCreate restores the ticket, index and single flag and
 * obtains three caches, and onCreateView binds the views. onStart calls loadImage, while onStop
 * cancels any running task and recycles the shown bitmap, so the next onStart loads the image
 * again. Results return through onImageLoaded, which fades the image in, and through
 * onLoadFinished, which forgets the task.
 */
package com.dordavia.play;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.config.MediaCache;
import dialog.AlertDialogFragment;
import app.ticket.Ticket;
import app.util.AppLog;
import app.util.BitmapUtils;

public class ImageFragment extends Fragment implements ImageLoadTask.ImageLoadListener {

    /**
     * Ticket whose image list is read at index; restored in onCreate from saved state or from the
     * arguments.
     */
    private Ticket playInfo;
    private ImageView imageView;
    private ImageView thumbView;
    private ProgressBar progressBar;
    private ImageButton playButton;
    private int index;
    /**
     * When true, a failed load also shows an error dialog whose button finishes the activity;
     * otherwise a failure only shows the default thumbnail.
     */
    private boolean single;

    private MediaCache imageCache;
    private MediaCache thumbCache;
    private MediaCache movieCache;
    /**
     * Running loader, or null; onLoadFinished clears it, and onStop clears it after cancelling.
     */
    private ImageLoadTask loadTask;

    /**
     * Writes the arguments under the same keys that onSaveInstanceState uses, so onCreate can read
     * either bundle the same way.
     */
    public static ImageFragment newInstance(Ticket info, int index, boolean single) {
        ImageFragment frag = new ImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("play_info", info);
        args.putInt("index", index);
        args.putBoolean("single", single);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Recycles the bitmap behind the view's drawable, if there is one, and then clears the
     * drawable. The empty drawable is what makes loadImage fetch again on the next start.
     */
    private void recycleBitmap(ImageView image) {
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        if(null != drawable) {
            Bitmap bitmap = drawable.getBitmap();
            BitmapUtils.recycleBitmap(bitmap);
        }
        image.setImageDrawable(null);
    }

    /**
     * Does nothing when the main view already has a drawable, so a page that already shows its
     * image is left as it is.
     */
    private void loadImage() {
        Drawable drawable = imageView.getDrawable();
        if(null == drawable) {
            String sealId = playInfo.getSealId();
            String imageId = playInfo.getImage(index);
            int imageType = playInfo.isVideoAt(index);

            boolean ready = true;
            Bitmap bitmap = imageCache.getBitmapWithKey(sealId, imageId);

            // Type 1 marks a video item. For it, the cached still is used only once the movie file
            // is also cached; otherwise the whole item is loaded again.
            if(1 == imageType) {
                if(!movieCache.existsWithKey(sealId, imageId)) {
                    ready = false;
                }
            }
            if(null != bitmap && ready) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.GONE);
                // Show edge of video play button if the item is video
                if(1 == playInfo.isVideoAt(index)) {
                    playButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Cache miss: loads this one id in image mode. The result arrives through
                // onImageLoaded on the thread that created the task.
                loadTask = new ImageLoadTask(getActivity(), sealId, ImageLoadTask.MODE_IMAGE);
                loadTask.setListener(this);
                loadTask.execute(new String[]{imageId});
                // While loading, the cached thumbnail stands in and the main view stays invisible.
                // With no thumbnail, the view keeps its layout image, centred, and the progress
                // bar shows.
                bitmap = thumbCache.getBitmapWithKey(sealId, imageId);
                if(null != bitmap) {
                    thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    thumbView.setImageBitmap(bitmap);
                    thumbView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    // Show default image as thumbnail
                    thumbView.setScaleType(ImageView.ScaleType.CENTER);
                    thumbView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppLog.debug("ImageFragment", "onCreateView index:" + index);
        View view = inflater.inflate(R.layout.image_layout, container, false);
        imageView = (ImageView)view.findViewById(R.id.purigazoom);
        // Gives the zoom view the page index as its id.
        imageView.setId(index);
        thumbView = (ImageView)view.findViewById(R.id.image);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        playButton = (ImageButton)view.findViewById(R.id.play_button);
        playButton.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("play_info", playInfo);
        outState.putInt("index", index);
        outState.putBoolean("single", single);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("ImageFragment", "onStart index:" + index);
        loadImage();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("ImageFragment", "onStop index:" + index);
        // cancel(true) may interrupt the worker. Results not yet posted are dropped, and the task
        // later reports onLoadFinished(true).
        if(null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
        imageView.clearAnimation();
        thumbView.clearAnimation();
        // Only the main image is recycled; the next onStart then sees an empty view and loads it
        // again.
        recycleBitmap(imageView);
    }

    @Override
    public void onImageLoaded(int status, Bitmap bitmap, String imageId) {
        // The progress bar is hidden for every status, success or failure.
        progressBar.setVisibility(View.INVISIBLE);
        AppLog.debug("ImageFragment", "onGetPuriga imageId:" + imageId);
        if(ImageLoadTask.STATUS_OK == status) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(bitmap);

            // FadeIn image appearance
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            // Fades the new image in from alpha 0 to 1 over 500 ms; the thumbnail stays underneath
            // until the animation ends.
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // After displaying original image, the thumb image is hidden.
                    thumbView.setVisibility(View.GONE);
                }
            });
            imageView.startAnimation(animation);
            imageView.setVisibility(View.VISIBLE);
            thumbView.clearAnimation();
            // Show edge of video play button if the item is video
            if(1 == playInfo.isVideoAt(index)) {
                playButton.setVisibility(View.VISIBLE);
            }
        } else {
            // On any failure, the thumbnail falls back to the default drawable, centred without
            // scaling.
            thumbView.clearAnimation();
            thumbView.setScaleType(ImageView.ScaleType.CENTER);
            thumbView.setImageResource(R.drawable.thumb_default);
        }
        if(true == single) {
            if(ImageLoadTask.STATUS_OK != status) {
                String errorMsg = null;
                // Only no-content and not-found have their own messages. Every other failing
                // status, including incomplete, used, redirect and invalid content, shows the
                // network message.
                switch(status) {
                case ImageLoadTask.STATUS_NO_CONTENT:
                    errorMsg = getString(R.string.dialog_msg_no_content);
                    break;
                case ImageLoadTask.STATUS_NOT_FOUND:
                    errorMsg = getString(R.string.dialog_msg_not_found);
                    break;
                default:
                    errorMsg = getString(R.string.dialog_msg_network);
                }
                AlertDialogFragment errorDialog = AlertDialogFragment.newInstance(getString(R.string.error_dialog_title), errorMsg, getString(android.R.string.ok), null);
                errorDialog.setOnButtonClickListener(new AlertDialogFragment.DialogClickListener() {

                    public void onClick(AlertDialogFragment dialog, int which) {
                        // Pressing OK finishes the hosting activity.
                        getActivity().finish();
                    }
                });
                errorDialog.show(getParentFragmentManager(), "error_dialog");
            }
        }
    }

    @Override
    public void onLoadFinished(boolean cancelled) {
        // Called after normal completion and after cancellation, so in both cases the finished
        // task is released.
        loadTask = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug("ImageFragment", "onActivityCreated index:" + index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, and both carry the same keys. With
        // neither bundle, the fields keep their default values.
        Bundle state = (null != savedInstanceState) ? savedInstanceState : getArguments();
        if(null != state) {
            playInfo = state.getParcelable("play_info");
            index = state.getInt("index");
            single = state.getBoolean("single");
        }
        // The caches are looked up by name; these three names match the ones that ImageLoadTask
        // uses.
        imageCache = MediaCache.getInstance(requireContext(), "image");
        thumbCache = MediaCache.getInstance(requireContext(), "thumb");
        movieCache = MediaCache.getInstance(requireContext(), "movie");
        AppLog.debug("ImageFragment", "onCreate index:" + index);
    }
}
