/*
 * Robolectric tests that show each dialog fragment on a resumed FragmentActivity, press its
 * buttons or move its seek bar, and check which listener callbacks fire. Each callback appends a
 * label to `heard`, so a test can check both which callbacks ran and their order. The `show` and
 * `click` helpers idle the main looper after acting, so fragment transactions and click handling
 * have run before any assertion.
 */
package com.renvolia.framework.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.renvolia.framework.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

    private FragmentActivity activity;
    /**
     * Holds callback labels in firing order; JUnit builds a new test instance per test, so the
     * list starts empty in each one.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its support fragment
        // manager can commit the dialog transaction.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private AlertDialog show(DialogFragment fragment) {
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        // show() only schedules the fragment transaction; idling the looper runs it, so the dialog
        // has been created before it is read back.
        ShadowLooper.idleMainLooper();
        // The cast holds only for fragments that build an android.app.AlertDialog; any other
        // dialog type makes this throw ClassCastException.
        return (AlertDialog) fragment.getDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted, such as the dismissal and the listener call,
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void messageDialogButtonsReachItsListener() {
        MessageDialogFragment.MessageDialogListener listener = new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                heard.add("positive");
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                heard.add("negative");
            }
        };
        MessageDialogFragment message = new MessageDialogFragment();
        message.init("Title", "Message", true);
        message.setListener(listener);
        AlertDialog dialog = show(message);
        // With no setButtonText call, the positive button shows the R.string.ok_text resource.
        assertEquals(activity.getString(R.string.ok_text), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        MessageDialogFragment second = new MessageDialogFragment();
        // A null title is accepted; the dialog is still built and shown.
        second.init(null, "Again", true);
        second.setButtonText("Yes", "No");
        second.setListener(listener);
        dialog = show(second);
        // setButtonText replaces both labels, so the negative button now reads "No" instead of its
        // default text.
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        // Two dialogs produce exactly two entries in click order, so each press reached one
        // callback once.
        assertEquals(List.of("positive", "negative"), heard);
    }

    @Test
    public void exitDialogExitAndMinimiseReachTheirHandlers() {
        ExitDialogFragment.ExitDialogListener listener = new ExitDialogFragment.ExitDialogListener() {
            @Override
            public void onExit() {
                heard.add("exit");
            }

            @Override
            public void onMinimise() {
                heard.add("minimise");
            }
        };
        // Each press uses a fresh fragment because clicking dismisses the dialog. Three buttons
        // yield only two entries, exit then minimise, so one of the three buttons reaches neither
        // handler.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            ExitDialogFragment exit = new ExitDialogFragment();
            exit.setListener(listener);
            click(show(exit), button);
        }
        assertEquals(List.of("exit", "minimise"), heard);
    }

    @Test
    public void volumeSeekBarSetsTheMusicStreamVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is fixed at 3 before the dialog opens, so the seek bar's starting position
        // can be checked against a known value.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        VolumeDialogFragment volume = new VolumeDialogFragment();
        // The listener is set through the field directly, which this same-package test can reach.
        volume.mListener = new VolumeDialogFragment.VolumeDialogListener() {
            @Override
            public void onVolumeChange(DialogFragment dialog, int newVolumeLevel) {
                heard.add("volume " + newVolumeLevel);
            }
        };
        AlertDialog dialog = show(volume);
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.skVolume);
        // The seek bar's range matches the music stream's maximum, so each step of progress is one
        // volume step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        assertEquals(3, seekBar.getProgress());
        // opening the dialog changed nothing
        assertEquals(List.of(), heard);

        // A DPAD_RIGHT key press moves the bar by its key increment. The new level is read back
        // below rather than assumed, and it only has to differ from 3.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int level = seekBar.getProgress();
        assertNotEquals(3, level);
        // The new level reaches AudioManager and the listener with the same value. The single
        // entry shows that one key press fires exactly one change.
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(List.of("volume " + level), heard);
    }
}
