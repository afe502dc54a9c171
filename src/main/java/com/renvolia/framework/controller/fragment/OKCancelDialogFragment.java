package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Two-button confirmation. dialogId is passed back so one listener can tell several dialogs apart.
 */
public class OKCancelDialogFragment extends DialogFragment {
	private int dialogId;
	private String title;
	private String message;
	private String ok;
	private String cancel;
	private int themeResourceId = -1;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface OKCancelDialogListener {
    	public void onOK(DialogFragment dialog, int dialogId);
        public void onCancel(DialogFragment dialog, int dialogId);
    }
    // Use this instance of the interface to deliver action events
    private OKCancelDialogListener listener;
	
	public OKCancelDialogFragment() {
        // Empty constructor required for DialogFragment
    }
	
	/**
	 * Must run before the dialog is created. ok and cancel are the button labels.
	 */
	public void init(final int dialogId, final String title, final String message, final String ok, final String cancel) {
		this.dialogId = dialogId;
		this.title = title;
		this.message = message;
		this.ok = ok;
		this.cancel = cancel;
	}
	
	public void init(final int dialogId, final String title, final String message, final String ok, final String cancel, final int themeResourceId) {
		this.dialogId = dialogId;
		this.title = title;
		this.message = message;
		this.ok = ok;
		this.cancel = cancel;
		this.themeResourceId = themeResourceId;
	}
	
	public void setListener(OKCancelDialogListener listener) {
        this.listener = listener;
	}
	
	 // Override the Fragment.onAttach() method to instantiate the OKCancelDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener passed to setListener wins. Otherwise the host activity must implement
        // OKCancelDialogListener, or attaching fails with ClassCastException.
        if (listener == null) {
	        // Verify that the activity implements the callback interface
	        try {
	            // Instantiate the OKCancelDialogListener so we can send events to the host
	            listener = (OKCancelDialogListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.toString()
	                    + " must implement OKCancelDialogFragment");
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
           
        builder.setTitle(this.title)
			.setMessage(this.message)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Send the positive button event back to the host activity
			        listener.onOK(OKCancelDialogFragment.this, dialogId);
			    }
			});
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Send the negative button event back to the host activity
		        listener.onCancel(OKCancelDialogFragment.this, dialogId);
            }
		});
        
        return builder.create();
    }
}
