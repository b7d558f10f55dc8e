/*
 * Robolectric tests that drive the app from login to the friends' entry list, against the site
 * returned by Site.start(). The first test holds background tasks in a list to step through paging
 * by hand, then lets tasks run freely, opens an entry and its comments, posts a reply and checks
 * it on the site, and finally checks the offline case. The second starts offline, then reconnects
 * and waits for both pages.
 */
package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import ru.norrenor.develop.lirurssreader.objects.Comment_item;
import ru.norrenor.develop.lirurssreader.objects.api_rest_list_item;
import standin.StandInSite;

/** Friends' entries through the REST interface, page after page; one entry's comments and a reply. */
@RunWith(RobolectricTestRunner.class)
public class ApiEntriesTest {

    @Test
    public void entriesPageByPageThenCommentsAndReply() {
        StandInSite site = Site.start();
        MainActivity main = Site.login("anna", "anna-pass");
        List<Runnable> pages = new ArrayList<>();
        // Overriding the executor queues each AsyncTask body instead of running it, so each
        // remove(0).run() releases exactly one page load.
        ShadowPausedAsyncTask.overrideExecutor(pages::add);
        main.entriesClick(null);
        ViewListApiActivity entries = Site.next(main, ViewListApiActivity.class);
        ListView list = entries.findViewById(R.id.lapiView);
        pages.remove(0).run();
        // Page 0 holds three entries; the scroll listener asks for page 1 with the last one.
        Site.waitFor("page 1", () -> list.getCount() == 3 && !pages.isEmpty());
        pages.remove(0).run();
        // The list shown changes only when page 1 is handed over.
        assertEquals(3, list.getAdapter().getCount());
        // Passing null restores normal execution, so the remaining work completes and the list can
        // reach four rows.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Site.waitFor("two pages", () -> list.getCount() == 4);
        api_rest_list_item first = (api_rest_list_item) list.getItemAtPosition(0);
        assertEquals("Кофе", first.getTitle());
        assertEquals("Схема шарфа", ((api_rest_list_item) list.getItemAtPosition(3)).getTitle());

        // Tapping the third entry opens NewViewApiActivity with that entry's author and comment
        // count as extras.
        Site.tap(list, 2);
        NewViewApiActivity entry = Site.next(entries, NewViewApiActivity.class);
        assertEquals("Борис", ((TextView) entry.findViewById(R.id.tvAuthor)).getText().toString());
        assertEquals("2", ((TextView) entry.findViewById(R.id.tvCountComments)).getText().toString());

        entry.findViewById(R.id.btnComments).performClick();
        NewCommentApiActivity comments = Site.next(entry, NewCommentApiActivity.class);
        ListView commentList = comments.findViewById(R.id.lViewComment);
        Site.waitFor("comments", () -> commentList.getAdapter() != null);
        assertEquals(2, commentList.getCount());
        assertEquals("Где это?", ((Comment_item) commentList.getItemAtPosition(1)).getDescr());
        Site.tap(commentList, 0);
        // A tap on the first comment leads to a dialog showing this text; confirming it posts a
        // reply, which should reach entry 601 as a third comment with answers 9001 and starting
        // with that text.
        Site.press(Site.dialog("[user=anna], спасибо"), AlertDialog.BUTTON_POSITIVE);
        List<StandInSite.Comment> posted = site.posts.get(601).comments;
        Site.waitFor("the reply", () -> posted.size() == 3);
        assertEquals(9001, posted.get(2).answers);
        assertTrue(posted.get(2).text.startsWith("[user=anna], спасибо"));

        // Offline, the comments say they did not load, and show no list.
        StandInSite.offline = true;
        ListView none = Robolectric.buildActivity(NewCommentApiActivity.class, comments.getIntent()).setup().get().findViewById(R.id.lViewComment);
        Site.toast(R.string.load_failed);
        assertNull(none.getAdapter());
    }

    @Test
    public void aFailedPageIsReportedAndAskedForAgain() {
        Site.start();
        MainActivity main = Site.login("anna", "anna-pass");
        // Going offline before the first page is requested makes that load fail and show the
        // load_failed toast.
        StandInSite.offline = true;
        main.entriesClick(null);
        ViewListApiActivity entries = Site.next(main, ViewListApiActivity.class);
        ListView list = entries.findViewById(R.id.lapiView);
        Site.toast(R.string.load_failed);
        StandInSite.offline = false;
        // After reconnecting, requestLayout lets the list ask for the page again, and the count of
        // four shows both pages then load.
        list.requestLayout();
        Site.waitFor("two pages", () -> list.getCount() == 4);
    }
}
