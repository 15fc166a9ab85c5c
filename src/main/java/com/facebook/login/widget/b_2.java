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

/**
 * Shows a text bubble in a PopupWindow below or above an anchor view. The anchor is held weakly,
 * so every use first checks that it is still there.
 */
public class b_2 {
    private d_2 d;
    private PopupWindow e;
    
    private final Context c;
    private final WeakReference b;
    private final String a;
    private b_2.e_2 f = e_2.BLUE;
    private long g = 6000L;
    /**
     * When the anchor scrolls, the popup can flip to the other side of it, so the arrow images are
     * re-chosen here the same way j() does.
     */
    private final ViewTreeObserver.OnScrollChangedListener h = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            if (b.get() != null && e != null && e.isShowing()) {
                if (e.isAboveAnchor()) {
                    d.f();
                } else {
                    d.g();
                }
            }

        }
    };

    
    public b_2(String text, View anchor) {
        this.a = text;
        this.b = new WeakReference(anchor);
        this.c = anchor.getContext();
    }

    
    /**
     * Removes the listener before adding it, so calling h() again never registers it twice.
     */
    private void e() {
        // Every call is skipped when o0.a_2 reports the caller as disabled; thrown errors are handed to it
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            this.i();
            if (this.b.get() != null) {
                ViewTreeObserver observer = ((View) this.b.get()).getViewTreeObserver();
                observer.addOnScrollChangedListener(this.h);
            }

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

  
    private void i() {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            if (this.b.get() != null) {
                ViewTreeObserver observer = ((View) this.b.get()).getViewTreeObserver();
                observer.removeOnScrollChangedListener(this.h);
            }

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }
    
    
    private void j() {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            if (this.e == null || !this.e.isShowing()) {
                return;
            }

            if (this.e.isAboveAnchor()) {
                this.d.f();
            } else {
                this.d.g();
            }

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

    
    /**
     * Can run before h() has created a popup; then only the scroll listener is removed. The
     * auto-dismiss timer and the click handler both end up here.
     */
    public void d() {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            this.i();
            if (this.e != null) {
                this.e.dismiss();
            }

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

    /**
     * Delay in milliseconds before the popup closes itself (default 6000). Zero or negative turns
     * auto-dismiss off.
     */
    public void f(long g) {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            this.g = g;

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

  
    /**
     * h() reads this once, so the style has to be set before h() is called.
     */
    public void g(b_2.e_2 f) {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            this.f = f;

        } catch (Throwable throwable) {
            o0.a_2.b(throwable, this);
        }

    }

    public void h() {
        if (o0.a_2.d(this)) {
            return;
        }

        try {
            if (this.b.get() == null) {
                return;
            }

            this.d = new b_2.d_2(this.c);
            ((TextView)this.d.findViewById(M_2.d)).setText(this.a);
            if (this.f == b_2.e_2.BLUE) {
                this.d.l.setBackgroundResource(L_2.e);
                this.d.k.setImageResource(L_2.f);
                this.d.j.setImageResource(L_2.g);
                this.d.m.setImageResource(L_2.h);
            } else {
                this.d.l.setBackgroundResource(L_2.a);
                this.d.k.setImageResource(L_2.b);
                this.d.j.setImageResource(L_2.c);
                this.d.m.setImageResource(L_2.d);
            }

          
            // The anchor's context must be an Activity. Otherwise the cast throws, and the error
            // handler catches it before anything is shown.
            View decorView = ((Activity) this.c).getWindow().getDecorView();
            int screenWidth = decorView.getWidth();
            int screenHeight = decorView.getHeight();
            this.e();
            // Integer.MIN_VALUE is the AT_MOST mode bits, so the bubble measures at most the
            // window's size. The measured size is then used as the popup size, which is why this
            // comes first.
            this.d.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, Integer.MIN_VALUE),
                    View.MeasureSpec.makeMeasureSpec(screenHeight, Integer.MIN_VALUE));
            this.e = new PopupWindow(this.d, this.d.getMeasuredWidth(),
                    this.d.getMeasuredHeight());
            this.e.showAsDropDown((View) this.b.get());
            // isAboveAnchor is only meaningful once the popup is shown, so the arrow is set after
            // showAsDropDown.
            this.j();
            if (this.g > 0L) {
                this.d.postDelayed(new Runnable() {
                    public void run() {
                        if (o0.a_2.d(this)) {
                            return;
                        }

                        try {
                            b_2.this.d();

                        } catch (Throwable throwable) {
                            o0.a_2.b(throwable, this);
                        }

                    }
                }, this.g);
            }

            this.e.setTouchable(true);
            this.d.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (o0.a_2.d(this)) {
                        return;
                    }

                    try {
                        b_2.this.d();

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
     * Picks one of two drawable sets in h().
     */
    public enum e_2 {
        BLUE,
        BLACK
    }


    private class d_2 extends FrameLayout {
        private ImageView j;
        private ImageView k;
        private View l;
        private ImageView m;

        public d_2(Context context) {
            super(context);
            this.e();
        }

        private void e() {
            LayoutInflater.from(this.getContext()).inflate(N_2.a, this);
            this.j = (ImageView) this.findViewById(M_2.e);
            this.k = (ImageView) this.findViewById(M_2.c);
            this.l = this.findViewById(M_2.a);
            this.m = (ImageView) this.findViewById(M_2.b);
        }

        /**
         * Used when the popup sits above the anchor: k is shown and j hidden. g() does the
         * reverse.
         */
        public void f() {
            this.j.setVisibility(View.INVISIBLE);
            this.k.setVisibility(View.VISIBLE);
        }

        public void g() {
            this.j.setVisibility(View.VISIBLE);
            this.k.setVisibility(View.INVISIBLE);
        }
    }
}
