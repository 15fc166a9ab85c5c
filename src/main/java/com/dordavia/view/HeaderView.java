/*
 * A screen header inflated from layout_header, holding back and close buttons, a title, an
 * optional centered action view and two image action buttons. The header style decides which
 * buttons are visible, and the color style picks the background, the back and close icons, and the
 * title colors. The constructor applies NORMAL for both, so neither getter returns null after
 * construction. Back and close share one click listener, while each action button gets its own
 * image and listener. The style and color setters can be called in either order because they
 * change different properties.
 */
package com.dordavia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.play.R;

public class HeaderView extends FrameLayout {

    /**
     * 色表示の種類を列挙する
     */
    public enum ColorStyle {
        NORMAL,       // 通常の配色
        TRANSPARENT, // 透過用の配色
    }

    /**
     * 表示スタイルを列挙する
     */
    public enum HeaderStyle {
        BACK,  // 「戻る」ボタンを表示
        CLOSE, // 「閉じる」ボタンを表示
        NORMAL, // 「戻る」ボタンと「閉じる」ボタンはないが、それ以外のボタンは表示
    }

    /**
     * Set at most once, by setActionView; while it is non-null the title stays hidden.
     */
    private View actionView;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView titleView;
    private ImageView firstActionButton;
    private ImageView secondActionButton;
    private FrameLayout actionContainer;
    private HeaderStyle style;
    private ColorStyle colorStyle;

    public HeaderView(Context context, AttributeSet attrs) {
        // Delegates with default style attribute 0.
        this(context, attrs, 0);

    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflates the layout into this view itself, so the findViewById calls below resolve its
        // children.
        inflate(context, R.layout.layout_header, this);

        this.backButton = (ImageView) this.findViewById(R.id.back_button);
        this.closeButton = (ImageView) this.findViewById(R.id.close_button);
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.actionContainer = (FrameLayout) this.findViewById(R.id.action_container);
        this.firstActionButton = (ImageView) this.findViewById(R.id.first_action_button);
        this.secondActionButton = (ImageView) this.findViewById(R.id.second_action_button);

        // デフォルトで表示スタイルは NORMALとなる
        this.setStyle(HeaderStyle.NORMAL);

        // デフォルトで表示色は NORMALとなる
        this.setColorStyle(ColorStyle.NORMAL);
    }

    /**
     * Secondアクションボタンのアクションを解除する
     *
     */
    public void clearSecondAction() {
        // ボタンの画像、とアクションを無くする
        this.secondActionButton.setImageResource(0);
        this.secondActionButton.setOnClickListener(null);
    }

    /**
     * Firstアクションのアクションを登録する
     *
     * @param resourceId ボタンの画像
     * @param listener ボタンクリック時のリスナ
     */
    public void setFirstAction(int resourceId, View.OnClickListener listener) {
        // ボタンの画像と、ボタンのリスナを設定
        this.firstActionButton.setImageResource(resourceId);
        // The image and listener stay in place when setStyle hides the button, so a later style
        // change shows the same action again.
        this.firstActionButton.setOnClickListener(listener);
    }

    /**
     * Secondアクションのアクション登録
     *
     * @param resourceId ボタンの画像
     * @param listener ボタンクリック時のリスナ
     */
    public void setSecondAction(int resourceId, View.OnClickListener listener) {
        // ボタンの画像と、ボタンのリスナを設定
        this.secondActionButton.setImageResource(resourceId);
        this.secondActionButton.setOnClickListener(listener);
    }

    /**
     * 表示色を取得
     *
     * @return
     */
    public ColorStyle getColorStyle() {
        return colorStyle;
    }

    /**
     * 表示スタイルを取得
     *
     * @return
     */
    public HeaderStyle getStyle() {
        return style;
    }

    /**
     * 画面ヘッダーのタイトル文字列を返す
     *
     * @return タイトル文字列
     */
    public CharSequence getTitle() {
        return this.titleView.getText();
    }

    /**
     * タイトル領域にアクションViewを配置
     *
     * @param childView 配置するViewのインスタンス
     */
    public void setActionView(View childView) {
        // A second call throws IllegalStateException, and no method here removes an action view.
        if (null != this.actionView)
            throw new IllegalStateException("ActionView has already set.");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        this.actionContainer.addView(childView, params);
        this.actionView = childView;
        // GONE hides the title and also frees its layout space.
        this.titleView.setVisibility(View.GONE);
    }

    /**
     * アイコン表示色を設定
     *
     * @param colorStyle
     */
    public void setColorStyle(ColorStyle colorStyle) {

        Resources resources = this.getContext().getResources();
        // Only TRANSPARENT has its own case; NORMAL and any other value fall through to default.
        switch (colorStyle) {
            case TRANSPARENT:
                this.setBackground(new ColorDrawable(this.getResources().getColor(R.color.pi_header_background_transparent)));
                this.backButton.setImageResource(R.drawable.ic_header_back_transparent);
                this.closeButton.setImageResource(R.drawable.ic_header_close_transparent);
                this.titleView.setTextColor(resources.getColorStateList(R.color.header_title_transparent));
                break;

            default:
                this.setBackground(new ColorDrawable(this.getResources().getColor(R.color.pi_header_background)));
                this.backButton.setImageResource(R.drawable.ic_header_back);
                this.closeButton.setImageResource(R.drawable.ic_header_close);
                this.titleView.setTextColor(resources.getColorStateList(R.color.header_title));
        }
        // Stored after the views are updated, so getColorStyle reflects the colors that were
        // applied.
        this.colorStyle = colorStyle;
    }

    /**
     * 「戻る」ボタンと「閉じる」ボタンの両方に、共通で設定される
     * アクションを登録するメソッド
     *
     * @param listener アクションを行うリスナ
     */
    public void setOnBackClickListener(View.OnClickListener listener) {
        // Both buttons share this one listener, and setStyle controls which of them is visible.
        this.backButton.setOnClickListener(listener);
        this.closeButton.setOnClickListener(listener);
    }

    /**
     * 表示スタイルを設定する
     *
     * @param style 表示スタイル
     */
    public void setStyle(HeaderStyle style) {

        // スタイルに合わせて、
        // 一部のボタンを表示を非表示に設定する
        switch (style) {
            // NORMAL shows both action buttons only, CLOSE shows close and the first action, and
            // BACK shows back and the second action. Hidden buttons use INVISIBLE, so they keep
            // their space.
            case NORMAL:
                this.backButton.setVisibility(View.INVISIBLE);
                this.closeButton.setVisibility(View.INVISIBLE);
                this.firstActionButton.setVisibility(View.VISIBLE);
                this.secondActionButton.setVisibility(View.VISIBLE);
                break;

            case CLOSE:
                this.backButton.setVisibility(View.INVISIBLE);
                this.closeButton.setVisibility(View.VISIBLE);
                this.firstActionButton.setVisibility(View.VISIBLE);
                this.secondActionButton.setVisibility(View.INVISIBLE);
                break;

            case BACK:
                this.backButton.setVisibility(View.VISIBLE);
                this.closeButton.setVisibility(View.INVISIBLE);
                this.firstActionButton.setVisibility(View.INVISIBLE);
                this.secondActionButton.setVisibility(View.VISIBLE);
                break;
        }
        // Saved for getStyle.
        this.style = style;
    }

    /**
     * タイトルを設定
     *
     * @param title タイトル文字列
     */
    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }
}
