package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.renvolia.framework.R;

/**
 * Message dialog with an OK button and an optional cancel button. Settings live in fields, not
 * arguments, so a dialog recreated by the system falls back to the defaults.
 */
public class MessageDialogFragment extends DialogFragment {
	private String title = null;
	private String message = null;
	private boolean cancel = false;
	private String okText = null;
	private String cancelText = null;
	private boolean cancelable = true;
	/**
	 * -1 means no theme.
	 */
	private int themeResourceId = -1;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface MessageDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    // Use this instance of the interface to deliver action events
    public MessageDialogListener mListener;
	
    public MessageDialogFragment() {
        // Empty constructor required for DialogFragment
    }
    
	public void init(final String title, final String msg, final boolean cancel) {
		this.title = title;
		this.message = msg;
		// When cancel is true a negative button is added.
		this.cancel = cancel;
	}
	
	public void init(final String title, final String msg, final boolean cancel, final int themeResourceId) {
		this.title = title;
		this.message = msg;
		this.cancel = cancel;
		this.themeResourceId = themeResourceId;
	}

	public void setListener(MessageDialogListener listener) {
        this.mListener = listener;
	}
	
	/**
	 * A null value keeps the default R.string text for that button.
	 */
	public void setButtonText(final String okText, final String cancelText) {
		this.okText = okText;
		this.cancelText = cancelText;
	}
	
	/**
	 * Only stored here and applied in onCreateDialog, so calls made after the dialog is created
	 * have no effect.
	 */
	@Override
	public void setCancelable(final boolean cancelable) {
		this.cancelable = cancelable;
	}
	
	 // Override the Fragment.onAttach() method to instantiate the MessageDialogListener
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A listener passed to setListener wins. Otherwise the host activity must implement
        // MessageDialogListener, or attaching fails.
        if (mListener == null) {
	        // Verify that the activity implements the callback interface
	        try {
	            // Instantiate the MessageDialogListener so we can send events to the host
	            mListener = (MessageDialogListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.toString()
	                    + " must implement MessageDialogListener");
	        }
        }
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        if (themeResourceId == -1) {
	        builder = new AlertDialog.Builder(getActivity());
        }
        else {
        	builder = new AlertDialog.Builder(getActivity(), themeResourceId);
        }
        
        if (this.title != null) {
        	builder.setTitle(this.title);
        }
           
        	
	    builder.setMessage(this.message)
			.setPositiveButton((this.okText == null ? getString(R.string.ok_text) : this.okText), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Send the positive button event back to the host activity
			        mListener.onDialogPositiveClick(MessageDialogFragment.this);
			    }
			});
	    if (this.cancel) {
	    	builder
				.setNegativeButton((this.cancelText == null ? getString(R.string.cancel_text) : this.cancelText), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// Send the negative button event back to the host activity
				        mListener.onDialogNegativeClick(MessageDialogFragment.this);
		            }
			});
	    }
        
        final Dialog dialog = builder.create();
        // Consuming every key blocks the back key as well, so the dialog can only close through
        // its buttons or by code.
        if (!cancelable) {
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);
	        // disable the back key when dialog is shown
	        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
	                return true;
	            }
	        });
        }
        
        return dialog;
    }
}
