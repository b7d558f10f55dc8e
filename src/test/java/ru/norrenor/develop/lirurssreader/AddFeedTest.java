/*
 * Robolectric tests for addSkill: each opens the screen with a session for "anna", types an
 * address and a name, then reads the RSS rows back through LoginDataBaseAdapter. They cover a full
 * address, a bare user name expanded to that user's feed address with the name as title, an empty
 * address refused with a toast, and the four shortcut buttons that fill the address field.
 */
package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A feed typed into addSkill is saved in RSS for the USER extra. */
@RunWith(RobolectricTestRunner.class)
public class AddFeedTest {

    /**
     * Opens a separate adapter on the application's database to see what the screen saved,
     * flattens each feed to "URL NAME" (cursor columns 1 and 2), and closes the adapter before
     * returning.
     */
    static List<String> savedFeeds(String user) {
        LoginDataBaseAdapter db = new LoginDataBaseAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getRssList(user);
        List<String> feeds = new ArrayList<>();
        while (c.moveToNext()) feeds.add(c.getString(1) + " " + c.getString(2));
        c.close();
        db.close();
        return feeds;
    }

    static addSkill open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), addSkill.class);
        // The jurl extra is passed URL-encoded, in the same form as the site's cookie.
        intent.putExtra("jurl", "http%3A%2F%2Fwww.liveinternet.ru%2Fusers%2Fanna%2F");
        intent.putExtra("USER", "anna");
        intent.putExtra("USERID", "1001");
        return Robolectric.buildActivity(addSkill.class, intent).setup().get();
    }

    static void add(addSkill screen, String url, String name) {
        ((EditText) screen.findViewById(R.id.etURL)).setText(url);
        ((EditText) screen.findViewById(R.id.etName)).setText(name);
        screen.findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void typedFeedAndBareUserNameAreSaved() {
        addSkill screen = open();
        add(screen, "https://www.liveinternet.ru/users/boris/rss", "Boris");
        // A bare user name with an empty title should be stored under that user's feed address,
        // titled with the name.
        add(screen, "vera", "");
        assertEquals(List.of("https://www.liveinternet.ru/users/boris/rss Boris", "https://www.liveinternet.ru/users/vera/rss vera"),
                savedFeeds("anna"));
        // Rows belong to the USER extra, not to the user whose feed is saved.
        assertEquals(List.of(), savedFeeds("boris"));
    }

    @Test
    public void emptyUrlSavesNothing() {
        add(open(), "", "Nothing");
        assertEquals(List.of(), savedFeeds("anna"));
        assertEquals("Введите URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myBlogShortcutFillsTheFields() {
        addSkill screen = open();
        screen.findViewById(R.id.btnAddMyBlog).performClick();
        // The my-blog address ends in ";" and the USERID extra, which MainActivity strips before
        // opening the feed.
        assertEquals("https://www.liveinternet.ru/users/anna/rss;1001", ((EditText) screen.findViewById(R.id.etURL)).getText().toString());
        screen.findViewById(R.id.btnAddFriends).performClick();
        assertEquals("https://www.liveinternet.ru/users/anna/friends/rss", ((EditText) screen.findViewById(R.id.etURL)).getText().toString());
        screen.findViewById(R.id.btnAddComments).performClick();
        assertEquals("http://www.liveinternet.ru/users/anna/comments/rss", ((EditText) screen.findViewById(R.id.etURL)).getText().toString());
        screen.findViewById(R.id.btnAddCommunity).performClick();
        assertEquals("https://www.liveinternet.ru/includes/titlequotes_rss.php", ((EditText) screen.findViewById(R.id.etURL)).getText().toString());
    }
}
