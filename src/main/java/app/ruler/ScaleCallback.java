package app.ruler;

/** Told how far the ruler's scale has moved from its centre. */
public interface ScaleCallback {
    void onOffsetChanged(int offset);
}
