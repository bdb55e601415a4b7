/*
 * Base screen for item detail pages: it styles a collapsing app bar with theme colors, fades a
 * backdrop and toolbar title as the bar collapses, and builds an action panel of share, favorite,
 * like and comment buttons. Subclasses supply getController() and fields such as itemId, imageUrl,
 * title and viewPager. initAppBar looks up the header views and then sets up collapsing effects
 * and the action panel. onStart and init create click listeners keyed by controller and item id.
 * Like and comment results come back through onLikedSuccess and onCommentPostedSuccessfully, which
 * update button counters or refresh the comments tab found by its upper-cased title.
 */
package com.zalralor.framework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.app_93314.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.useractions.OnFavoriteClickListener;
import com.zalralor.useractions.OnLikeClickListener;
import com.zalralor.useractions.OnShareClickListener;
import com.zalralor.useractions.OnUserActionCommentPost;
import com.zalralor.useractions.OnUserActionFavorite;
import com.zalralor.useractions.OnUserActionLiked;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;
import com.zalralor.views.ToolbarView;

import java.util.ArrayList;

public abstract class BaseDetailMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>>
        extends BaseMvpActivity<V, P>
        implements OnUserActionLiked, OnUserActionCommentPost {

    /**
     * Alpha out of 255 applied to the blurred header drawable, about 31% opacity.
     */
    public static final int ALPHA = 80;
    public static final int BG_ALPHA = 153; // 60%
    /**
     * Radius handed to GraphicsHelper.blur when the header image is transformed.
     */
    public static final int BLUR_RADIUS = 5;

    protected ActionPanel actionPanel;
    protected CollapsingToolbarLayout collapsingToolBar;
    protected RelativeLayout itemDataLayout;
    protected LinearLayout frameLayout;

    protected TextView titleTV;
    protected TextView descriptionTV;
    protected TextView additionalInfoTV;
    protected ImageView thumbnailIV;
    protected View buyButton;

    protected ActionButton actionShare;
    protected ActionButton actionFavorite;
    protected ActionButton actionLike;
    protected ActionButton actionComment;

    /**
     * Set once the fade-in of a hidden toolbar title has started, so repeated offset callbacks
     * while collapsed do not restart the animation.
     */
    private boolean isToolbarTextAppearing;

    protected ConfigManager confMan;
    protected PreferenceManager prefMan;

    /**
     * Item identifier returned by getGuid; it keys the listeners and the favorite preference.
     */
    protected String itemId;
    protected String guid;
    protected String imageUrl;
    protected String title;

    protected OnShareClickListener shareClickListener;
    protected OnLikeClickListener likeClickListener;
    protected OnFavoriteClickListener favoriteClickListener;

    /**
     * Stays null unless assigned elsewhere; only read through getCommentType.
     */
    protected String commentType;

    /**
     * Returned by getViewPager and stays null unless assigned elsewhere, in which case the comment
     * lookups below do nothing.
     */
    protected ViewPager viewPager;
    protected TabLayout tabLayout;
    protected AppBarLayout appBarLayout;

    @BindView(R.id.toolbar_view)
    protected ToolbarView toolbar;

    /**
     * Opens the full-screen photo viewer with the current imageUrl and title, read at click time
     * rather than when this listener is created.
     */
    private View.OnClickListener showPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(App.get(), PhotoViewActivity.class);
            intent.putExtra("thumbnail", imageUrl);
            intent.putExtra("id", "");
            intent.putExtra("title", title);
            startActivity(intent);
        }
    };

    protected void initConfigManager() {
        prefMan = PreferenceManager.get();
        confMan = ConfigManager.get();
        if (confMan == null) {
            confMan = ConfigManager.get();
        }
    }

    /**
     * Requires a layout containing tabs, appbar and collapsing_toolbar views, because the toolbar
     * background and initCollapsingEffects use them without null checks; the header text views and
     * thumbnail are optional.
     */
    protected void initAppBar(boolean isShowTitle) {
        tabLayout = findViewById(R.id.tabs);
        appBarLayout = findViewById(R.id.appbar);
        collapsingToolBar = findViewById(R.id.collapsing_toolbar);
        // Keeps the theme's navigation bar RGB but replaces its alpha with BG_ALPHA, so the
        // collapsing toolbar shows 153 of 255 opacity over the header.
        int backgroundColor = ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR);
        int red = Color.red(backgroundColor);
        int green = Color.green(backgroundColor);
        int blue = Color.blue(backgroundColor);
        backgroundColor = Color.argb(BG_ALPHA, red, green, blue);
        collapsingToolBar.setBackgroundColor(backgroundColor);
        itemDataLayout = findViewById(R.id.item_data_layout);

        thumbnailIV = findViewById(R.id.thumbnail_iv);
        if (thumbnailIV != null) {
            thumbnailIV.setOnClickListener(showPhotoClickListener);
        }

        titleTV = findViewById(R.id.news_title);
        descriptionTV = findViewById(R.id.news_date);
        additionalInfoTV = findViewById(R.id.add_info);
        if (titleTV != null) {
            titleTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
            titleTV.setLinkTextColor(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR));
        }
        if (descriptionTV != null) {
            descriptionTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }
        if (additionalInfoTV != null) {
            additionalInfoTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }

        frameLayout = findViewById(R.id.linear_layout);

        initCollapsingEffects(isShowTitle);

        // Runs last so the action panel is built after the header views exist.
        initActionPanel();
    }

    @Override
    public void onCommentPostedSuccessfully(String commentText) {
        // Reads the field through the getter, so the refresh only happens when a TabPagerAdapter
        // with a comments tab is present.
        ViewPager viewPager = getViewPager();
        if (viewPager != null && viewPager.getAdapter() != null) {
            if (viewPager.getAdapter() instanceof TabPagerAdapter) {
                // Tabs are matched by the upper-cased comments string, so tab titles must be
                // registered in that exact form.
                Fragment fragment = ((TabPagerAdapter) viewPager.getAdapter()).getFragmentByTitle(
                        getString(R.string.comments).toUpperCase());
                if (fragment != null && fragment instanceof CommentsListFragment) {
                    ((CommentsListFragment) fragment).getComments(true, false);
                }
            }
        }
    }

    /**
     * Buttons are only created and laid out when the layout contains an action_panel; otherwise
     * the action button fields stay null.
     */
    protected void initActionPanel() {
        actionPanel = findViewById(R.id.action_panel);
        if (actionPanel != null) {
            initGeneralButtons();
            setUpActionPanel();
        }
    }

    /**
     * Button order is share, favorite, like, comment; favorite and like are always added, so the
     * array holds two to four buttons depending on the two config flags.
     */
    protected void setUpActionPanel() {
        initConfigManager();

        ArrayList<ActionButton> actionButtons = new ArrayList<>();
        if (confMan.isSharingFeatureEnabled()) {
            actionButtons.add(actionShare);
        }
        actionButtons.add(actionFavorite);
        actionButtons.add(actionLike);
        if (confMan.isCommentFeatureEnabled()) {
            actionButtons.add(actionComment);
        }

        actionPanel.setUpActionButtons(
                actionButtons.toArray(new ActionButton[actionButtons.size()]));
    }

    /**
     * The listener fields are passed as they are at this moment; listeners created later in
     * onStart are not handed to these buttons by this code, so init() must run before initAppBar
     * for them to be attached.
     */
    protected void initGeneralButtons() {
        actionShare = actionPanel.createDefaultActionButton(ActionButton.Type.SHARE, shareClickListener);
        actionFavorite = actionPanel.createDefaultActionButton(ActionButton.Type.FAVORITE, favoriteClickListener);
        actionLike = actionPanel.createDefaultActionButton(ActionButton.Type.LIKE, likeClickListener);
        // Tracks the comment action, then switches to the comments tab and opens the keyboard in
        // its fragment.
        actionComment = actionPanel.createDefaultActionButton(ActionButton.Type.COMMENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GATrackingHelper.trackComment(GATrackingHelper.getDetailScreenByController(getController()));
                ViewPager viewPager = getViewPager();
                if (viewPager != null && viewPager.getAdapter() != null) {
                    if (viewPager.getAdapter() instanceof TabPagerAdapter) {
                        int position = ((TabPagerAdapter) viewPager.getAdapter()).getPositionByTitle(getString(R.string.comments).toUpperCase());
                        // Minus one means no tab carries the comments title, so nothing is
                        // switched.
                        if (position == -1) return;
                        // Every tab must have a custom view, since each one's selected state is
                        // set by hand to mark only the comments tab.
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            tabLayout.getTabAt(i).getCustomView().setSelected(i == position);
                        }
                        tabLayout.getTabAt(position).select();
                        viewPager.setCurrentItem(position);
                        Fragment fragment = ((TabPagerAdapter) viewPager.getAdapter()).getFragmentByTitle(
                                getString(R.string.comments).toUpperCase());
                        if (fragment != null && fragment instanceof CommentsListFragment) {
                            ((CommentsListFragment) fragment).showKeyboard();
                        }
                    }
                }
            }
        });
    }

    /**
     * Expects toolbar to be bound and the collapsing toolbar to contain a fading_backdrop view;
     * both are used without null checks.
     */
    private void initCollapsingEffects(final boolean isShowTitle) {
        // Clearing both scrims stops the collapsing layout from drawing its own overlays, leaving
        // the fading backdrop and toolbar background to show the collapse.
        collapsingToolBar.setContentScrim(null);
        collapsingToolBar.setStatusBarScrim(null);

        final View fadingBackdrop =
                collapsingToolBar.findViewById(R.id.fading_backdrop);
        fadingBackdrop.setBackgroundColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));

        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        if (isShowTitle) {
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        } else {
            toolbarTitle.setAlpha(0.0f);
        }

        // Starts in the expanded look: transparent toolbar background and action-panel-colored
        // icons, matching the else branch of the offset listener.
        toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
        toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Tracks whether the collapsed styling is applied, so the expanded styling is restored
            // only once after leaving the collapsed state.
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int toolBarHeight = toolbar.getMeasuredHeight();
                // Range is how far the bar can scroll before only the toolbar remains.
                float range = appBarLayout.getMeasuredHeight() - toolBarHeight;

                // verticalOffset runs from 0 when expanded to minus range when collapsed. With a
                // bar of 500 and toolbar of 100, range is 400: offset 0 gives 255 and a backdrop
                // alpha of 0, offset -200 gives 127.5, rounded to 128, and alpha 127, and offset
                // -400 gives 0 and a fully opaque backdrop.
                float percentage = ((verticalOffset + range) / range) * 255;

                fadingBackdrop.getBackground().setAlpha(255 - Math.round(percentage));
                fadingBackdrop.setVisibility(View.VISIBLE);

                scrollRange = appBarLayout.getTotalScrollRange();
                // True only when the bar is fully collapsed, since the offset then equals minus
                // the total scroll range.
                if (scrollRange + verticalOffset == 0) {
                    if (isShowTitle) {
                        isToolbarTextAppearing = false;
                        toolbarTitle.setTextColor(
                                ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
                    } else {
                        if (!isToolbarTextAppearing) {
                            toolbarTitle.animate().alpha(1.0f).setDuration(500L);
                        }
                        isToolbarTextAppearing = true;
                    }
                    toolbar.setIconsColor(
                            ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_ICON_COLOR));
                    toolbar.setBg(ThemeManager.FACTORY.newActionBarBackground(false));
                    isShow = true;
                } else if (isShow) {
                    isToolbarTextAppearing = false;
                    if (isShowTitle) {
                        toolbarTitle.setTextColor(
                                ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    } else {
                        // A hidden title fades out faster (250 ms) than it fades in (500 ms).
                        toolbarTitle.animate().alpha(0.0f).setDuration(250L);
                    }
                    toolbar.setIconsColor(
                            ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
                    isShow = false;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        initListeners();
        // The preference key joins a fixed prefix, the controller and the item id with
        // underscores, so favorites are stored per controller and item.
        String favoriteKey = Strings.build("favortie", "_", getController(), "_", getGuid());
        if (actionFavorite != null) {
            actionFavorite.setSelected(prefMan.getBoolean(favoriteKey));
        }
        // initListeners above guarantees likeClickListener is not null here.
        likeClickListener.getLikesCount();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 140 goes to TwitterHelper; every other result is queued on
        // ActivityResultBus so fragments can receive it.
        if (requestCode == 140) {
            TwitterHelper.proceedTwitterOperation(requestCode, resultCode, data);
        } else {
            ActivityResultBus.getInstance().postQueue(
                    new ActivityResultEvent(requestCode, resultCode, data));
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Shrinks the app bar by the tab layout's height before hiding the tabs, for example 600 minus
     * 48 gives 552. Both heights come from layout params, so they must be fixed pixel values, not
     * MATCH_PARENT or WRAP_CONTENT.
     */
    protected void hideTabLayout() {
        int tabLayoutViewHeight = tabLayout.getLayoutParams().height;
        int appBarLayoutHeight = appBarLayout.getLayoutParams().height;
        appBarLayout.setLayoutParams(
                new CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.MATCH_PARENT,
                        appBarLayoutHeight - tabLayoutViewHeight));
        tabLayout.setVisibility(View.GONE);
    }

    protected void showGradient() {
        findViewById(R.id.gradient_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Defers the image load until the next layout pass so the app bar and tab layout params are
     * final when heights are read.
     */
    protected void setBlurredHeaderImage(final String url) {
        ViewTreeObserver viewTreeObserver = appBarLayout.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removing the listener first makes the load run once, not on every
                            // later layout.
                            appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            final int appBarHeight =
                                    appBarLayout.getLayoutParams().height;
                            final int tabsHeight;
                            // A single tab or none is treated as no visible tab strip, so the
                            // blurred drawable covers the full app bar height.
                            if (tabLayout.getTabCount() <= 1) {
                                tabsHeight = 0;
                            } else {
                                tabsHeight =
                                        tabLayout.getLayoutParams().height;
                            }
                            final int drawableHeight = appBarHeight - tabsHeight;
                            Glide.with(App.get())
                                    .load(url)
                                    .centerCrop()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .bitmapTransform(new BitmapTransformation(App.get()) {
                                        @Override
                                        protected Bitmap transform(BitmapPool pool, Bitmap source,
                                                                   int outWidth, int outHeight) {
                                            // Blurs the image to the device width and the bar
                                            // height minus the tabs, passing tabsHeight as a
                                            // further offset to the helper.
                                            return GraphicsHelper.blur(
                                                    App.get(),
                                                    source,
                                                    BLUR_RADIUS,
                                                    Utils.getDeviceWidth(),
                                                    drawableHeight,
                                                    0,
                                                    tabsHeight);
                                        }

                                        @Override
                                        public String getId() {
                                            return url;
                                        }
                                    })
                                    .into(new SimpleTarget<GlideDrawable>() {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource,
                                                                    GlideAnimation<? super GlideDrawable> glideAnimation) {
                                            // Dims the blurred image to ALPHA before it becomes
                                            // the app bar background.
                                            resource.setAlpha(ALPHA);
                                            appBarLayout.setBackground(resource);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Animates the expand or collapse, which in turn drives the offset listener set up in
     * initCollapsingEffects.
     */
    public void expandAppbarLayout(boolean expand) {
        appBarLayout.setExpanded(expand, true);
    }

    /**
     * Default share type passed to OnShareClickListener when it is created.
     */
    protected String getShareType() {
        return "app";
    }

    protected void init() {
        initListeners();
    }

    public int getItemType() {
        return 0;
    }

    protected void getDetail() {
        // TODO: Override in extended Activity
    }

    @Override
    public void onLikedSuccess(int count, boolean likedOrUnliked) {
        if (actionLike != null) {
            actionLike.setCounterValue("" + count);
            actionLike.setSelected(likedOrUnliked);
            actionLike.setCounterVisible(count > 0);
        }
    }

    /**
     * Each listener is created only while its field is null, so repeated calls from onStart or
     * init keep the first instances and their item id.
     */
    private void initListeners() {
        if (shareClickListener == null) {
            GAScreen screen = GATrackingHelper.getDetailScreenByController(getController());
            shareClickListener = new OnShareClickListener(this, getGuid(), getShareType(), screen);
        }
        if (favoriteClickListener == null) {
            favoriteClickListener = new OnFavoriteClickListener(this, getGuid(),
                    getController(), new OnUserActionFavorite() {
                @Override
                public void onFavoriteSuccess(boolean isCheckedOrUnchecked) {
                    // Assumes actionFavorite exists, which holds only when the layout has an
                    // action panel.
                    actionFavorite.setSelected(isCheckedOrUnchecked);
                }
            });
        }
        if (likeClickListener == null) {
            likeClickListener = new OnLikeClickListener(this, getGuid(), getController(), this);
        }
    }

    /**
     * The comment counter is hidden for zero, as with likes.
     */
    public void updateCommentsCount(int count) {
        if (actionComment != null) {
            actionComment.setCounterValue("" + count);
            actionComment.setCounterVisible(count > 0);
        }
    }

    public String getCommentType() {
        return commentType;
    }

    /**
     * Returns itemId, so listeners and the favorite key use the id a subclass stored there.
     */
    public String getGuid() {
        return itemId;
    }

    /**
     * Identifies the detail screen type; used for analytics screens, listener setup and the
     * favorite preference key.
     */
    public abstract String getController();

}
