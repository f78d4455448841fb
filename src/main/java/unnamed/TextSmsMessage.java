/*
 * Sends its text, empty until setText, as one SMS to the owner's address. setAddress changes that
 * shared address for every later message sent through the same owner.
 */
package unnamed;

public final class TextSmsMessage implements Message2 {
	private SmsSender owner;
	private String text;

	TextSmsMessage(SmsSender smsSender) {
		text = "";
		owner = smsSender;
	}

	@Override
	public void send() {
		owner.smsManager.sendTextMessage(owner.address, null, text, null, null);
	}

	public void setText(String str) {
		text = str;
	}

	public void setAddress(String dest) {
		owner.address = dest;
	}
}
