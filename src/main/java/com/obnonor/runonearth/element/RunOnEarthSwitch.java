/*
 * A two-button horizontal toggle where the left button means false and the right button means
 * true. The constructor reads text size, labels and the initial selection from XML attributes,
 * then paints the buttons to match. Clicking a button calls setOption, which repaints the buttons
 * and notifies the listener only when the value actually changes.
 */
package com.obnonor.runonearth.element;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pafers.runonearth3.R;

public class RunOnEarthSwitch extends LinearLayout {
    private Button leftButton, rightButton;
    private boolean option = false;
    private RunOnEarthSwitchListener listener;

    public RunOnEarthSwitch(final Context context, AttributeSet attrs){
        super(context, attrs);
        setOrientation(HORIZONTAL);

        leftButton = new Button(context);
        // Zero width with weight 1 makes the two buttons share the width equally.
        leftButton.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setOption(false);
            }
        });
        addView(leftButton);

        rightButton = new Button(context);
        rightButton.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setOption(true);
            }
        });
        addView(rightButton);

        // Attributes are resolved through the theme; recycle in finally releases the array even if
        // reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RunOnEarthSwitch, 0, 0);
        try {
            float textSize = a.getDimension(R.styleable.RunOnEarthSwitch_textSize, 0);
            String leftText = a.getString(R.styleable.RunOnEarthSwitch_leftText);
            String rightText = a.getString(R.styleable.RunOnEarthSwitch_rightText);
            int selected = a.getInteger(R.styleable.RunOnEarthSwitch_selected, 0);
            // A textSize of 0 (attribute absent) keeps the buttons' default text size. The size is
            // read in pixels, and set as pixels.
            if (textSize > 0) {
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            leftButton.setText(leftText);
            rightButton.setText(rightText);
            // The listener is still null here, so the initial selection never fires a callback.
            setOption(selected != 0);
        } finally {
            a.recycle();
        }

        // This is required so the initial backgrounds match option, since setOption changes
        // nothing when the attribute leaves it false, with the left button on.
        updateButtons();
    }

    /**
     * The selected side gets its "on" drawable with white text, and the other side gets "off" with
     * black text.
     */
    private void updateButtons() {
        if (option) {
            leftButton.setBackgroundResource(R.drawable.dashboard_profile_left_off);
            leftButton.setTextColor(Color.BLACK);
            rightButton.setBackgroundResource(R.drawable.dashboard_profile_right_on);
            rightButton.setTextColor(Color.WHITE);
        } else {
            leftButton.setBackgroundResource(R.drawable.dashboard_profile_left_on);
            leftButton.setTextColor(Color.WHITE);
            rightButton.setBackgroundResource(R.drawable.dashboard_profile_right_off);
            rightButton.setTextColor(Color.BLACK);
        }
    }

    public void setOnSwitchSetListener(RunOnEarthSwitchListener l) {
        listener = l;
    }

    public void setOption(boolean o) {
        // Setting the current value again, for example clicking the already selected button,
        // neither repaints nor notifies.
        if (option != o) {
            option = o;
            updateButtons();

            if (listener != null)
                listener.onOptionChanged(this, option);
        }
    }
}
