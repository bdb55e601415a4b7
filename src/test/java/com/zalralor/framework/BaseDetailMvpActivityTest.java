/*
 * Robolectric tests that open a track's detail screen through Host and check what it builds. They
 * cover the title and artist, the action panel's buttons and their order, likes that round-trip
 * through the content server, the share and photo intents, favourites, where activity results go,
 * and the collapsing header. Each test opens its own activity, but likes live on the server and
 * favourites outlive the activity, so later screens see earlier clicks. The switch test edits the
 * shared ConfigManager singleton in place and restores it in a finally block, and the bus test
 * unregisters its subscriber the same way.
 */
package com.zalralor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.squareup.otto.Subscribe;
import com.zalralor.Host;
import com.zalralor.app_93314.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseDetailMvpActivityTest {

    /**
     * Returns the content description of each child of action_panel in child order, so the list
     * names the panel's buttons from first to last; every child must carry a content description,
     * or toString() is called on null.
     */
    private static List<String> panel(Activity activity) {
        List<String> types = new ArrayList<>();
        ViewGroup panel = activity.findViewById(R.id.action_panel);
        for (int i = 0; i < panel.getChildCount(); i++) {
            types.add(panel.getChildAt(i).getContentDescription().toString());
        }
        return types;
    }

    @Test
    public void aTrackShowsItsDetailPanelLikesAndPhoto() throws Exception {
        MusicDetailActivity activity = Host.openTrack("m2", "Paper Boats", "Lena Vail");
        assertEquals("Paper Boats", ((TextView) activity.findViewById(R.id.news_title)).getText().toString());
        assertEquals("Lena Vail", ((TextView) activity.findViewById(R.id.news_date)).getText().toString());
        // With sharing and comments both on, all four buttons appear in this order; the switch
        // test below checks that the other two keep their order when these are removed.
        assertEquals(List.of("SHARE", "FAVORITE", "LIKE", "COMMENT"), panel(activity));

        ViewGroup like = Host.actionButton(activity, "LIKE");
        // The count arrives asynchronously from the server, so the test waits up to 5000 ms.
        // Nobody has liked m2 yet in this run, so the 3 is the seed file's count of other users'
        // likes plus zero.
        Host.idleUntil(() -> Host.counter(like).equals("3"), 5000);
        assertFalse(like.isSelected());
        like.performClick();
        Host.idleUntil(() -> Host.counter(like).equals("4"), 5000);
        assertTrue(like.isSelected());
        // Querying as the different user "other" proves the like reached the server: its count is
        // 3 seeded plus this app's user, 4, and not just a change to the view.
        assertTrue(Host.get("likes/MusicViewController/m2?user=other").contains("\"count\":\"4\""));
        // The second click makes the server toggle the user out of its set again, so both the view
        // and the server fall back to 3.
        like.performClick();
        Host.idleUntil(() -> Host.counter(like).equals("3"), 5000);
        assertFalse(like.isSelected());
        assertTrue(Host.get("likes/MusicViewController/m2?user=other").contains("\"count\":\"3\""));

        Host.actionButton(activity, "SHARE").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes out as a chooser; the real share intent sits inside it as EXTRA_INTENT,
        // and its text is the server's share URL ending in the guid.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8093/share/app/m2", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.thumbnail_iv).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8093/images/m2.png", photo.getStringExtra("thumbnail"));
        // Building PhotoViewActivity from the very intent that was started shows that the title
        // travels in it alongside the thumbnail URL.
        PhotoViewActivity photoView = Robolectric.buildActivity(PhotoViewActivity.class, photo).setup().get();
        assertEquals("Paper Boats", ((TextView) photoView.findViewById(R.id.photo_title)).getText().toString());
    }

    @Test
    public void theSwitchesLeaveShareAndCommentOutOfThePanel() throws Exception {
        // ConfigManager's private field config is reached by reflection, and its JSONObject is
        // edited in place, so the change is seen by everything that reads the singleton until the
        // finally block sets both switches back to true.
        Field field = ConfigManager.class.getDeclaredField("config");
        field.setAccessible(true);
        JSONObject config = (JSONObject) field.get(ConfigManager.get());
        config.put("sharing", false).put("comments", false);
        try {
            // With both switches off, only FAVORITE and LIKE remain, in their usual relative
            // order.
            assertEquals(List.of("FAVORITE", "LIKE"), panel(Host.openTrack("m1", "Morning Light", "The Harbour")));
        } finally {
            config.put("sharing", true).put("comments", true);
        }
    }

    @Test
    public void aFavoriteIsKeptForTheNextScreenOfThatItemOnly() throws Exception {
        Host.actionButton(Host.openTrack("m3", "Night Train", "Copper Hill"), "FAVORITE").performClick();

        // A second activity for m3 starts with the favourite selected while one for m1 does not,
        // so the favourite is stored per guid rather than per screen.
        assertTrue(Host.actionButton(Host.openTrack("m3", "Night Train", "Copper Hill"), "FAVORITE").isSelected());
        assertFalse(Host.actionButton(Host.openTrack("m1", "Morning Light", "The Harbour"), "FAVORITE").isSelected());
    }

    @Test
    public void resultsGoToTwitterFor140AndToTheBusOtherwise() throws Exception {
        MusicDetailActivity activity = Host.openTrack("m1", "Morning Light", "The Harbour");
        List<Integer> received = new ArrayList<>();
        // An anonymous Otto subscriber; the bus delivers to it by the @Subscribe method's
        // parameter type and records each request code it sees.
        Object subscriber = new Object() {
            @Subscribe
            public void onResult(ActivityResultEvent event) {
                received.add(event.getRequestCode());
            }
        };
        ActivityResultBus.getInstance().register(subscriber);
        try {
            // Request code 7 must go to the bus, whose postQueue only delivers after the main
            // looper runs; hence the idleUntil. Code 140 goes to TwitterHelper with a null intent,
            // so that path has to accept null data.
            activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
            activity.onActivityResult(140, Activity.RESULT_OK, null);
            Host.idleUntil(() -> !received.isEmpty(), 1000);
        } finally {
            ActivityResultBus.getInstance().unregister(subscriber);
        }
        // Exactly [7] shows that the 140 result never reached the bus, and the RESULT_OK it
        // carried marked the Twitter sign-in completed.
        assertEquals(List.of(7), received);
        assertTrue(TwitterHelper.isSignInCompleted());
    }

    @Test
    public void theHeaderBlursCollapsesAndHidesItsTabs() throws Exception {
        MusicDetailActivity activity = Host.openTrack("m1", "Morning Light", "The Harbour");
        // The blurred header image: device width by the app bar's height (one tab reserves none).
        int appBarHeight = activity.appBarLayout.getLayoutParams().height;
        GlideDrawable header = (GlideDrawable) activity.appBarLayout.getBackground();
        assertEquals(Utils.getDeviceWidth(), header.getIntrinsicWidth());
        assertEquals(appBarHeight, header.getIntrinsicHeight());

        // The backdrop is clear while the bar is expanded, and its colour fades in as it collapses.
        View backdrop = activity.findViewById(R.id.fading_backdrop);
        assertEquals(0, backdrop.getBackground().getAlpha());
        // Passing false collapses the bar; the wait that follows only ends once the toolbar's
        // background has become the theme's navigation-bar colour.
        activity.expandAppbarLayout(false);
        Host.idleUntil(() -> activity.toolbar.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) activity.toolbar.getBackground()).getColor()
                == ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR), 5000);
        assertEquals(View.VISIBLE, backdrop.getVisibility());
        assertTrue(backdrop.getBackground().getAlpha() > 0);

        // The tab height is read before hiding so the expected app-bar height can be computed: for
        // example, 300 minus 48 gives 252.
        int tabsHeight = activity.tabLayout.getLayoutParams().height;
        activity.hideTabLayout();
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        assertEquals(appBarHeight - tabsHeight, activity.appBarLayout.getLayoutParams().height);
    }
}
