/*
 * Shows a tab label with a badge that can be positioned over the label's top-right corner. The
 * badge holds either a background-only drawable or a capped number. The constructor inflates
 * view_tab_badge and applies styled attributes to the label. onLayout then places the badge by
 * hand after the normal frame layout. Clipping is turned off on this view and on the badge
 * container, so the badge may extend past their bounds.
 */
package com.dordavia.view;

import app.config.Styleables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordavia.R;

public class TabBadgeView extends FrameLayout {
    protected TextView label;
    protected TextView badge;
    protected ViewGroup container;
    private int badgeOffsetX;
    private int badgeOffsetY;
    private boolean badgeOnLeft = false;
    
    public TabBadgeView(Context context) {
        this(context, null);
    }
    
    public TabBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TabBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.inflate(context, R.layout.view_tab_badge, this);
        label = (TextView) findViewById(R.id.tab_label);
        
        badge = (TextView) findViewById(R.id.badge);
        badge.setVisibility(View.INVISIBLE);
        
        container = (ViewGroup) findViewById(R.id.badge_container);
        // The inflated container's layout params are replaced, so it wraps its content and sits
        // centered in this frame.
        FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cParams.gravity = Gravity.CENTER;
        container.setLayoutParams(cParams);
        
        if (null != attrs) {
            // Each index returned by the typed array is matched to a position in the
            // Styleables.spinnerAttrs array. Positions 0 and 1 set the badge offsets, 2 to 6 set
            // the label's compound drawables and their padding, 7 to 10 set padding, and 11 to 13
            // set text, background and size. An index not listed is ignored.
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.spinnerAttrs);
            int N = a.getIndexCount();
            int padLeft = 0;
            int padTop = 0;
            int padRight = 0;
            int padBottom = 0;
            Drawable left = null;
            Drawable right = null;
            Drawable top = null;
            Drawable bottom = null;
            
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                
                switch (attr) {
                case 0: {
                    badgeOffsetX = (int) a.getDimension(attr, 0);
                    break;
                }
                case 1: {
                    badgeOffsetY = (int) a.getDimension(attr, 0);
                    break;
                }
                case 2: {
                    bottom = a.getDrawable(attr);
                    break;
                }
                case 3: {
                    left = a.getDrawable(attr);
                    break;
                }
                case 4: {
                    int compoundDrawablePadding = (int) a.getDimension(attr, 0);
                    label.setCompoundDrawablePadding(compoundDrawablePadding);
                    break;
                }
                case 5: {
                    right = a.getDrawable(attr);
                    break;
                }
                case 6: {
                    top = a.getDrawable(attr);
                    break;
                }
                case 7: {
                    padBottom = (int) a.getDimension(attr, 0);
                    break;
                }
                case 8: {
                    padLeft = (int) a.getDimension(attr, 0);
                    break;
                }
                case 9: {
                    padRight = (int) a.getDimension(attr, 0);
                    break;
                }
                case 10: {
                    padTop = (int) a.getDimension(attr, 0);
                    break;
                }
                case 11: {
                    label.setText(a.getString(attr));
                    break;
                }
                case 12: {
                    int labelBg = a.getResourceId(attr, 0);
                    label.setBackgroundResource(labelBg);
                    break;
                }
                case 13: {
                    int ts = (int) a.getDimension(attr, 0);
                    // A size of zero or less keeps the label's inflated text size; a positive
                    // value is applied in raw pixels.
                    if (0 < ts) {
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                    }
                    break;
                }
                }
            }
            a.recycle();
            
            // Padding and drawables are applied once after the loop, so any side not given in XML
            // becomes 0 or null. This replaces whatever the inflated layout set.
            label.setPadding(padLeft, padTop, padRight, padBottom);
            label.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
        setClipChildren(false);
        setClipToPadding(false);
        container.setClipChildren(false);
        container.setClipToPadding(false);
    }
    
    public void setLabelDrawables(int left, int top, int right, int bottom) {
        label.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int labelRight = label.getRight();
        int labelTop = label.getTop();
        int halfBadgeWidth = badge.getWidth() / 2;
        int halfBadgeHeight = badge.getHeight() / 2;
        // By default the badge is centered on the label's right edge, but it is pulled left when
        // it would cross this view's width. For example, with a view width of 100, a 30 px badge
        // and labelRight 80, left is 65. With labelRight 90, 90 + 15 exceeds 100, so left is 70.
        // In the badgeOnLeft branch the badge starts at labelRight and gets half its width and
        // height.
        left = (badgeOnLeft) ? ((getWidth() < (labelRight + halfBadgeWidth)) ? getWidth() - (badge.getWidth() / 2) : labelRight) + badgeOffsetX : ((getWidth() < (labelRight + halfBadgeWidth)) ? getWidth() - badge.getWidth() : labelRight - halfBadgeWidth)
                + badgeOffsetX;
        // The badge is centered on the label's top edge when there is room. For example, labelTop
        // 10 and height 20 give top 0. When there is no room, top clamps to the Y offset alone.
        top = (0 <= (labelTop - halfBadgeHeight)) ? (labelTop - halfBadgeHeight) + badgeOffsetY : badgeOffsetY;
        right = (badgeOnLeft) ? left + (badge.getWidth() / 2) : left + badge.getWidth();
        bottom = (badgeOnLeft) ? top + (badge.getHeight() / 2) : top + badge.getHeight();
        badge.layout(left, top, right, bottom);
    }
    
    public void setBadge(int resId) {
        // Resource id 0 hides the badge; setBackgroundResource(0) also clears its background.
        int visibility = (0 == resId) ? View.INVISIBLE : View.VISIBLE;
        badge.setVisibility(visibility);
        badge.setBackgroundResource(resId);
    }
    
    public void setBadgePadding(int px) {
        container.setPadding(px, px, px, px);
    }
    
    public void setBadgeVisible(boolean value) {
        int visibility = (value) ? View.VISIBLE : View.INVISIBLE;
        badge.setVisibility(visibility);
    }
    
    public void setCompoundDrawablePadding(int px) {
        label.setCompoundDrawablePadding(px);
    }
    
    public void setNumBadge(int number) {
        // Values of 99 and above are shown as 99; for example, 150 displays "99". Negative numbers
        // leave the badge unchanged.
        int realNumber = (99 <= number) ? 99 : number;
        if (0 <= number) {
            int resId = R.drawable.badge_number;
            badge.setVisibility(View.VISIBLE);
            badge.setText(String.valueOf(realNumber));
            badge.setBackgroundResource(resId);
        }
    }
    
    public void setText(int resId) {
        label.setText(resId);
    }
    
    public void setTextColor(int color) {
        label.setTextColor(color);
    }
}
