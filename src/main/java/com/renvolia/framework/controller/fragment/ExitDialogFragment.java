/*
 * Shows a three-button dialog offering to exit, minimise or cancel. The listener comes from
 * setListener or, failing that, from the host activity in onAttach. init may pick a theme, and the
 * default -1 uses the builder's default theme. Exit and minimise are forwarded to the listener,
 * and cancel only dismisses the dialog.
 */
package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvolia.framework.R;

public class ExitDialogFragment extends DialogFragment {
	/**
	 * -1 means no theme was chosen; onCreateDialog then uses the single-argument builder.
	 */
	private int themeResourceId = -1;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface ExitDialogListener {
        public void onExit();
        public void onMinimise();
    }
    // Use this instance of the interface to deliver action events
    private ExitDialogListener listener;
	 
	public ExitDialogFragment() {
        // Empty constructor required for DialogFragment
    }
	
	public void setListener(ExitDialogListener listener) {
        this.listener = listener;
	}
	
	public void init(final int themeResourceId) {
        this.themeResourceId = themeResourceId;
    }
	
	 // Override the Fragment.onAttach() method to instantiate the ExitDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is used only when no listener was set, so a listener set before the dialog
        // is shown takes precedence.
        if (listener == null) {
	        try {
	            listener = (ExitDialogListener) activity;
	        } catch (ClassCastException e) {
	            // The host activity must implement ExitDialogListener when no listener was set;
	            // otherwise attaching fails with a message naming the activity.
	            throw new ClassCastException(activity.toString()
	                    + " must implement ExitDialogListener");
	        }
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        if (themeResourceId == -1) {
	        builder = new AlertDialog.Builder(getActivity());
        }
        else {
        	builder = new AlertDialog.Builder(getActivity(), themeResourceId);
        }
        builder.setTitle(R.string.exit_title_text)
			.setMessage(R.string.exit_message_text)
			.setPositiveButton(R.string.exit_exit_button_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					listener.onExit();
			    }
			})
			.setNeutralButton(R.string.exit_minimise_button_text, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	listener.onMinimise();
	            }
			})
			.setNegativeButton(R.string.exit_cancel_button_text, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// Cancel calls no listener method; it only closes the dialog.
	            	dialog.dismiss();
	            }
		});
        
        return builder.create();
    }
}
