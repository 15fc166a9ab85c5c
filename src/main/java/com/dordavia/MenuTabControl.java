/*
 * Drives a tabbed screen: it builds the tabs on a FragmentTabHost, pushes fragments into the
 * shared content area, and slides the header and footer in and out. Alongside the FragmentManager
 * back stack it keeps its own stack of HistoryEntry objects that record header style, colour,
 * title and header/footer visibility for each pushed screen. pushFragmentWithStyle adds one entry
 * per transaction, and onBackStackChanged trims or pads that stack to the manager's entry count
 * before restoring the header and footer from the top entry. A NavState field marks a push or back
 * in progress: pushes are refused until the back-stack callback resets it, and during a back
 * currentEntry reads the entry below the top. Back presses and tab taps are routed through
 * handleBack and popToRoot.
 */
package com.dordavia;

import app.album.AlbumGridFragment;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.dordavia.view.HeaderView;
import com.dordavia.view.TabBadgeView;

import dialog.WebDialogFragment;

import app.config.AdInfo;
import app.config.FeatureGate;
import app.config.HomeFragment;
import app.config.HowToFragment;
import app.config.WebFragment;

import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.Tracker;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Stack;

/************************************************************************
 * メニュータブ管理
 ***********************************************************************/
public class MenuTabControl implements FragmentManager.OnBackStackChangedListener, TabHost.OnTabChangeListener {

    /** タブタッグ */
    public final String[] tabTags = new String[]{
            "SOCIAL_IN",
            "ALBUM",
            "MENU"
    };

    /** タブフラグメントクラス */
    private final Class[] tabFragmentClasses = new Class[]{
            HomeFragment.class,
            AlbumGridFragment.class,
            MenuFragment.class,
    };

    /** タブアイコンリソースID */
    private final int[] tabIcons = new int[]{
            R.drawable.ic_social_in,
            R.drawable.ic_album,
            R.drawable.ic_menu,
    };

    /** 親となるアクティビティ */
    private MenuTabActivity activity;

    /** フラグメントマネージャ */
    private FragmentManager fragmentManager;

    /** フラグメントタブホスト */
    private FragmentTabHost tabHost;

    /** ヘッダー */
    private HeaderView header;

    /** フッター */
    private ViewGroup footer;

    /** コンテンツ */
    private View content;

    /** アクションメニューパネル */
    private View menuPanel;

    /** アクションメニューオーバーレイ */
    private View menuOverlay;

    /** ヘッダー表示/非表示アニメーション */
    private ValueAnimator headerAnimator;

    /** フッター表示/非表示アニメーション */
    private ValueAnimator footerAnimator;

    /**
     * ナビゲーション状態
     */
    private enum NavState {

        /** 状態なし */
        STATE_NONE,

        /** 前方遷移中 */
        STATE_FORWARD,

        /** 後方遷移中 */
        STATE_BACK,
    }

    /** 現在のナビゲーション状態 */
    private NavState state = NavState.STATE_NONE;

    /**
     * 画面遷移種別
     */
    public enum TransitionType {
        /** push */
        PUSH,

        /** popup */
        POPUP,

        /** none */
        NONE,
    }

    /**
     * 画面遷移終了コールバック
     */
    public interface TransitionCallback {
    }

    /** 連続タップを弾くためのフラグ */
    private boolean tabClickLocked = false;

    /**
     * 遷移履歴エントリ
     */
    private static class HistoryEntry implements Serializable {

        /** 遷移先フラグメントタグ */
        String fragmentTag;

        /** 遷移先フラグメントが所属するタブタグ */
        String tabTag;

        /** スキップバックフラグ */
        boolean skipBack = false;

        /** 遷移種別 */
        TransitionType transitionType = TransitionType.NONE;

        /** ヘッダースタイル */
        HeaderView.HeaderStyle headerStyle = HeaderView.HeaderStyle.NORMAL;

        /** ヘッダー色スタイル */
        HeaderView.ColorStyle headerColorStyle = HeaderView.ColorStyle.NORMAL;

        /** ヘッダータイトル */
        CharSequence title;

        /** ヘッダー表示フラグ */
        boolean headerShown;

        /** フッター表示フラグ */
        boolean footerShown;
    }

    /** 履歴エントリスタック */
    private Stack backStack = new Stack();

    /** ヘッダー戻るボタンクリックリスナー */
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        // handleBack first lets the action menu or a WebFragment consume the press; only when
        // neither does is one fragment transaction popped, and handleBack has then already set
        // STATE_BACK.
        public void onClick(View v) {
            if (! handleBack()) {
                fragmentManager.popBackStack();
            }
        }
    };

    /** アクションメニュークリックリスナー */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Both the panel and its close button hide the menu; hideActionMenu does nothing if
            // the panel is not VISIBLE.
            hideActionMenu();
        }
    };

    /** アニメーション中は対象ビューを無効化し、終了時に表示状態を設定するリスナー */
    private abstract static class VisibilityAnimatorListener implements Animator.AnimatorListener {

        /**
         * The target view is disabled for the run of the animation and re-enabled with its final
         * visibility at the end.
         */
        private View view;
        /**
         * Left at 0 by the two-argument constructor, which equals View.VISIBLE, so show animations
         * end with the view visible and hide animations pass View.GONE explicitly.
         */
        private int visibility;

        private VisibilityAnimatorListener(View view, TransitionCallback callback) {
            this.view = view;
        }

        private VisibilityAnimatorListener(View view, int visibility, TransitionCallback callback) {
            this.view = view;
            this.visibility = visibility;
        }

        /**
         * @see Animator.AnimatorListener#onAnimationCancel(Animator)
         */
        public void onAnimationCancel(Animator animation) {
            // ValueAnimator.cancel reports cancel and then end, so both paths restore the view the
            // same way and a cancelled animation never leaves it disabled.
            if (null != view) {
                setEnabledRecursive(view, true);
                view.setVisibility(visibility);
            }
        }

        /**
         * @see Animator.AnimatorListener#onAnimationEnd(Animator)
         */
        public void onAnimationEnd(Animator animation) {
            if (null != view) {
                setEnabledRecursive(view, true);
                view.setVisibility(visibility);
            }
        }

        /**
         * @see Animator.AnimatorListener#onAnimationRepeat(Animator)
         */
        public void onAnimationRepeat(Animator animation) {
        }

        /**
         * @see Animator.AnimatorListener#onAnimationStart(Animator)
         */
        public void onAnimationStart(Animator animation) {
            // Disabling the whole subtree stops taps on header or footer buttons while they are
            // moving.
            if (null != view) {
                setEnabledRecursive(view, false);
            }
        }

        /**
         * Walks every descendant depth-first, because setEnabled on a ViewGroup does not change
         * its children.
         */
        private void setEnabledRecursive(View view, boolean enabled) {
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    setEnabledRecursive(group.getChildAt(i), enabled);
                }
            }
        }
    };

    /**
     * アニメーション値リスナー
     */
    private ValueAnimator.AnimatorUpdateListener headerUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The value names "header" and "content" must match the PropertyValuesHolder names
            // built in showHeader and hideHeader, or getAnimatedValue returns null and the
            // unboxing fails.
            Float headerMargin = (Float) animation.getAnimatedValue("header");
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
            // intValue truncates toward zero, so a frame value of -12.7 gives a margin of -12.
            lp.topMargin = headerMargin.intValue();
            header.setLayoutParams(lp);

            Float contentMargin = (Float) animation.getAnimatedValue("content");
            lp = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            lp.topMargin = contentMargin.intValue();
            content.setLayoutParams(lp);
        }
    };

    /**
     * アニメーション値リスナー
     */
    private ValueAnimator.AnimatorUpdateListener footerUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Mirrors the header listener on bottom margins; the names "footer" and "content" come
            // from showFooter and hideFooter.
            Float footerMargin = (Float) animation.getAnimatedValue("footer");
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) footer.getLayoutParams();
            lp.bottomMargin = footerMargin.intValue();
            footer.setLayoutParams(lp);

            Float contentMargin = (Float) animation.getAnimatedValue("content");
            lp = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            lp.bottomMargin = contentMargin.intValue();
            content.setLayoutParams(lp);
        }
    };

    /**
     * コンストラクタ
     */
    MenuTabControl(MenuTabActivity activity) {
        init(activity);
    }

    /**
     * 初期化処理
     */
    private void init(MenuTabActivity activity) {
        // Makes init run at most once per instance, because every later step looks views up on
        // this activity.
        if (null == this.activity) {
            this.activity = activity;
            fragmentManager = activity.getSupportFragmentManager();
            // All of these ids must exist in the activity's layout; the casts and the calls below
            // fail otherwise.
            tabHost = (FragmentTabHost) this.activity.findViewById(android.R.id.tabhost);
            header = (HeaderView) this.activity.findViewById(R.id.header);
            footer = (ViewGroup) this.activity.findViewById(R.id.footer);
            content = this.activity.findViewById(R.id.content);
            menuPanel = this.activity.findViewById(R.id.menu_panel);
            menuOverlay = this.activity.findViewById(R.id.menu_overlay);

            // ヘッダースタイルを通常に設定
            header.setStyle(HeaderView.HeaderStyle.NORMAL);
            // Sets the starting header look before any tab is selected; onTabChanged later repeats
            // this per tab through updateHeaderStyle.
            header.setColorStyle(HeaderView.ColorStyle.NORMAL);

            // ヘッダー戻るボタンを構成
            header.setOnBackClickListener(backClickListener);

            // フラグメントマネージャに登録
            fragmentManager.addOnBackStackChangedListener(this);

            // アクションメニューのクリックイベントを処理
            menuPanel.setOnClickListener(menuClickListener);
            // Clicks on the panel itself also close the menu, so the panel acts as a tap-outside
            // area.
            View menuCloseButton = this.activity.findViewById(R.id.menu_close_button);
            menuCloseButton.setOnClickListener(menuClickListener);

            // タブホストを構成
            tabHost.setup(activity, fragmentManager, R.id.content);
            // The content container id passed to setup is the same R.id.content used by
            // pushFragmentWithStyle, so pushed fragments replace the tab's root fragment in place.
            tabHost.setOnTabChangedListener(this);

            // 制限対象の端末で機能が無効な場合は先頭タブを使い方タブに差し替える
            if (DeviceUtils.isRestricted(this.activity) && !FeatureGate.isEnabled()) {
                // Changing slot 0 before the loop means both the tab built and the tag selected at
                // the end use the replacement.
                tabFragmentClasses[0] = HowToFragment.class;
                tabTags[0] = "HOW_TO_PURIGAGET";
            }

            // タブを追加する
            Resources resources = this.activity.getResources();
            // Resource dimensions are in pixels; the casts truncate fractions.
            int iconPadding = (int) resources.getDimension(R.dimen.margin_small);
            int textPadding = (int) resources.getDimension(R.dimen.margin_large);
            int numTabs = tabTags.length;
            for (int i = 0; i < numTabs; ++i) {
                // Tabs for which isTabVisible is false are not added, so FragmentTabHost indices
                // can be fewer than tabTags entries; indexOfTab accounts for that gap.
                if (isTabVisible(tabTags[i])) {
                    TabHost.TabSpec spec = tabHost.newTabSpec(tabTags[i]);
                    TabBadgeView tabIndicator = new TabBadgeView(activity);
                    tabIndicator.setBackgroundResource(R.drawable.rip_tab_bg);
                    tabIndicator.setLabelDrawables(0, tabIcons[i], 0, 0);

                    // タブをタップしたらタブのルートまで戻し、一定時間フラグメントのプッシュを受け付けない
                    tabIndicator.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_UP acts, so a tap pops to root once, when the finger
                            // lifts.
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_UP:
                                    // popToRoot reads the current tab tag, so it clears the tab
                                    // that was showing before any switch this tap causes.
                                    popToRoot();

                                    // 連続タップで複数のフラグメントが重なるのを防ぐ
                                    tabClickLocked = true;
                                    // The lock makes pushFragmentWithStyle ignore requests for 300
                                    // ms; onTabChanged also clears it, so a tap that switches tab
                                    // ends the lock at once.
                                    v.getHandler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            tabClickLocked = false;
                                        }
                                    }, 300L);
                                    break;
                            }
                            // Returning false leaves the event to the indicator, so the tab host
                            // still sees the click and switches tab.
                            return false;
                        }
                    });

                    // タブ幅設定
                    int tabHeight = (int) resources.getDimension(R.dimen.footer_size);
                    // Width 0 with weight 1 splits the row equally among the visible tabs.
                    LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(0, tabHeight);
                    tabLp.gravity = Gravity.BOTTOM;
                    tabLp.weight = 1.0f;
                    tabIndicator.setLayoutParams(tabLp);
                    tabIndicator.setBadgePadding(iconPadding);
                    tabIndicator.setCompoundDrawablePadding(textPadding);

                    spec.setIndicator(tabIndicator);
                    Bundle args = new Bundle();
                    // Each tab's root fragment gets its own tab tag in its arguments under this
                    // key.
                    args.putString("net.canp.app.purigaget.name", tabTags[i]);
                    tabHost.addTab(spec, tabFragmentClasses[i], args);
                }
            }

            // 先頭のタブを選択する
            selectTab(tabTags[0]);
        }
    }

    /**
     * ヘッダースタイルの設定を行う。この関数は初期化処理とタブ切替のタイミングで行なう。
     * フラグメント遷移のタイミング(pushFragment, onBackStackChanged)ではヘッダースタイルを
     * 状態スタックに保持し直接関数を呼ばない。
     */
    private void updateHeaderStyle(String tag) {
        // Only tags found among tabTags reset the header; indexOfTab returns -1 for anything else
        // and the header is left as it is.
        if (-1 != indexOfTab(tag)) {
            // ヘッダースタイルを通常に設定
            header.setStyle(HeaderView.HeaderStyle.NORMAL);
            // Colour is reset along with style, so a colour set for a pushed screen does not carry
            // over to a tab root.
            header.setColorStyle(HeaderView.ColorStyle.NORMAL);
        }
    }

    /**
     * フッターを表示する
     */
    private void showFooter(boolean animate, TransitionCallback callback) {
        // end jumps a running animation to its final values and fires its end listener, which
        // nulls the field, so a new animation always starts from a settled layout.
        if (null != footerAnimator) {
            footerAnimator.end();
        }

        if (! isFooterVisible()) {
            // The footer must be VISIBLE before the margins animate, or nothing would be seen
            // sliding in.
            footer.setVisibility(View.VISIBLE);

            // アニメーションさせる
            float footerSize = activity.getResources().getDimension(R.dimen.footer_size);
            // With a footer size of 150 px, the footer's bottom margin goes from -150 to 0 while
            // the content's bottom margin goes from 0 to 150, so the content makes room for the
            // footer.
            float contentInset = activity.getResources().getDimension(R.dimen.footer_size);
            PropertyValuesHolder footerHolder = PropertyValuesHolder.ofFloat("footer", -footerSize, 0);
            PropertyValuesHolder contentHolder = PropertyValuesHolder.ofFloat("content", 0, contentInset);
            // A duration of 0 still runs the listeners, so the margins and visibility are set in
            // one step.
            long duration = animate ? 300L : 0L;
            footerAnimator = ValueAnimator.ofPropertyValuesHolder(footerHolder, contentHolder);
            footerAnimator.setDuration(duration);
            footerAnimator.addUpdateListener(footerUpdateListener);
            // This constructor leaves the final visibility at VISIBLE; ending also drops the field
            // so the next call builds a new animator.
            footerAnimator.addListener(new VisibilityAnimatorListener(footer, callback) {

                @Override
                public void onAnimationEnd(Animator a) {
                    super.onAnimationEnd(a);
                    footerAnimator = null;
                }
            });
            footerAnimator.start();
        }

        // Records the new state on the entry currentEntry picks, which during a back is the entry
        // being returned to.
        HistoryEntry topEntry = currentEntry();
        if (null != topEntry) {
            topEntry.footerShown = true;
        }
    }

    /**
     * ヘッダーを表示する
     */
    private void showHeader(boolean animate, TransitionCallback callback) {
        if (null != headerAnimator) {
            headerAnimator.end();
        }

        if (! isHeaderVisible()) {
            header.setVisibility(View.VISIBLE);

            // アニメーションさせる
            float headerSize = activity.getResources().getDimension(R.dimen.header_size);
            PropertyValuesHolder headerHolder = PropertyValuesHolder.ofFloat("header", -headerSize, 0);
            PropertyValuesHolder contentHolder = PropertyValuesHolder.ofFloat("content", 0, headerSize);
            long duration = animate ? 300L : 0L;
            headerAnimator = ValueAnimator.ofPropertyValuesHolder(headerHolder, contentHolder);
            headerAnimator.setDuration(duration);
            headerAnimator.addUpdateListener(headerUpdateListener);
            headerAnimator.addListener(new VisibilityAnimatorListener(header, callback) {

                @Override
                public void onAnimationEnd(Animator a) {
                    super.onAnimationEnd(a);
                    headerAnimator = null;
                }
            });
            headerAnimator.start();
        }

        HistoryEntry topEntry = currentEntry();
        if (null != topEntry) {
            topEntry.headerShown = true;
        }
    }

    /**
     * 現在のナビゲーション状態に応じた遷移履歴エントリのトップを取得する
     *
     * @return 遷移履歴エントリ
     */
    private HistoryEntry currentEntry() {
        // While going back the top entry is the one about to be popped, so the entry that will
        // become current is read instead.
        switch (state) {

            case STATE_BACK:
                // With three entries during a back, index 1 is returned; with fewer than two there
                // is nothing beneath the top and null results.
                if (2 <= backStack.size()) {
                    return (HistoryEntry) backStack.get(backStack.size() - 2);
                }
                break;

            default:
                if (! backStack.empty()) {
                    return (HistoryEntry) backStack.peek();
                }
                break;
        }
        return null;
    }

    /**
     * 各タブタグの先頭から何番目のタブかを取得する
     *
     * @param tag タブタグ
     * @return 対応するタブ位置
     */
    private int indexOfTab(String tag) {
        // Gives the position among visible tabs: for tags A, B, C with B hidden, C gives 2 - 1 =
        // 1, and an unknown tag gives -1.
        int len = tabTags.length;
        int hidden = 0;
        for (int i = 0; i < len; ++i) {
            if (isTabHidden(tabTags[i])) {
                hidden += 1;
            }

            if (tabTags[i].equals(tag)) {
                return i - hidden;
            }
        }
        return -1;
    }

    /**
     * フッターを非表示にする
     */
    private void hideFooter(boolean animate, TransitionCallback callback) {
        if (null != footerAnimator) {
            footerAnimator.end();
        }

        // Mirrors showFooter: the footer margin moves from 0 to minus its size and the content
        // inset shrinks to 0.
        if (isFooterVisible()) {
            // アニメーションさせる
            float footerSize = activity.getResources().getDimension(R.dimen.footer_size);
            float contentInset = activity.getResources().getDimension(R.dimen.footer_size);
            PropertyValuesHolder footerHolder = PropertyValuesHolder.ofFloat("footer", 0, -footerSize);
            PropertyValuesHolder contentHolder = PropertyValuesHolder.ofFloat("content", contentInset, 0);
            long duration = animate ? 300L : 0L;
            footerAnimator = ValueAnimator.ofPropertyValuesHolder(footerHolder, contentHolder);
            footerAnimator.setDuration(duration);
            footerAnimator.addUpdateListener(footerUpdateListener);
            // Passing View.GONE makes the footer leave the layout once the slide ends.
            footerAnimator.addListener(new VisibilityAnimatorListener(footer, View.GONE, callback) {

                @Override
                public void onAnimationEnd(Animator a) {
                    super.onAnimationEnd(a);
                    footerAnimator = null;
                }
            });
            footerAnimator.start();
        }

        HistoryEntry topEntry = currentEntry();
        if (null != topEntry) {
            topEntry.footerShown = false;
        }
    }

    /**
     * ヘッダーを非表示にする
     */
    private void hideHeader(boolean animate, TransitionCallback callback) {
        if (null != headerAnimator) {
            headerAnimator.end();
        }

        if (isHeaderVisible()) {
            // アニメーションさせる
            float headerSize = activity.getResources().getDimension(R.dimen.header_size);
            // The header's top margin goes negative by its own height while the content's top
            // margin drops to 0, moving the content up into the freed space.
            PropertyValuesHolder headerHolder = PropertyValuesHolder.ofFloat("header", 0, -headerSize);
            PropertyValuesHolder contentHolder = PropertyValuesHolder.ofFloat("content", headerSize, 0);
            long duration = animate ? 300L : 0L;
            headerAnimator = ValueAnimator.ofPropertyValuesHolder(headerHolder, contentHolder);
            headerAnimator.setDuration(duration);
            headerAnimator.addUpdateListener(headerUpdateListener);
            headerAnimator.addListener(new VisibilityAnimatorListener(header, View.GONE, callback) {

                @Override
                public void onAnimationEnd(Animator a) {
                    super.onAnimationEnd(a);
                    headerAnimator = null;
                }
            });
            headerAnimator.start();
        }

        HistoryEntry topEntry = currentEntry();
        if (null != topEntry) {
            topEntry.headerShown = false;
        }
    }

    /**
     * タブの非表示状況を調べる
     *
     * @param tag タブタグ
     * @return 非表示の場合にtrue
     */
    private boolean isTabHidden(String tag) {
        // A tag not listed in tabTags is reported as not hidden.
        int len = tabTags.length;
        for (int i = 0; i < len; ++i) {
            if (tabTags[i].equals(tag)) {
                return ! isTabVisible(tabTags[i]);
            }
        }
        return false;
    }

    /**
     * タブの表示状況を調べる
     *
     * @param tag タブタグ
     * @return 表示である場合にtrue
     */
    private boolean isTabVisible(String tag) {
        // Any tag outside tabTags is invisible; on an unrestricted device every listed tag is
        // visible, and on a restricted one only the listed cases depend on FeatureGate.
        if (! Arrays.asList(tabTags).contains(tag)) {
            return false;
        }
        if (! DeviceUtils.isRestricted(activity)) {
            return true;
        }

        switch (tag) {
            case "LOCATION":
            case "NEWS":
                return FeatureGate.isEnabled();
            default:
                return true;
        }
    }

    /**
     * ヘッダーの左側ボタンを構成する。
     */
    public void setHeaderLeftButton(int resId, View.OnClickListener listener) {
        // These buttons are not stored in any HistoryEntry, so going back does not restore them;
        // resetHeader clears the right one.
        header.setFirstAction(resId, listener);
    }

    /**
     * ヘッダーの右側ボタンを構成する。
     */
    public void setHeaderRightButton(int resId, View.OnClickListener listener) {
        header.setSecondAction(resId, listener);
    }

    /**
     * ヘッダーのタイトルを構成する。履歴エントリのタイトルを変更することにも注意。
     */
    public void setHeaderTitle(CharSequence title) {
        // The title is also written to the top entry so that returning to this screen later
        // restores the new title, not the one captured at push time.
        header.setTitle(title);

        // 履歴エントリ中のタイトルも変更する
        if (! backStack.empty()) {
            HistoryEntry topEntry = (HistoryEntry) backStack.peek();
            topEntry.title = title;
        }
    }

    /**
     * フラグメントをプッシュする。画面遷移アニメーションを伴う。
     *
     * @param fragment 追加するフラグメント
     * @param tag      フラグメントタグ
     * @param type     画面遷移アニメーション
     */
    public void pushFragment(Fragment fragment, String tag, TransitionType type) {
        // Uses the normal header colour; the colour is kept in the new entry and restored by
        // onBackStackChanged.
        pushFragmentWithStyle(fragment, tag, type, HeaderView.ColorStyle.NORMAL);
    }

    /**
     * フラグメントをプッシュする。画面遷移アニメーションを伴う。ヘッダー色を指定可能なバージョン。
     *
     * @param fragment 追加するフラグメント
     * @param tag      フラグメントタグ
     * @param type     画面遷移アニメーション
     * @param color    ヘッダーの色
     */
    public void pushFragmentWithStyle(Fragment fragment, String tag, TransitionType type, HeaderView.ColorStyle color) {
        // A push is dropped while a tab tap lock holds or while a push or back has not yet reached
        // onBackStackChanged, which stops taps from stacking duplicate fragments.
        if (! tabClickLocked && (NavState.STATE_NONE == state)) {
            // 既に同一タグのフラグメントが存在する場合は何も行わない
            if (null != fragmentManager.findFragmentByTag(tag)) {
                // A fragment already held under this tag means the screen is present, so the
                // request is silently dropped.
                return;
            }

            // push or popup で遷移する
            String tabTag = tabHost.getCurrentTabTag();

            // 履歴エントリを組み立てる
            HistoryEntry entry = new HistoryEntry();
            // The entry keeps the tab this screen belongs to and the fragment tag, which
            // handleBack uses to find a WebFragment.
            entry.transitionType = type;
            entry.tabTag = tabTag;
            entry.fragmentTag = tag;
            entry.headerColorStyle = color;

            // 前回の履歴エントリに現在の状態を記録しておく
            if (! backStack.empty()) {
                // The screen being covered captures its current header look and header/footer
                // visibility so going back to it can restore them.
                HistoryEntry topEntry = (HistoryEntry) backStack.peek();
                topEntry.headerStyle = header.getStyle();
                topEntry.title = header.getTitle();
                topEntry.headerShown = isHeaderVisible();
                topEntry.footerShown = isFooterVisible();
            }

            // フラグメントトランザクションの作成
            FragmentTransaction trans = fragmentManager.beginTransaction();

            // 遷移アニメーションの処理
            switch (type) {

                // A push shows a back button and keeps both bars visible; the four animations
                // cover entering, leaving and the reverse pair for pop.
                case PUSH:
                    trans.setCustomAnimations(R.anim.in_right, R.anim.out_left, R.anim.in_left, R.anim.out_right);
                    entry.headerStyle = HeaderView.HeaderStyle.BACK;
                    entry.headerShown = true;
                    entry.footerShown = true;
                    break;

                case POPUP:
                    // A popup slides up from the bottom, shows a close button and hides the
                    // footer.
                    trans.setCustomAnimations(R.anim.in_bottom, R.anim.out_bottom, R.anim.in_bottom, R.anim.out_bottom);
                    entry.headerStyle = HeaderView.HeaderStyle.CLOSE;
                    entry.headerShown = true;
                    entry.footerShown = false;
                    break;

                default:
                    // With no animation the new screen inherits whatever header and footer state
                    // is showing now.
                    entry.headerStyle = header.getStyle();
                    entry.headerShown = isHeaderVisible();
                    entry.footerShown = isFooterVisible();
                    break;
            }

            // 現在の履歴エントリをスタックに保存する
            backStack.push(entry);

            // フラグメントを置き替える
            trans.replace(R.id.content, fragment, tag);
            // The entry is pushed onto backStack before commit so onBackStackChanged finds sizes
            // that already match; naming the transaction with the tab tag lets popToRoot pop by
            // tab.
            trans.addToBackStack(tabTag);
            // State becomes STATE_FORWARD after the commit and stays so until onBackStackChanged
            // sets it back to STATE_NONE, blocking further pushes in between.
            trans.commitAllowingStateLoss();

            // 現在、遷移中である
            state = NavState.STATE_FORWARD;
        }
    }

    /**
     * フラグメントマネージャのバックスタック変更イベントを補足する。
     *
     * @see FragmentManager.OnBackStackChangedListener#onBackStackChanged()
     */
    public void onBackStackChanged() {
        // Any push or back that was in progress is finished once the manager reports a change.
        state = NavState.STATE_NONE;

        // エントリのチェック処理
        int entryCount = fragmentManager.getBackStackEntryCount();
        // The two stacks can drift, for example when the system back button pops without going
        // through pushFragmentWithStyle or handleBack.
        int backSize = backStack.size();

        // 履歴エントリ数をバックスタックのエントリ数に合わせる
        // (不足分は現在の状態を記録したエントリを積み上げる)
        if (backSize < entryCount) {
            // Missing entries are padded with snapshots of the present header and footer and an
            // empty fragment tag, so handleBack finds no fragment for them.
            do {
                HistoryEntry entry = new HistoryEntry();
                entry.tabTag = tabHost.getCurrentTabTag();
                entry.fragmentTag = "";
                entry.headerStyle = header.getStyle();
                entry.title = header.getTitle();
                entry.headerShown = isHeaderVisible();
                entry.footerShown = isFooterVisible();
                backStack.push(entry);
            } while (backStack.size() != entryCount);
        } else if (backSize > entryCount) {
            // Surplus entries are dropped from the top: with four entries and a manager count of
            // two, two entries are popped.
            do {
                backStack.pop();
            } while (backStack.size() != entryCount);
        }

        // 状態チェック
        AppLog.debug("MenuTabControl", "onBackStackChanged entryCount:" + entryCount);
        // A non-empty manager stack means a pushed screen is showing, and its entry drives the
        // header and footer.
        if (0 < entryCount) {
            HistoryEntry entry = (HistoryEntry) backStack.peek();

            // スキップバックフラグが立っている場合はもう一度戻る
            if (entry.skipBack) {
                // The immediate pop triggers this callback again, and returning here keeps the
                // skipped entry's header state from being applied.
                fragmentManager.popBackStackImmediate();
                return;
            }

            // フラグメント移動時の遷移アニメーションチェック
            FragmentManager.BackStackEntry e = fragmentManager.getBackStackEntryAt(entryCount - 1);
            // The check only logs the transition type when the entry and the manager's top entry
            // carry the same tab tag.
            if (entry.tabTag.equals(e.getName())) {
                AppLog.debug("MenuTabControl", "onBackStackChanged transition:" + entry.transitionType);
            }

            // ヘッダーとフッター、タイトルの状態を元に戻す
            header.setStyle(entry.headerStyle);
            // Restores the header look saved for this screen, including a colour from
            // pushFragmentWithStyle.
            header.setColorStyle(entry.headerColorStyle);
            header.setTitle(entry.title);

            // ヘッダーの表示状態を履歴エントリに合わせる
            if (entry.headerShown) {
                // Both bars animate to the visibility saved for the screen now on top.
                showHeader(true, null);
            } else {
                hideHeader(true, null);
            }

            // フッターの表示状態を履歴エントリに合わせる
            if (entry.footerShown) {
                showFooter(true, null);
            } else {
                hideFooter(true, null);
            }
        } else {
            // タブルートに戻った場合にはスタックをクリアしヘッダー/フッターをリセットする
            backStack.clear();
            // At a tab root the footer is shown at once, without animation.
            showFooter(false, null);
            // updateHeaderStyle resets the style and colour for the current tab.
            updateHeaderStyle(tabHost.getCurrentTabTag());

            // お知らせポップアップがある場合には右ボタンとして表示する
            final AdInfo adInfo = activity.getAdInfo();
            // The info button is shown only when the activity holds ad info with content; tapping
            // it opens a web dialog and reports the action.
            if ((null != adInfo) && adInfo.hasInfo()) {
                setHeaderRightButton(R.drawable.ic_new_app, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        WebDialogFragment.newInstance(adInfo.getInfo(), activity.getString(R.string.ad_dialog_title)).show(fragmentManager, "WebDialogFragment");
                        Tracker.reportAction("お知らせポップアップ");
                    }
                });
            }
        }
    }

    /**
     * フラグメントスタックを現在のタブのルートまで戻す
     */
    public void popToRoot() {
        // Pops every manager entry named with the current tab tag; that pop is queued, not run at
        // once.
        String tag = tabHost.getCurrentTabTag();
        // Inclusive pop also removes the entry carrying the name, not just those above it.
        fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // 残っているエントリをすべて取り除く
        while (fragmentManager.getBackStackEntryCount() != 0) {
            // Entries named after other tabs are then popped one by one until the back stack is
            // empty; each pop runs at once so the count the loop reads goes down.
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * アクションメニューを隠す
     */
    public void hideActionMenu() {
        // Two animations run together: the panel slides down while the overlay fades out, and the
        // fade end does the cleanup.
        if (isActionMenuVisible()) {
            Animation out = AnimationUtils.loadAnimation(activity, R.anim.out_bottom);
            menuPanel.startAnimation(out);
            Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel becomes INVISIBLE, not GONE, which is what isActionMenuVisible
                    // tests against.
                    menuPanel.setVisibility(View.INVISIBLE);
                    Fragment fragment = fragmentManager.findFragmentByTag("action_menu");
                    FragmentTransaction trans = fragmentManager.beginTransaction();
                    // The menu fragment is looked up by the tag "action_menu" and removed once the
                    // fade finishes.
                    trans.remove(fragment);
                    trans.commit();
                }
            });
            menuOverlay.startAnimation(fadeOut);
        }
    }

    /**
     * フラグメントタブホストのタブ遷移イベントを補足する。
     *
     * @see TabHost.OnTabChangeListener#onTabChanged(String)
     */
    public void onTabChanged(String tabId) {
        // Switching tab clears the tap lock and resets the header for the new tab.
        AppLog.debug("MenuTabControl", "onTabChanged tab:" + tabId);

        // 連続タップ対策ロックをリセットする
        tabClickLocked = false;

        // ヘッダースタイルを切り替える
        updateHeaderStyle(tabId);
    }

    /**
     * アクションメニューの表示状況を調べる
     *
     * @return 表示である場合にtrue
     */
    public boolean isActionMenuVisible() {
        // INVISIBLE and GONE both count as hidden.
        return (View.VISIBLE == menuPanel.getVisibility());
    }

    /**
     * フッターの表示状況を調べる
     *
     * @return 表示である場合にtrue
     */
    public boolean isFooterVisible() {
        // An end listener sets the final visibility, so during a hide animation the footer still
        // counts as visible.
        return (View.VISIBLE == footer.getVisibility());
    }

    /**
     * ヘッダーの表示状況を調べる
     *
     * @return 表示である場合にtrue
     */
    public boolean isHeaderVisible() {
        return (View.VISIBLE == header.getVisibility());
    }

    /**
     * アプリ内での戻り処理をハンドリングする
     *
     * @return アプリ内で戻り処理が行われた場合にtrue
     */
    boolean handleBack() {
        // The menu comes first, then a WebFragment under a BACK-style header, which goes back in
        // its own page history when it can.
        boolean handled = false;

        if (isActionMenuVisible()) {
            // アクションメニューを閉じる
            hideActionMenu();
            handled = true;
        } else if ((! backStack.empty()) && (HeaderView.HeaderStyle.BACK == header.getStyle())) {
            // ヘッダースタイルが"戻る"の場合、フラグメント側の戻る処理を優先する
            HistoryEntry entry = (HistoryEntry) backStack.peek();
            // The top entry's fragment tag finds the fragment; entries padded in
            // onBackStackChanged have an empty tag.
            Fragment fragment = fragmentManager.findFragmentByTag(entry.fragmentTag);
            if (fragment instanceof WebFragment) {
                handled = ((WebFragment) fragment).goBackIfPossible();
            }
        }

        // アプリ内で処理されず履歴がある場合は後方遷移状態にする
        if (! handled && ! backStack.empty()) {
            // The caller is about to pop, so currentEntry will now read the entry beneath the top
            // until onBackStackChanged resets the state.
            state = NavState.STATE_BACK;
        }
        return handled;
    }

    /**
     * フラグメントマネージャに登録する
     */
    public void register() {
        fragmentManager.removeOnBackStackChangedListener(this);
    }

    /**
     * ヘッダー状態を初期化する
     */
    public void resetHeader() {
        // Only the right-hand header action is cleared; title, style and left button stay.
        header.clearSecondAction();
    }

    /**
     * {@link HeaderView#setActionView(View)}
     */
    public void setHeaderActionView(View view) {
        // Passes the view through to the header unchanged.
        header.setActionView(view);
    }

    /**
     * 指定したタブを選択状態にする
     * @param tag タブタグ名
     */
    public void selectTab(String tag) {
        // Pops the stack of the tab showing now before switching, so pushed screens of the old tab
        // do not remain.
        popToRoot();
        tabHost.setCurrentTabByTag(tag);
    }
}
