/*
 * Shows a text tooltip in a PopupWindow below or above an anchor view, with an arrow on the side
 * facing the anchor. show builds the content view, picks drawables by style, measures the content
 * against the window, shows it as a drop-down and then chooses the arrow. A scroll listener on the
 * anchor's view tree re-chooses the arrow while the popup shows. A tap, or a delayed task when
 * nuxDisplayTime is positive, calls dismiss, which removes the listener and closes the window.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import t0.L_2;
import t0.M_2;
import t0.N_2;

public class ToolTipPopup {
    /**
     * Null until show() runs, and rebuilt on every show.
     */
    private PopupContentView popupContent;
    private PopupWindow popupWindow;
    
    private final Context context;
    /**
     * Held weakly, so the popup does not keep the anchor view alive. Each use checks get() for
     * null first.
     */
    private final WeakReference anchorViewRef;
    private final String text;
    private ToolTipPopup.Style style = Style.BLUE;
    /**
     * Milliseconds before the popup closes itself. Zero or less posts no timer and leaves closing
     * to a tap.
     */
    private long nuxDisplayTime = 6000L;
    /**
     * When the anchor scrolls, the popup can flip to the other side of it, so the arrow images are
     * re-chosen here the same way updateArrows() does.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            if (anchorViewRef.get() != null && popupWindow != null && popupWindow.isShowing()) {
                if (popupWindow.isAboveAnchor()) {
                    popupContent.showBottomArrow();
                } else {
                    popupContent.showTopArrow();
                }
            }

        }
    };

    
    /**
     * The anchor's context builds the views and must be an Activity, since show reads its window.
     */
    public ToolTipPopup(String text, View anchor) {
        this.text = text;
        this.anchorViewRef = new WeakReference(anchor);
        this.context = anchor.getContext();
    }

    
    /**
     * Removes the listener before adding it, so calling show() again never registers it twice.
     */
    private void registerObserver() {
        // Every call is skipped when o0.a_2 reports the caller as disabled; thrown errors are handed to it
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            this.unregisterObserver();
            if (this.anchorViewRef.get() != null) {
                // The listener goes on the anchor's view tree, so scrolling anywhere in that tree
                // reaches it.
                ViewTreeObserver observer = ((View) this.anchorViewRef.get()).getViewTreeObserver();
                observer.addOnScrollChangedListener(this.scrollListener);
            }

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

  
    private void unregisterObserver() {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            // Once the anchor is collected there is no tree to remove the listener from, so
            // nothing happens.
            if (this.anchorViewRef.get() != null) {
                ViewTreeObserver observer = ((View) this.anchorViewRef.get()).getViewTreeObserver();
                observer.removeOnScrollChangedListener(this.scrollListener);
            }

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }
    
    
    private void updateArrows() {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            // Before show(), or after dismissal, there is no arrow to adjust.
            if (this.popupWindow == null || !this.popupWindow.isShowing()) {
                return;
            }

            // The window reports above-anchor when it had to go above for lack of room below. The
            // arrow then sits at the bottom, pointing down at the anchor.
            if (this.popupWindow.isAboveAnchor()) {
                this.popupContent.showBottomArrow();
            } else {
                this.popupContent.showTopArrow();
            }

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

    
    /**
     * Can run before show() has created a popup; then only the scroll listener is removed. The
     * auto-dismiss timer and the click handler both end up here.
     */
    public void dismiss() {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            this.unregisterObserver();
            if (this.popupWindow != null) {
                this.popupWindow.dismiss();
            }

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

    public void setNuxDisplayTime(long displayTime) {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            // Only show() reads this, so a change affects the next show and not a timer already
            // posted.
            this.nuxDisplayTime = displayTime;

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

  
    /**
     * show() reads this once, so the style has to be set before show() is called.
     */
    public void setStyle(ToolTipPopup.Style style) {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            this.style = style;

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

    public void show() {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            if (this.anchorViewRef.get() == null) {
                return;
            }

            this.popupContent = new ToolTipPopup.PopupContentView(this.context);
            ((TextView)this.popupContent.findViewById(M_2.d)).setText(this.text);
            // Any style other than BLUE, which here means BLACK, takes the second drawable set.
            if (this.style == ToolTipPopup.Style.BLUE) {
                this.popupContent.bodyFrame.setBackgroundResource(L_2.e);
                this.popupContent.bottomArrow.setImageResource(L_2.f);
                this.popupContent.topArrow.setImageResource(L_2.g);
                this.popupContent.xOut.setImageResource(L_2.h);
            } else {
                this.popupContent.bodyFrame.setBackgroundResource(L_2.a);
                this.popupContent.bottomArrow.setImageResource(L_2.b);
                this.popupContent.topArrow.setImageResource(L_2.c);
                this.popupContent.xOut.setImageResource(L_2.d);
            }

          
            // Throws when the context is not an Activity. The catch below then receives the error,
            // and nothing is shown.
            View decorView = ((Activity) this.context).getWindow().getDecorView();
            int screenWidth = decorView.getWidth();
            int screenHeight = decorView.getHeight();
            this.registerObserver();
            // Integer.MIN_VALUE is the MeasureSpec.AT_MOST mode, so the content may be at most the
            // decor view's size. On a 1080 by 1920 window it measures no wider than 1080.
            this.popupContent.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, Integer.MIN_VALUE),
                    View.MeasureSpec.makeMeasureSpec(screenHeight, Integer.MIN_VALUE));
            // The window is sized to the measured content, so measure has to run first.
            this.popupWindow = new PopupWindow(this.popupContent, this.popupContent.getMeasuredWidth(),
                    this.popupContent.getMeasuredHeight());
            // The PopupWindow places it below the anchor when it fits and otherwise flips it
            // above.
            this.popupWindow.showAsDropDown((View) this.anchorViewRef.get());
            // Called after showing, because only then does isAboveAnchor report where the window
            // landed.
            this.updateArrows();
            if (this.nuxDisplayTime > 0L) {
                // Posted on the content view, so it runs on the main thread. It calls dismiss even
                // if a tap has already closed the popup.
                this.popupContent.postDelayed(new Runnable() {
                    public void run() {
                        if (o0.a_2.d(this)) {
                            return;
                        }

                        try {
                            ToolTipPopup.this.dismiss();

                        } catch (Throwable throwable) {
                            o0.a_2.b(throwable, this);
                        }

                    }
                }, this.nuxDisplayTime);
            }

            this.popupWindow.setTouchable(true);
            this.popupContent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (o0.a_2.d(this)) {
                        return;
                    }

                    try {
                        ToolTipPopup.this.dismiss();

                    } catch (Throwable throwable) {
                        o0.a_2.b(throwable, this);
                    }

                }
            });

            
        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }
    
    /**
     * Picks one of two drawable sets in show().
     */
    public enum Style {
        BLUE,
        BLACK
    }


    /**
     * A frame that inflates the tooltip layout into itself and keeps the two arrows, the body
     * frame and the close image for show() to style.
     */
    private class PopupContentView extends FrameLayout {
        private ImageView topArrow;
        private ImageView bottomArrow;
        private View bodyFrame;
        private ImageView xOut;

        public PopupContentView(Context context) {
            super(context);
            this.init();
        }

        private void init() {
            // Passing this as the root attaches the inflated layout as this frame's child.
            LayoutInflater.from(this.getContext()).inflate(N_2.a, this);
            this.topArrow = (ImageView) this.findViewById(M_2.e);
            this.bottomArrow = (ImageView) this.findViewById(M_2.c);
            this.bodyFrame = this.findViewById(M_2.a);
            this.xOut = (ImageView) this.findViewById(M_2.b);
        }

        /**
         * Used when the popup sits above the anchor. showTopArrow does the reverse.
         */
        public void showBottomArrow() {
            // INVISIBLE rather than GONE keeps the hidden arrow's space, so the measured size
            // stays the same when the arrow switches.
            this.topArrow.setVisibility(View.INVISIBLE);
            this.bottomArrow.setVisibility(View.VISIBLE);
        }

        public void showTopArrow() {
            this.topArrow.setVisibility(View.VISIBLE);
            this.bottomArrow.setVisibility(View.INVISIBLE);
        }
    }
}
