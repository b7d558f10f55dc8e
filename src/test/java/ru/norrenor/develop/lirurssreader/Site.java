package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInSite;

/** Test helpers: the stand-in site, waiting for the app's tasks, and moving between screens. */
final class Site {

    static StandInSite start() {
        try {
            return StandInSite.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the latest toast shows the given text. */
    static void toast(String text) {
        waitFor("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the main looper until the latest toast shows the app's string. */
    static void toast(int id) {
        toast(RuntimeEnvironment.getApplication().getString(id));
    }

    /** The last launcher that login made, to pause and resume it. */
    static ActivityController<MainActivity> launcher;

    /** The launcher, logged in. */
    static MainActivity login(String user, String password) {
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launcher.get();
        main.etLogin.setText(user);
        main.etPassword.setText(password);
        main.loginClick(null);
        waitFor("login", () -> main.bbuserid != null);
        return main;
    }

    /** The screen that the given one started last, created with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps a row of a list, as a finger would. */
    static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, with the given text typed into its view, if it has one. */
    static AlertDialog dialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        return dialog;
    }
}
