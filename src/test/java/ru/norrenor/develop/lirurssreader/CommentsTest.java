/*
 * Drives CommentActivity for boris's post 601 as a logged-in anna, and checks each result against
 * the site's stored comments for that post. One intent and one live comment list serve the whole
 * test. It loads the list and replies to the second comment through the dialog. It then checks
 * that an empty reply sends nothing, and that offline sending and loading each report their error.
 */
package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInSite;

/** A post's comments are listed, and a reply lands on that post, answering that comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Test
    public void commentsAreListedAndAnswered() {
        StandInSite site = Site.start();
        MainActivity main = Site.login("anna", "anna-pass");
        // The comment screen takes the session from the launcher's intent, and the "link" extra
        // names the post whose comments load.
        Intent intent = main.sessionIntent(CommentActivity.class);
        intent.putExtra("link", "https://www.liveinternet.ru/users/boris/post601/");
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        ListView list = comments.findViewById(R.id.lViewComment);
        // The adapter appears only once loading has finished, so the count is read after it does.
        Site.waitFor("comments", () -> list.getAdapter() != null);
        assertEquals(2, list.getCount());

        Site.tap(list, 1);
        AlertDialog reply = Site.dialog(null);
        EditText text = (EditText) org.robolectric.Shadows.shadowOf(reply).getView();
        // Tapping row 1 pre-fills the reply with a tag for that comment's author, vera, and the
        // typed words are appended after it.
        assertEquals("[user=vera],", text.getText().toString());
        text.append(" в Карелии");
        Site.press(reply, AlertDialog.BUTTON_POSITIVE);
        // posted is the site's own list, so it grows when the reply arrives: 2 existing comments
        // plus the reply makes 3.
        List<StandInSite.Comment> posted = site.posts.get(601).comments;
        Site.waitFor("the reply", () -> posted.size() == 3);
        assertEquals("anna", posted.get(2).author.login);
        // answers holds 9002, which ties the reply to the comment that was tapped.
        assertEquals(9002, posted.get(2).answers);
        assertTrue(posted.get(2).text.startsWith("[user=vera], в Карелии<div"));

        // An empty reply sends nothing.
        Site.tap(list, 0);
        Site.press(Site.dialog(""), AlertDialog.BUTTON_POSITIVE);
        Site.toast("Empty comment, not sended");
        // Still 3, so the empty reply never reached the site.
        assertEquals(3, posted.size());

        // Offline, a reply and a load each show their error, and no list.
        StandInSite.offline = true;
        Site.tap(list, 0);
        Site.press(Site.dialog("[user=anna], да"), AlertDialog.BUTTON_POSITIVE);
        Site.toast(R.string.send_failed);
        // A second screen built from the same intent while offline must show the load error and
        // leave its list without an adapter.
        ListView none = Robolectric.buildActivity(CommentActivity.class, intent).setup().get().findViewById(R.id.lViewComment);
        Site.toast(R.string.load_failed);
        assertNull(none.getAdapter());
    }
}
