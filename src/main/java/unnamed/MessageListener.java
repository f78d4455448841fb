/*
 * Declares two callbacks: one carrying an integer type and text, one signalling completion.
 */
package unnamed;

public interface MessageListener {
    void onMessage(int type, String msg);

    void onDone();
}
