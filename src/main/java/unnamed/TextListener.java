package unnamed;

/**
 * The system text-input dialog as the widgets see it (InputDialog).
 */
public interface TextListener {
    /** Shows text on the info line. */
    void onMessage(String text);

    /**
     * Opens the dialog with a title and initial text; the entered text, at most maxLength
     * characters, goes back to the listener with callbackId.
     */
    void onRecord(String title, String initialText, int maxLength, int callbackId);

    /** Shows text on the hint line. */
    void onError(String text);
}
