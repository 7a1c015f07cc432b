/*
 * Checks the screen that asks whether a headset is used, by tapping its buttons and then running
 * the player it starts, so both activities are covered through one intent. The hmd flag lives in
 * the shared AppState singleton, which these tests read and set directly.
 */
package com.garrabex.globalgoggles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class CarboardQuestionActivityTest {

    private static final String URL = "file:///storage/Download/1.mp4";

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh question screen,
     * already created and resumed, whose intent carries URL.
     */
    private final CarboardQuestionActivity question = Robolectric
            .buildActivity(CarboardQuestionActivity.class, new Intent().putExtra("url", URL)).setup().get();

    // Taps the button and starts the player that it asks for.
    private PlayerActivity choose(int button) {
        question.findViewById(button).performClick();
        Intent player = shadowOf(question).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(URL, player.getStringExtra("url"));
        // The player is built from the very intent the question sent, so its onCreate reads the
        // forwarded url extra and the hmd flag the tap just set.
        return Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
    }

    private static boolean plays(PlayerActivity player, int id) {
        VideoView view = (VideoView) player.findViewById(id);
        // A view counts as playing only if it is visible, holds exactly URL, and its shadow
        // reports the START state.
        return view.getVisibility() == View.VISIBLE && URL.equals(shadowOf(view).getVideoURIString())
                && shadowOf(view).getCurrentVideoState() == ShadowVideoView.START;
    }

    @Test
    public void hmdPlaysTheVideoOnceForEachLens() {
        PlayerActivity player = choose(R.id.hmd);
        assertTrue(AppState.instance().hmd);
        assertTrue(plays(player, R.id.left));
        assertTrue(plays(player, R.id.right));
    }

    @Test
    public void nohmdPlaysTheVideoInOneView() {
        // Set to true first so that the assertFalse below proves the tap cleared the flag,
        // whatever an earlier test left in the singleton.
        AppState.instance().hmd = true;
        PlayerActivity player = choose(R.id.nohmd);
        assertFalse(AppState.instance().hmd);
        assertTrue(plays(player, R.id.left));
        assertEquals(View.GONE, player.findViewById(R.id.right).getVisibility());
    }

    @Test
    public void backClosesTheQuestion() {
        // The back button is expected to finish the question screen itself, without starting
        // another activity.
        question.findViewById(R.id.back).performClick();
        assertTrue(question.isFinishing());
    }
}
