package com.zendano.scanking.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zendano.scanking.R;

/**
 * The one loading dialog shown while a screen works (recognising, saving, loading); a screen
 * drops it with setInstance(null) when it leaves, so the next getInstance builds one for the
 * screen in front.
 */
public class LoadingDialog extends Dialog {

    /**
     * Keeps the Context of the screen that built it and outlives that screen until
     * setInstance(null).
     */
    private static LoadingDialog instance;

    private final TextView text;
    private final TextView note;

    private LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // Back cannot dismiss it, so the screen has to hide it itself.
        setCancelable(false);
        text = findViewById(R.id.text_loading);
        note = findViewById(R.id.loading_note);
    }

    /**
     * The context is used only on the first call. Later calls return the existing dialog, even
     * when called from another screen.
     */
    public static LoadingDialog getInstance(Context context) {
        if (instance == null) {
            instance = new LoadingDialog(context);
        }
        return instance;
    }

    public static void setInstance(LoadingDialog loadingDialog) {
        instance = loadingDialog;
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setNote(String note) {
        this.note.setText(note);
    }
}
