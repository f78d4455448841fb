package unnamed;

/**
 * Sends one SMS through SmsSender. An instance (OrderPage.sender) sends on its own thread and
 * reports through status how it went.
 */
public final class Messenger implements Runnable {
    /**
     * 0 idle, 1 sending, 2 handed to the phone's SMS service, 3 failed, 4 not allowed (the phone
     * refused with a SecurityException). The order pages poll it and set it back to 0 to retry.
     */
    public volatile int status;
    private String number;
    private String text;
    private int type;
    private Callback listener;

    Messenger() {
    }

    /**
     * Starts sending text to number on a new thread; status is 1 until it ends.
     */
    public void sendSms(String number, String text, int type, Callback listener) {
        this.number = number;
        this.text = text;
        this.type = type;
        this.listener = listener;
        this.status = 1;
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            send(this.number, this.text, this.type, this.listener);
            this.status = 2;
        } catch (SecurityException e) {
            this.status = 4;
        } catch (Exception e) {
            this.status = 3;
        }
    }

    /**
     * Sends text to number; type is the SmsSender message type (1 text, 2 data). Nothing is
     * reported back to listener.
     */
    public static void send(String number, String text, int type, Callback listener) {
        final SmsSender sender = new SmsSender(number);
        final Message2 message = sender.createMessage(type);
        if (message instanceof TextSmsMessage) {
            ((TextSmsMessage) message).setText(text);
        }
        try {
            sender.send(message);
        } finally {
            sender.close();
        }
    }
}
