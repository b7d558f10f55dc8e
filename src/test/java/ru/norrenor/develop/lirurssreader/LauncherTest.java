/*
 * Tests MainActivity. A login keeps the session and records its user in LoginDataBaseAdapter,
 * while an empty field or a wrong password leaves no session. Feeds added through addSkill appear
 * in the launcher's list, and each opens its own posts. Saved options shape feed loads and
 * comments, and come back on the next login. Help opens without logging in. withFeeds and openFeed
 * are reused by the other tests that need a logged-in launcher with feeds.
 */
package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.norrenor.develop.lirurssreader.objects.post;
import standin.StandInSite;

/** Login, options, reading feeds from the launcher's list, help. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void loginKeepsTheSessionAndMarksTheLastUser() {
        Site.start();
        MainActivity anna = Site.login("anna", "anna-pass");
        // After login the launcher holds the user id and the URL-encoded journal address.
        assertEquals("1001", anna.bbuserid);
        assertEquals("http%3A%2F%2Fwww.liveinternet.ru%2Fusers%2Fanna%2F", anna.jurl);
        assertEquals(View.VISIBLE, anna.findViewById(R.id.llMain).getVisibility());
        Site.login("boris", "boris-pass");
        LoginDataBaseAdapter db = new LoginDataBaseAdapter(RuntimeEnvironment.getApplication()).open();
        // After the second login, slot "0" holds the latest user and slot "1" the one before.
        assertEquals("boris", db.getLastIn("0"));
        assertEquals("1002", db.getLastInUserID("0"));
        assertEquals("anna", db.getLastIn("1"));
        db.close();
    }

    @Test
    public void emptyFieldOrWrongPasswordGivesNoSession() {
        Site.start();
        // The launcher is built without Site.login, so it has no session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.etLogin.setText("anna");
        // With only the login filled, the toast asks for the missing field.
        main.loginClick(null);
        assertEquals(main.getString(R.string.enter_login), ShadowToast.getTextOfLatestToast());
        main.etPassword.setText("wrong");
        main.loginClick(null);
        Site.toast(R.string.login_failed);
        // A rejected password leaves bbuserid null and the main panel gone.
        assertNull(main.bbuserid);
        assertEquals(View.GONE, main.findViewById(R.id.llMain).getVisibility());
    }

    /** Adds the feeds through addSkill, then comes back to the launcher. */
    static MainActivity withFeeds(String... users) {
        MainActivity main = Site.login("anna", "anna-pass");
        main.addFeedClick(null);
        addSkill add = Site.next(main, addSkill.class);
        // Each user's feed is added through addSkill's own flow.
        for (String user : users) AddFeedTest.add(add, user, "");
        // Pausing and resuming the launcher brings its feed list up to date with the added feeds.
        Site.launcher.pause().resume();
        return main;
    }

    static ExpandableListView openFeed(MainActivity main, int position) {
        // Tapping a row starts ViewExpandableActivity, and its posts load in the background, hence
        // the wait for the adapter.
        Site.tap((ListView) main.findViewById(R.id.lvRss), position);
        ViewExpandableActivity feed = Site.next(main, ViewExpandableActivity.class);
        ExpandableListView list = feed.findViewById(R.id.exListView);
        Site.waitFor("the posts", () -> list.getExpandableListAdapter() != null);
        return list;
    }

    static String title(ExpandableListView list, int group) {
        // Each group in the adapter is a post object.
        return ((post) list.getExpandableListAdapter().getGroup(group)).getTitle();
    }

    @Test
    public void eachFeedShowsItsOwnPosts() {
        Site.start();
        MainActivity main = withFeeds("boris", "vera");
        assertEquals(2, ((ListView) main.findViewById(R.id.lvRss)).getCount());
        ExpandableListView boris = openFeed(main, 0);
        // boris's feed has three posts and vera's has two, so each row opens its own feed.
        assertEquals(3, boris.getExpandableListAdapter().getGroupCount());
        assertEquals("Кофе", title(boris, 0));
        ExpandableListView vera = openFeed(main, 1);
        assertEquals(2, vera.getExpandableListAdapter().getGroupCount());
        assertEquals("Снег", title(vera, 0));

        // Offline, the feed says it did not load, and shows no posts.
        StandInSite.offline = true;
        Site.tap((ListView) main.findViewById(R.id.lvRss), 0);
        ViewExpandableActivity failed = Site.next(main, ViewExpandableActivity.class);
        Site.toast(R.string.load_failed);
        // Offline, the feed screen still opens but gets no adapter.
        assertNull(((ExpandableListView) failed.findViewById(R.id.exListView)).getExpandableListAdapter());
    }

    @Test
    public void optionsReachTheLoad() {
        StandInSite site = Site.start();
        MainActivity main = withFeeds("boris");
        main.etNumLoad.setText("2");
        main.cbFastLoad.setChecked(true);
        main.cbAddTag.setChecked(false);
        main.saveOptionsClick(null);
        ExpandableListView feed = openFeed(main, 0);
        // A load count of "2" cuts boris's three posts to two.
        assertEquals(2, feed.getExpandableListAdapter().getGroupCount());
        // site.relayed counts 1 after this single fast load.
        assertEquals(1, site.relayed);

        // Without the signature, a comment goes as typed.
        Intent intent = main.sessionIntent(CommentActivity.class).putExtra("link", "https://www.liveinternet.ru/users/boris/post601/");
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        ListView list = comments.findViewById(R.id.lViewComment);
        Site.waitFor("comments", () -> list.getAdapter() != null);
        Site.tap(list, 0);
        Site.press(Site.dialog("Согласна"), AlertDialog.BUTTON_POSITIVE);
        List<StandInSite.Comment> posted = site.posts.get(601).comments;
        Site.waitFor("the comment", () -> posted.size() == 3);
        // With cbAddTag unchecked, the comment is stored exactly as typed, with no signature.
        assertEquals("Согласна", posted.get(2).text);

        // The options stay with the user.
        MainActivity again = Site.login("anna", "anna-pass");
        assertEquals("2", again.etNumLoad.getText().toString());
        assertTrue(again.cbFastLoad.isChecked());
        assertFalse(again.cbAddTag.isChecked());
    }

    @Test
    public void helpOpens() {
        // Help needs neither the site nor a login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.helpClick(null);
        howTo help = Site.next(main, howTo.class);
        assertTrue(((TextView) help.findViewById(R.id.tvHelp)).getText().toString().startsWith("How to use"));
    }
}
