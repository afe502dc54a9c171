/*
 * Shows a progress dialog that cannot be cancelled: a spinner when indeterminate, or else a
 * horizontal bar whose maximum is noOfItems. The init methods and setters only store fields, and
 * onCreateDialog reads them once when it builds the dialog, so they must be called before the
 * dialog is created. incrementProgress then moves the bar forward one step at a time on the UI
 * thread.
 */
package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class ProgressDialogFragment extends DialogFragment {
	private String title = null;
	private String message = null;
	/**
	 * Maximum of the horizontal bar; it has no effect in indeterminate mode.
	 */
	private int noOfItems = 0;
	private boolean indeterminate = false;
	private int themeResourceId = -1;
	/**
	 * Null until onCreateDialog runs, and incrementProgress uses it without a check.
	 */
	private ProgressDialog progressDialog;
	
	public ProgressDialogFragment() {
        // Empty constructor required for DialogFragment
    }
	
	public void init(final String title, final String msg, final int noOfItems) {
		this.title = title;
		this.message = msg;
		this.noOfItems = noOfItems;
	}
	
	public void init(final String title, final String msg, final int noOfItems, final int themeResourceId) {
		this.title = title;
		this.message = msg;
		this.noOfItems = noOfItems;
		this.themeResourceId = themeResourceId;
	}
	
	public void setTitle(final String title) {
		this.title = title;
	}
	
	public void setMessage(final String message) {
		this.message = message;
	}
	
	public void setNoOfItems(final int noOfItems) {
		this.noOfItems = noOfItems;
	}
	
	public void setIndeterminate(final boolean indeterminate) {
		this.indeterminate = indeterminate;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 means no theme, so the single-argument constructor is used.
        if (themeResourceId != -1) {
	        progressDialog = new ProgressDialog(getActivity(), themeResourceId);
        }
        else {
        	progressDialog = new ProgressDialog(getActivity());
        }
        if (indeterminate) {
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
        }   
        else {
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.incrementProgressBy(0);
            // With noOfItems 5, five calls to incrementProgress take the bar from 0 to full.
            progressDialog.setMax(noOfItems);
            progressDialog.setIndeterminate(false);
        }
        if (this.title != null) {
	        progressDialog.setTitle(this.title);
        }   
        if (this.message != null) {
        	progressDialog.setMessage(this.message);
        }
        progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// disable the back key when dialog is shown
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returning true consumes every key, including back, which together with the two
                // calls above keeps the dialog open until code dismisses it.
                return true;
            }
        });
        return progressDialog;
    }
    
    public void incrementProgress() {
    	// Does nothing once the fragment is detached from its activity.
    	if (getActivity() == null) {
    		return;
    	}
    	
		getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The read and the write both run inside the same Runnable on the UI thread, so
                // each call adds exactly one to the value current at that moment.
                int progress = progressDialog.getProgress();
        		progressDialog.setProgress(progress + 1);
            }
        });
	}
}
