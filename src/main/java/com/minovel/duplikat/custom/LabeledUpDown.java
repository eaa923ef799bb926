/*
 * Compound widget that inflates a label and two image buttons into itself. Each constructor calls
 * init, so the getters and setText work right after construction; callers attach their own click
 * handlers to the returned buttons.
 */
package com.minovel.duplikat.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minovel.duplikat.R;

public class LabeledUpDown extends RelativeLayout {

    private TextView mLabel;
    private ImageButton mDown;
    private ImageButton mUp;

    public LabeledUpDown(Context context) {
        super(context);
        init();
    }

    public LabeledUpDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LabeledUpDown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // the inflated layout is attached to this view
        inflate(getContext(), R.layout.tuning_updown, this);

        mLabel = findViewById(R.id.updown_tuning);
        mDown  = findViewById(R.id.updowm_down);
        mUp    = findViewById(R.id.updowm_up);
    }

    public ImageButton getDownButton() {
        return mDown;
    }

    public ImageButton getUpButton() {
        return mUp;
    }

    public void setText(String note) {
        mLabel.setText(note);
    }


}
