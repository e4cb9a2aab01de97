/*
 * Shows a dialog with three choices for a saved ringtone and forwards the chosen one to the host
 * activity. newInstance stores the URI as a string argument, onCreate parses it back, onAttach
 * casts the host to SaveOptionListener, and each button calls one listener method before
 * dismissing.
 */
package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.dravilix.calltalk.R;

public class RingtoneSaveDialog extends DialogFragment {

    private Uri uri = null;

    /**
     * Storing the URI in the arguments lets it survive the fragment being recreated; uri must not
     * be null because of toString().
     */
    public static RingtoneSaveDialog newInstance(Uri uri) {
        RingtoneSaveDialog dialog = new RingtoneSaveDialog();
        Bundle args = new Bundle();
        args.putString("uri", uri.toString());
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Implemented by the host activity; each method receives the URI passed to newInstance.
     */
    public interface SaveOptionListener {
        void onMakeDefault(Uri uri);
        void onChooseContact(Uri uri);
        void onDoNothing();
    }

    /**
     * Set in onAttach; the host must implement the interface or attaching throws.
     */
    SaveOptionListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface.
        try {
            listener = (SaveOptionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SaveOptionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is filled only when the fragment was built through newInstance.
        uri = Uri.parse(getArguments().getString("uri"));
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_save_dialog, container, false);

        Button makeDefault = view.findViewById(R.id.button_make_default);
        makeDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so the host acts while the dialog is still
                // attached.
                listener.onMakeDefault(uri);
                dismiss();
            }
        });

        Button chooseContact = view.findViewById(R.id.button_choose_contact);
        chooseContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onChooseContact(uri);
                dismiss();
            }
        });

        Button doNothing = view.findViewById(R.id.button_do_nothing);
        doNothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDoNothing();
                dismiss();
            }
        });

        return view;
    }


}
