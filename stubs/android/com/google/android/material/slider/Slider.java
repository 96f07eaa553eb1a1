// Stand-in for the Material Components library class com.google.android.material.slider.Slider.
package com.google.android.material.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/** A SeekBar whose steps stand for the values valueFrom, valueFrom + stepSize, ... valueTo. */
public class Slider extends SeekBar {
    public interface OnChangeListener {
        void onValueChange(Slider slider, float value, boolean fromUser);
    }

    private final List<OnChangeListener> listeners = new ArrayList<>();
    private float valueFrom = 0f;
    private float valueTo = 1f;
    private float stepSize = 0.1f;
    private float value = 0f;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    value = valueFrom + progress * stepSize;
                }
                for (OnChangeListener l : listeners) {
                    l.onValueChange(Slider.this, value, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        // No range check here, unlike the library, which rejects values outside
        // valueFrom..valueTo.
        setProgress(Math.round((value - valueFrom) / stepSize));
    }

    public void setValueFrom(float valueFrom) {
        this.valueFrom = valueFrom;
        updateSteps();
    }

    public void setValueTo(float valueTo) {
        this.valueTo = valueTo;
        updateSteps();
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
        updateSteps();
    }

    /** One SeekBar step per value step; an arrow key moves one step, as on the library's slider. */
    private void updateSteps() {
        // A step size of 0, continuous in the library, gives Integer.MAX_VALUE steps here.
        setMax(Math.round((valueTo - valueFrom) / stepSize));
        setKeyProgressIncrement(1);
    }

    public void addOnChangeListener(OnChangeListener listener) {
        listeners.add(listener);
    }
}
