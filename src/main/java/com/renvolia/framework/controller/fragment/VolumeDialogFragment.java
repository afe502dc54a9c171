/*
 * Shows a cancellable dialog with a seek bar that reads and sets the music stream volume through
 * the system audio service. onAttach resolves the listener. onCreateDialog builds the view,
 * fetches the audio manager and sizes the bar to the stream's range. The bar's callback then
 * writes each change the user makes to the stream and reports it to the listener. An optional
 * theme must be supplied through init before the dialog is created.
 */
package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.renvolia.framework.R;

public class VolumeDialogFragment extends DialogFragment {

    private AudioManager audioManager;

    /**
     * -1 means no theme was supplied, so the builder falls back to the activity's default dialog
     * theme.
     */
    private int themeResourceId = -1;

    /* Listener that calling activity should implement */
    public interface VolumeDialogListener {
        public void onVolumeChange(DialogFragment dialog, int newVolumeLevel);
    }

    /**
     * Can be assigned before the fragment is attached; onAttach only casts the host activity when
     * this is still null.
     */
    public VolumeDialogListener mListener;

    private SeekBar.OnSeekBarChangeListener seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress in onCreateDialog also fires this callback, but with fromUser false, so
            // the initial sync neither writes the volume nor notifies the listener.
            if (fromUser) {
                // Progress is used as the raw volume index because the bar's maximum equals the
                // stream's maximum; flag 0 changes the volume without showing the system volume
                // panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                mListener.onVolumeChange(VolumeDialogFragment.this, progress);
            }
        }
    };

    // Supply theme resource id through init method
    public void init(int themeResourceId) {
        this.themeResourceId = themeResourceId;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        if (mListener == null) {
            try {
                // A host activity that does not implement the interface fails here, at attach
                // time, rather than later when the user moves the bar.
                mListener = (VolumeDialogListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement VolumeDialogListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Use theme specified in init if any
        AlertDialog.Builder builder;
        if (themeResourceId == -1)
            builder = new AlertDialog.Builder(getActivity());
        else
            builder = new AlertDialog.Builder(getActivity(), themeResourceId);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_volume, null);
        builder.setView(view);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();

        // Set dialog attributes
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Set volume control stream to music
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get audio manager
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The activity's volume keys are bound to the same music stream, and the audio manager is
        // fetched before the bar gets its listener, so the callback always has a manager to use.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        SeekBar seekbar = (SeekBar) view.findViewById(R.id.skVolume);

        // If the layout lacks the seek bar the dialog still opens, just without a control.
        if (seekbar != null) {
            seekbar.setOnSeekBarChangeListener(seekBarOnChangeListener);
            // Example: a stream maximum of 15 with a current level of 7 gives a bar of 0 to 15
            // resting at 7.
            seekbar.setMax(maxVolume);
            seekbar.setProgress(currentVolume);
        }

        // Return the dialog
        return dialog;
    }
}
