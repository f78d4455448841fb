package unnamed;

/**
 * Marks the object an SMS send is made for (GameScreen's login screen, SmsConfirmScreen); the
 * sender calls nothing on it.
 */
public interface Callback {
}
