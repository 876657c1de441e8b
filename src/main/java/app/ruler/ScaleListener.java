/*
 * Callback interface whose three methods each receive the scale's text.
 */
package app.ruler;

public interface ScaleListener {

    void onTextChanged(String text);

    void onTextSelected(String text);

    void onTextConfirmed(String text);
}
