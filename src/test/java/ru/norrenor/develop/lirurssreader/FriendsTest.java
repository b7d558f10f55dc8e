/*
 * Checks FriendsActivity, which loads a journal's friends, filters them by typed text and returns
 * the pick's nickname and "url;name" pair to its caller. The first test holds the load back by
 * routing AsyncTasks into a list, types before releasing it, and then picks from both MailActivity
 * and addSkill. The second checks that each logged-in user gets their own list. It also checks
 * that a failed load shows an error and no adapter, and that reopening the screen loads again.
 */
package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.StandInSite;

/** The friends list from FOAF, picked from MailActivity and, filtered, from addSkill. */
@RunWith(RobolectricTestRunner.class)
// The screen keeps its list in static fields: the first test opens it for the first time in the run.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

    /** The friends screen, opened from the mail screen of a logged-in launcher. */
    static FriendsActivity friendsOf(MainActivity main) {
        // The friends screen opens from the mail screen's button, never directly.
        main.mailClick(null);
        MailActivity mail = Site.next(main, MailActivity.class);
        mail.findViewById(R.id.btnFriendsList).performClick();
        return Site.next(mail, FriendsActivity.class);
    }

    @Test
    public void friendsAreListedFilteredAndPicked() {
        Site.start();
        MainActivity main = Site.login("anna", "anna-pass");
        main.mailClick(null);
        MailActivity mail = Site.next(main, MailActivity.class);
        List<Runnable> loading = new ArrayList<>();
        // Tasks are queued in loading instead of run, so the friends load stays pending while text
        // is typed.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        mail.findViewById(R.id.btnFriendsList).performClick();
        FriendsActivity friends = Site.next(mail, FriendsActivity.class);
        ListView list = friends.findViewById(R.id.lViewFriends);
        // Typing before the list has loaded filters the stored friends.
        ((EditText) friends.findViewById(R.id.text)).setText("b");
        // The normal executor is restored before the held task is released.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held load runs on its own thread so waitFor can poll while it completes.
        new Thread(loading.get(0)).start();
        Site.waitFor("friends", () -> list.getCount() == 3);
        // Once loaded, the list shows all three friends even though "b" was typed earlier.
        assertEquals(3, list.getCount());
        assertEquals("anna", list.getItemAtPosition(0));
        // Row 1 is boris, and the result holds his nickname and his journal address with his name
        // after ";".
        list.performItemClick(null, 1, 1);
        Intent picked = shadowOf(friends).getResultIntent();
        assertEquals("boris", picked.getStringExtra("nickname"));
        assertEquals("http://www.liveinternet.ru/users/boris/;Борис", picked.getStringExtra("Url"));
        // Delivering the pick to mail fills its name field with the nickname.
        shadowOf(mail).receiveResult(shadowOf(mail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals("boris", ((EditText) mail.findViewById(R.id.etName)).getText().toString());

        // Typing filters the stored FRIENDS; the pick fills addSkill's fields.
        main.addFeedClick(null);
        addSkill add = Site.next(main, addSkill.class);
        add.findViewById(R.id.btnRssFromFriends).performClick();
        FriendsActivity again = Site.next(add, FriendsActivity.class);
        ListView filtered = again.findViewById(R.id.lViewFriends);
        ((EditText) again.findViewById(R.id.text)).setText("k");
        // "k" matches only knitting among anna, boris and knitting.
        assertEquals(1, filtered.getCount());
        filtered.performItemClick(null, 0, 0);
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(again).getResultIntent());
        // Here the URL field receives the friend's rss address with the name after ";", unlike the
        // journal address returned in the mail case.
        assertEquals("https://www.liveinternet.ru/users/knitting/rss;Вязание", ((EditText) add.findViewById(R.id.etURL)).getText().toString());
        assertEquals("knitting", ((EditText) add.findViewById(R.id.etName)).getText().toString());
    }

    @Test
    public void journalsGetTheirOwnFriendsAndAFailedLoadIsShownAndRetried() {
        Site.start();
        ListView anna = friendsOf(Site.login("anna", "anna-pass")).findViewById(R.id.lViewFriends);
        // The test waits for anna's three friends before switching user.
        Site.waitFor("anna's friends", () -> anna.getAdapter() != null && anna.getCount() == 3);
        ListView boris = friendsOf(Site.login("boris", "boris-pass")).findViewById(R.id.lViewFriends);
        Site.waitFor("boris's friends", () -> boris.getAdapter() != null);
        // boris's list has vera third, so it is not anna's list.
        assertEquals("vera", boris.getItemAtPosition(2));

        MainActivity main = Site.login("vera", "vera-pass");
        StandInSite.offline = true;
        // vera logs in while online, and only the friends load is made to fail.
        ListView failed = friendsOf(main).findViewById(R.id.lViewFriends);
        Site.toast(R.string.load_failed);
        assertEquals(null, failed.getAdapter());
        StandInSite.offline = false;
        // Back online, a new screen for the same login loads, and vera's list starts with herself.
        ListView vera = friendsOf(main).findViewById(R.id.lViewFriends);
        Site.waitFor("vera's friends", () -> vera.getAdapter() != null);
        assertEquals("vera", vera.getItemAtPosition(0));
    }
}
