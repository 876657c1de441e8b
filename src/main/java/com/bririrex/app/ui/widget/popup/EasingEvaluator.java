package com.bririrex.app.ui.widget.popup;

import android.animation.TypeEvaluator;

/**
 * Eases a float animation out with a small overshoot (back-out), so items slide in and settle.
 * The duration (ms) scales the overshoot: shorter is firmer.
 */
public class EasingEvaluator implements TypeEvaluator<Number> {
    private float duration = 300f;

    public void setDuration(float duration) {
        this.duration = duration;
    }

    @Override
    public Number evaluate(float fraction, Number start, Number end) {
        float s = 1.70158f * Math.min(1f, duration / 300f);
        float t = fraction - 1f;
        float eased = t * t * ((s + 1f) * t + s) + 1f;
        float a = start.floatValue();
        return a + (end.floatValue() - a) * eased;
    }
}
