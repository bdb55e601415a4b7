/*
 * Drives the comments tab of a music detail screen. The first test opens the tab from the comment
 * action button, posts a comment that reaches both the list and the server, and checks that a
 * blank comment is ignored. The second checks that the counter is hidden for an item with no
 * comments.
 */
package com.zalralor.devpackage.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.zalralor.Host;
import com.zalralor.app_93314.R;
import com.zalralor.devpackage.music.MusicDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentsListFragmentTest {

    @Test
    public void theCommentButtonOpensTheTabWhereAPostedCommentJoinsTheList() throws Exception {
        MusicDetailActivity activity = Host.openTrack("m1", "Morning Light", "The Harbour");
        ViewGroup comment = Host.actionButton(activity, "COMMENT");
        ListView list = activity.findViewById(R.id.comments_list);
        // m1's sample content holds two comments, shown both in the counter and in the list.
        Host.idleUntil(() -> Host.counter(comment).equals("2") && list.getCount() == 2, 5000);

        comment.performClick();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The tab title is the comments string in upper case.
        assertEquals(activity.getString(R.string.comments).toUpperCase(), tabs.getTabAt(0).getText().toString());
        assertTrue(tabs.getTabAt(0).isSelected());
        assertTrue(tabs.getTabAt(0).getCustomView().isSelected());
        EditText input = activity.findViewById(R.id.comment_input);
        assertTrue(input.isFocused());
        // The soft keyboard is shown along with the focus.
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        input.setText("Great song");
        activity.findViewById(R.id.comment_send).performClick();
        Host.idleUntil(() -> list.getCount() == 3 && Host.counter(comment).equals("3"), 5000);
        assertEquals("Great song", list.getItemAtPosition(2));
        // Read back from the server as another client, the posted comment is the last one in the
        // stored list.
        assertTrue(Host.get("comments/music/m1").endsWith("{\"text\":\"Great song\"}]}"));

        // An empty comment is not sent.
        input.setText("   ");
        activity.findViewById(R.id.comment_send).performClick();
        // Nothing is expected to change, so there is no condition to wait for: a real-time pause,
        // then one looper pass with a condition that is already true.
        Thread.sleep(500);
        Host.idleUntil(() -> true, 0);
        assertEquals(3, list.getCount());
        // The blank text is left in the input.
        assertEquals("   ", input.getText().toString());
        assertTrue(Host.get("comments/music/m1").endsWith("{\"text\":\"Great song\"}]}"));
    }

    @Test
    public void anItemWithoutCommentsHidesTheCounter() throws Exception {
        MusicDetailActivity activity = Host.openTrack("m3", "Night Train", "Copper Hill");
        ListView list = activity.findViewById(R.id.comments_list);
        // Waiting for the progress view to go keeps the test from reading an empty list before
        // loading ends.
        Host.idleUntil(() -> list.getCount() == 0 && activity.findViewById(R.id.comments_progress).getVisibility() == View.GONE, 5000);
        assertEquals("", Host.counter(Host.actionButton(activity, "COMMENT")));
    }
}
