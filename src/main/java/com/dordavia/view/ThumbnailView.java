/*
 * Displays a square thumbnail by building an image matrix that scales the shorter side to the
 * target size and crops the rest. An optional focus point chooses which part of the image stays
 * visible. setImageBitmap sizes the crop from the view's width, or from setThumbnailSize when the
 * view has not yet been measured. Each drawable-state change tints the image with the
 * thumbnail_tint color for that state.
 */
package com.dordavia.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dordavia.R;

public class ThumbnailView extends ImageView {
    private int thumbnailSize = 0;
    
    public ThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * targetSize is in pixels, and the focus values are fractions of the image's width and height.
     * A focus outside 0 to 1, such as the -1 that setImageBitmap passes, skips focusing. In that
     * case a portrait image is aligned to the top and any other image is centered.
     */
    public void applyFocusCrop(Bitmap image, int targetSize, float xFocus, float yFocus) {
        if (null != image) {
            float scale;
            float xTranslate, yTranslate;
            int width = image.getWidth();
            int height = image.getHeight();
            if (width < height) {
                scale = (float) targetSize / (float) width;
                xTranslate = targetSize * 0.5f;
                // The image center is placed half a scaled height down, so the top edge of the
                // image sits at the top of the view.
                yTranslate = (((float) height) * scale) * 0.5f;
            } else {
                scale = (float) targetSize / (float) height;
                xTranslate = targetSize * 0.5f;
                yTranslate = xTranslate;
            }
            if (0.0f <= xFocus && xFocus <= 1.0f && 0.0f <= yFocus && yFocus <= 1.0f) {
                float scaledWidth = width * scale;
                float scaledHeight = height * scale;
                float leftCrop = (scaledWidth > targetSize) ? (scaledWidth - targetSize) * 0.5f : 0.0f;
                float topCrop = (scaledHeight > targetSize) ? (scaledHeight - targetSize) * 0.5f : 0.0f;
                // The limits are the farthest the focus may move before the crop would show empty
                // space past the image edge. For example, a 200x100 image with a target of 100 has
                // scale 1, leftCrop 50, rightLimit 0.75 and leftLimit 0.25.
                float rightLimit = 0.0f != leftCrop ? (scaledWidth - targetSize * 0.5f) / scaledWidth
                        : 0.5f;
                float leftLimit = 1.0f - rightLimit;
                float bottomLimit = 0.0f != topCrop ? (scaledHeight - targetSize * 0.5f) / scaledHeight
                        : 0.5f;
                float topLimit = 1.0f - bottomLimit;
                // A focus beyond the limits snaps to the nearer limit. Continuing the example,
                // xFocus 0.9 becomes 0.75, xt becomes -0.25, and xTranslate is 50 - 50 = 0, which
                // keeps the right half visible.
                float xt = ((xFocus < leftLimit) || (rightLimit < xFocus)) ? ((0.5f > xFocus) ? leftLimit
                        : rightLimit)
                        : xFocus;
                float yt = ((yFocus < topLimit) || (bottomLimit < yFocus)) ? ((0.5f > yFocus) ? topLimit
                        : bottomLimit)
                        : yFocus;
                xt = 0.5f - xt;
                yt = 0.5f - yt;
                xTranslate = (targetSize * 0.5f) + ((scaledWidth) * xt);
                yTranslate = (targetSize * 0.5f) + ((scaledHeight) * yt);
            }
            // The matrix moves the image center to the point (xTranslate, yTranslate) in the view
            // after scaling.
            Matrix m = new Matrix();
            // translate the image so the centerpoint is at the origin
            m.postTranslate(-(width / 2.0f), -(height / 2.0f));
            // scale the image
            m.postScale(scale, scale);
            // position the match point
            m.postTranslate(xTranslate, yTranslate);
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(m);
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        ColorStateList stateColors = getResources().getColorStateList(R.color.thumbnail_tint);
        int[] drawableState = getDrawableState();
        // Color 0 is used when no entry in thumbnail_tint matches the current state.
        int stateColor = stateColors.getColorForState(drawableState, 0);
        setColorFilter(stateColor);
        invalidate();
    }
    
    @Override
    public void setImageBitmap(Bitmap image) {
        super.setImageBitmap(image);
        // Only the width is measured, so the crop assumes a square view. With no known size,
        // CENTER shows the bitmap unscaled.
        int size = (0 < getWidth()) ? getWidth() : thumbnailSize;
        if (0 < size) {
            applyFocusCrop(image, size, -1.0f, -1.0f);
        } else {
            setScaleType(ScaleType.CENTER);
        }
    }
    
    public void setThumbnailSize(int px) {
        thumbnailSize = px;
    }
}
