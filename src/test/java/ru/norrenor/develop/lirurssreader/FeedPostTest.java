/*
 * Opens boris's feed through the launcher as anna, then exercises what a post offers. These are
 * long-press like and comment, the tap dialog for pictures or the post's page, and the post
 * screen's like, comment, avatar, repost, add-friend and comments actions. The helpers build group
 * and child views from the expandable adapter and click them at their flat positions. Each test
 * starts the site afresh and checks the site's stored posts, users and comments, or the toasts and
 * intents the screens produce. The offline cases run last in each test, after StandInSite.offline
 * is set.
 */
package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInSite;

/** A feed's posts, opened as the launcher opens them, and the post screen's jobs. */
@RunWith(RobolectricTestRunner.class)
public class FeedPostTest {

    /** boris's feed, read by anna: Кофе, Книга недели, Зимний лес (post 601, two pictures). */
    static ExpandableListView borisFeed() {
        // withFeeds adds only boris's feed here, so launcher row 0 is that feed.
        return LauncherTest.openFeed(LauncherTest.withFeeds("boris"), 0);
    }

    static Activity screen(ExpandableListView list) {
        // The list's context is the feed activity, whose started intents the tests read.
        return (Activity) list.getContext();
    }

    static View group(ExpandableListView list, int group) {
        // A fresh group view from the adapter serves as the clicked view.
        return list.getExpandableListAdapter().getGroupView(group, false, null, list);
    }

    /**
     * The flat position counts rows with expanded children included: once group 2 is expanded, its
     * child 0 is at flat 3.
     */
    static int flat(ExpandableListView list, long packed) {
        return list.getFlatListPosition(packed);
    }

    static void tap(ExpandableListView list, int group) {
        // The group index doubles as the row id.
        list.performItemClick(group(list, group), flat(list, ExpandableListView.getPackedPositionForGroup(group)), group);
    }

    static AlertDialog longPress(ExpandableListView list, int group) {
        // The long-click listener is called directly with the group index as both position and id,
        // and the dialog it opens is returned.
        list.getOnItemLongClickListener().onItemLongClick(list, group(list, group), group, group);
        return Site.dialog(null);
    }

    /** Taps a post to expand it, then taps its full text. */
    static WebviewActivity openPost(ExpandableListView list, int group) {
        tap(list, group);
        // Child 0 of an expanded group is the post's full text.
        View text = list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
        list.performItemClick(text, flat(list, ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        return Site.next(screen(list), WebviewActivity.class);
    }

    @Test
    public void longPressLikesAndComments() {
        StandInSite site = Site.start();
        ExpandableListView list = borisFeed();
        StandInSite.Post post = site.posts.get(601);
        // The positive button of the long-press dialog likes the post, and the like is sent in the
        // background, hence the wait.
        Site.press(longPress(list, 2), AlertDialog.BUTTON_POSITIVE);
        Site.waitFor("the like", () -> post.likes.size() == 1);
        assertEquals("anna", post.likes.get(0).login);

        AlertDialog dialog = longPress(list, 2);
        ((EditText) shadowOf(dialog).getView()).setText("Отлично");
        // The negative button sends the typed comment, and the app appends a signature after it.
        Site.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        Site.waitFor("the comment", () -> post.comments.size() == 3);
        assertTrue(post.comments.get(2).text.startsWith("Отлично<hr> <small>Comment posted with"));

        // Pressing send with nothing typed gives this toast (with two spaces) and adds no comment.
        Site.press(longPress(list, 2), AlertDialog.BUTTON_NEGATIVE);
        Site.toast("Empty comment,  not sended");
        assertEquals(3, post.comments.size());

        // Offline, a comment is reported as not sent.
        StandInSite.offline = true;
        dialog = longPress(list, 2);
        ((EditText) shadowOf(dialog).getView()).setText("Не дойдёт");
        Site.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        Site.toast(R.string.send_failed);
    }

    @Test
    public void tapOffersPicturesAndPdaVersion() {
        Site.start();
        ExpandableListView list = borisFeed();
        tap(list, 2);
        // The three posts, and under the tapped one its full text.
        assertEquals(4, list.getAdapter().getCount());
        // Post 601 has two pictures, so the positive button starts ImageGallery with their URLs
        // under "mimages".
        Site.press(Site.dialog(null), AlertDialog.BUTTON_POSITIVE);
        Intent gallery = shadowOf(screen(list)).getNextStartedActivity();
        assertEquals(List.of("https://www.liveinternet.ru/images/forest.png", "https://www.liveinternet.ru/images/snow.png"),
                gallery.getStringArrayListExtra("mimages"));
        // A gallery built from that intent lists one row per URL.
        ListView images = Robolectric.buildActivity(ImageGallery.class, gallery).setup().get().findViewById(R.id.lvGallery);
        assertEquals(2, images.getCount());

        tap(list, 1);
        Site.press(Site.dialog(null), AlertDialog.BUTTON_POSITIVE);
        // Post 602 has no pictures, so the positive button starts nothing and only shows a toast.
        assertNull(shadowOf(screen(list)).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("pic"));
        Site.press(Site.dialog(null), AlertDialog.BUTTON_NEGATIVE);
        // The negative button opens the post's address with ACTION_VIEW.
        Intent browser = shadowOf(screen(list)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.liveinternet.ru/users/boris/post602/", browser.getDataString());
    }

    @Test
    public void fullTextOpensThePost() {
        StandInSite site = Site.start();
        WebviewActivity post = openPost(borisFeed(), 2);
        WebView web = post.findViewById(R.id.webView);
        // The post's html is loaded into the WebView with a base URL, and is checked by a phrase
        // from its text.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Прогулка по лесу."));
        // The click handlers are called directly with a null view.
        post.likeclick(null);
        Site.waitFor("the like", () -> site.posts.get(601).likes.size() == 1);
        // Offline, a comment is reported as not sent.
        StandInSite.offline = true;
        post.commentclick(null);
        Site.press(Site.dialog("Не дойдёт"), AlertDialog.BUTTON_NEGATIVE);
        Site.toast(R.string.send_failed);
        StandInSite.offline = false;
        post.showinbrowserclick(null);
        // Show in browser opens post 601's own address.
        assertEquals("https://www.liveinternet.ru/users/boris/post601/", shadowOf(post).getNextStartedActivity().getDataString());
    }

    @Test
    public void chosenAvatarGoesWithTheComment() {
        StandInSite site = Site.start();
        WebviewActivity post = openPost(borisFeed(), 2);
        post.commentclick(null);
        // In the post screen's comment dialog, the positive button starts the avatar picker for a
        // result and keeps the typed text.
        Site.press(Site.dialog("С аватаром"), AlertDialog.BUTTON_POSITIVE);
        Intent upic = shadowOf(post).getNextStartedActivityForResult().intent;
        ChangeAvatar avatars = Robolectric.buildActivity(ChangeAvatar.class, upic).setup().get();
        ListView list = avatars.findViewById(R.id.listView);
        Site.waitFor("avatars", () -> list.getAdapter() != null);
        assertEquals(2, list.getCount());
        // Clicking row 1 picks that avatar and finishes the picker.
        list.getAdapter().getView(1, null, list).performClick();
        assertTrue(avatars.isFinishing());
        // The picker's result intent is delivered to the post screen.
        shadowOf(post).receiveResult(upic, Activity.RESULT_OK, shadowOf(avatars).getResultIntent());

        post.commentclick(null);
        AlertDialog dialog = Site.dialog(null);
        assertEquals("С аватаром", ((EditText) shadowOf(dialog).getView()).getText().toString());
        Site.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        List<StandInSite.Comment> comments = site.posts.get(601).comments;
        Site.waitFor("the comment", () -> comments.size() == 3);
        // ac is "12", the value that goes with avatar row 1.
        assertEquals("12", comments.get(2).ac);
        assertTrue(comments.get(2).text.startsWith("С аватаром<div"));

        // A failed load shows an error, not the last list.
        StandInSite.offline = true;
        ListView failed = Robolectric.buildActivity(ChangeAvatar.class, upic).setup().get().findViewById(R.id.listView);
        Site.toast(R.string.load_failed);
        assertNull(failed.getAdapter());
    }

    @Test
    public void repostGoesToOwnBlog() {
        StandInSite site = Site.start();
        WebviewActivity post = openPost(borisFeed(), 2);
        // The repost item opens fastPost filled from this post, and the test sets only the header.
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_repost));
        fastPost repost = Site.next(post, fastPost.class);
        ((EditText) repost.findViewById(R.id.etHeader)).setText("Лес у Бориса");
        repost.findViewById(R.id.btnPost).performClick();
        // The screen finishes once the site has taken the post.
        Site.waitFor("the repost", repost::isFinishing);
        // reduce keeps the last value in the map's iteration order, taken here as the newest post.
        StandInSite.Post newest = site.posts.values().stream().reduce((older, newer) -> newer).get();
        assertEquals("anna", newest.author.login);
        assertEquals("Лес у Бориса", newest.title);
        assertTrue(newest.html.contains("Прогулка по лесу."));
        // The repost body is the original html followed by a Source link to post 601.
        assertTrue(newest.html.endsWith("<br><a href=https://www.liveinternet.ru/users/boris/post601/>Source</a>"));

        ((EditText) repost.findViewById(R.id.etMessage)).setText("");
        repost.findViewById(R.id.btnPost).performClick();
        // With an empty message the post is refused with a toast.
        assertEquals("Empty post, not sended", ShadowToast.getTextOfLatestToast());

        // Offline, the repost is reported as not sent, and its screen stays.
        StandInSite.offline = true;
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_repost));
        fastPost offline = Site.next(post, fastPost.class);
        offline.findViewById(R.id.btnPost).performClick();
        Site.toast(R.string.send_failed);
        // Offline, the failed repost leaves fastPost open.
        assertFalse(offline.isFinishing());
    }

    @Test
    public void authorIsAddedToFriends() {
        StandInSite site = Site.start();
        // vera's feed is the only one added, so it is launcher row 0.
        ExpandableListView vera = LauncherTest.openFeed(LauncherTest.withFeeds("vera"), 0);
        WebviewActivity post = openPost(vera, 0);
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_addToFriends));
        // The add-to-friends item sends its request in the background, and anna's friend list on
        // the site gains vera.
        Site.waitFor("the friend", () -> site.users.get("anna").friends.contains("vera"));
    }

    @Test
    public void commentsButtonOpensThePostsComments() {
        Site.start();
        WebviewActivity post = openPost(borisFeed(), 2);
        post.OpenCommentsClick(null);
        CommentActivity comments = Site.next(post, CommentActivity.class);
        ListView list = comments.findViewById(R.id.lViewComment);
        Site.waitFor("comments", () -> list.getAdapter() != null);
        // The same two comments that CommentsTest loads directly.
        assertEquals(2, list.getCount());
    }
}
