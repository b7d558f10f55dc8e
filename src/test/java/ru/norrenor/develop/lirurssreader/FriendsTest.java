package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: the friends list from FOAF, picked from MailActivity and, filtered, from addSkill. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Test
    public void friendsAreListedFilteredAndPicked() {
        Site.start();
        MainActivity main = Site.login("anna", "anna-pass");
        main.mailClick(null);
        MailActivity mail = Site.next(main, MailActivity.class);
        mail.findViewById(R.id.btnFriendsList).performClick();
        FriendsActivity friends = Site.next(mail, FriendsActivity.class);
        ListView list = friends.findViewById(R.id.lViewFriends);
        Site.waitFor("friends", () -> list.getAdapter() != null);
        assertEquals(3, list.getCount());
        assertEquals("anna", list.getItemAtPosition(0));
        list.performItemClick(null, 1, 1);
        Intent picked = shadowOf(friends).getResultIntent();
        assertEquals("boris", picked.getStringExtra("nickname"));
        assertEquals("http://www.liveinternet.ru/users/boris/;Борис", picked.getStringExtra("Url"));
        shadowOf(mail).receiveResult(shadowOf(mail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals("boris", ((EditText) mail.findViewById(R.id.etName)).getText().toString());

        // Typing filters the stored FRIENDS; the pick fills addSkill's fields.
        main.addFeedClick(null);
        addSkill add = Site.next(main, addSkill.class);
        add.findViewById(R.id.btnRssFromFriends).performClick();
        FriendsActivity again = Site.next(add, FriendsActivity.class);
        ListView filtered = again.findViewById(R.id.lViewFriends);
        ((EditText) again.findViewById(R.id.text)).setText("k");
        assertEquals(1, filtered.getCount());
        filtered.performItemClick(null, 0, 0);
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(again).getResultIntent());
        assertEquals("https://www.liveinternet.ru/users/knitting/rss;Вязание", ((EditText) add.findViewById(R.id.etURL)).getText().toString());
        assertEquals("knitting", ((EditText) add.findViewById(R.id.etName)).getText().toString());
    }
}
