/*
 * Builds the confirmation text from the application's sleep-timer fields at the moment the dialog
 * is created, so those fields need to be set before it is shown.
 */
package com.renvolia.docsonone.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;

import com.renvolia.docsonone.DocsOnOneMainApplication;
import com.renvolia.docsonone.R;

/**
 * Confirms the sleep timer just set; SleepTimerActivity dismisses it.
 */
public class SleepTimerNotificationDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final DocsOnOneMainApplication app = DocsOnOneMainApplication.getInstance();
		// End-of-episode mode wins over the countdown; otherwise #TIME# becomes the total that was
		// set, not what remains, e.g. 1800 seconds gives "30:00".
		final String message = app.sleepOnDocEnd ? getString(R.string.sleep_timer_doc_end_message)
				: getString(R.string.sleep_timer_message).replace("#TIME#", DateUtils.formatElapsedTime(app.sleepTimerSecondsTotal));
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.sleep_timer_title).setMessage(message).create();
	}
}
