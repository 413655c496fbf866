/*
 * Robolectric tests of LoadingView, which shows an error card, a snackbar or a delayed progress
 * spinner. setUp places a fresh view in a CoordinatorLayout inside a plain Activity, using a
 * themed context. Tests call showErrorType with a type, a message, an optional click listener and
 * a flag, then read the view's modalView, snackbar and progressView directly. They advance the
 * main looper to release delayed or posted work.
 */
package ru.norlavia.android.app.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.MainActivity;

/**
 * The error card and progress overlay every web page and screen shows (issue 4, job 6): which texts and action each
 * error type gets, card versus snackbar, and the delayed spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest {

    ActivityController<Activity> controller;
    Activity activity;
    LoadingView view;
    /**
     * Counts calls to the retry listener passed to showErrorType.
     */
    int retries;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // The view and its parent are built on a ContextThemeWrapper with AppTheme, so the
        // inflated children resolve the app's styles rather than the bare Activity's.
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, R.style.AppTheme);
        CoordinatorLayout parent = new CoordinatorLayout(themed);
        activity.setContentView(parent);
        view = new LoadingView(themed);
        parent.addView(view);
    }

    @After
    public void finish() {
        // Takes the activity through pause, stop and destroy after every test.
        controller.pause().stop().destroy();
    }

    @Test
    public void eachErrorTypeGetsItsCardAndAction() {
        // Each row holds an error type, the expected title and the expected button text; 42 is a
        // type outside 1 to 9.
        String[][] cards = {
                {"1", "Нет соединения", "Повторить"}, {"2", "Ошибка сервера", "Повторить"}, {"3", "Сервер занят", "Повторить"},
                {"4", "Требуется вход", "ОК"}, {"5", "Доступ запрещен", "ОК"}, {"6", "Сессия истекла", "ОК"},
                {"7", "Не найдено", "Повторить"}, {"8", "Объявление удалено", "Найти другое объявление"},
                {"9", "Соединение потеряно", "Повторить"}, {"42", "Что-то пошло не так", "Повторить"}};
        for (String[] card : cards) {
            // The final true forces a full card for every type, and the same counting listener is
            // passed each time.
            view.showErrorType(Integer.parseInt(card[0]), "", v -> retries++, true);
            assertEquals(card[0], View.VISIBLE, view.getVisibility());
            assertEquals(card[0], card[1], view.modalView.titleView.getText().toString());
            assertEquals(card[0], card[2], view.modalView.buttonView.getText().toString());
        }
        // Only the last card's button is clicked, so the count of 1 shows that the button carries
        // the listener from the most recent call.
        view.modalView.buttonView.performClick();
        assertEquals(1, retries);

        // a removed listing: a tap anywhere on the card opens the search section
        view.showErrorType(8, "", null, true);
        // Type 8 with no listener makes the whole view start MainActivity when tapped. The
        // following type-2 card must drop that handler, so the next started activity is null.
        view.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        view.showErrorType(2, "", null, true);
        view.performClick();
        assertNull("a later card's overlay opens nothing", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverMessageAlwaysGetsACardOtherErrorsMayGoToASnackbar() {
        // Even with false, a type-5 error with a server message gets a card; its button is gone
        // because no listener was passed.
        view.showErrorType(5, "Your account is blocked", null, false);
        assertEquals(View.VISIBLE, view.modalView.getVisibility());
        assertEquals("Your account is blocked", view.modalView.messageView.getText().toString());
        assertEquals(View.GONE, view.modalView.buttonView.getVisibility());

        // Type 2 with an empty message and false goes to a snackbar instead, and the view itself
        // stays gone.
        view.showErrorType(2, "", v -> retries++, false);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(view.snackbar.isShownOrQueued());

        view.hide();
        // Idling the looper lets the snackbar's dismissal after hide() take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.snackbar.isShownOrQueued());
    }

    @Test
    public void spinnerWaitsSoQuickLoadsNeverShowIt() {
        // After 100 ms the spinner is still pending, and hide() cancels it, so the view stays gone
        // even 500 ms later. A fresh request idled for 250 ms shows the view and its progress
        // child, so the delay lies above 100 ms and at most 250 ms.
        view.showProgressDelayed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.hide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, view.getVisibility());

        view.showProgressDelayed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, view.progressView.getVisibility());
    }
}
