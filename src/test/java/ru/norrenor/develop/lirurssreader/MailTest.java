package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInSite;

/** A letter sent from MailActivity lands in the recipient's mailbox. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Test
    public void letterIsSentAndMailOpens() {
        StandInSite site = Site.start();
        MainActivity main = Site.login("anna", "anna-pass");
        main.mailClick(null);
        MailActivity mail = Site.next(main, MailActivity.class);
        ((EditText) mail.findViewById(R.id.etName)).setText("boris");
        ((EditText) mail.findViewById(R.id.edZglMail)).setText("Встреча");
        ((EditText) mail.findViewById(R.id.edMessageMail)).setText("Завтра в шесть?");
        mail.findViewById(R.id.btnSendMail).performClick();
        Site.waitFor("letter", mail::isFinishing);
        assertEquals(List.of("anna|Встреча|Завтра в шесть?"), site.users.get("boris").letters);

        main.mailClick(null);
        MailActivity again = Site.next(main, MailActivity.class);
        again.findViewById(R.id.btnOpenMail).performClick();
        Intent browser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://liveinternet.ru/im", browser.getDataString());
        assertTrue(site.users.get("anna").letters.isEmpty());

        // A letter the site refuses keeps the screen open, with an error.
        ((EditText) again.findViewById(R.id.etName)).setText("nobody");
        again.findViewById(R.id.btnSendMail).performClick();
        Site.toast(R.string.send_failed);
        assertFalse(again.isFinishing());
    }
}
