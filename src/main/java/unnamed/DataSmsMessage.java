/*
 * Sends its byte body, empty as built here, as a data SMS on port 0 to the owner's current
 * address.
 */
package unnamed;

public final class DataSmsMessage implements Message2 {
	private SmsSender owner;
	private byte[] body;

	DataSmsMessage(SmsSender smsSender) {
		owner = smsSender;
		body = new byte[0];
	}

	@Override
	public void send() {
		owner.smsManager.sendDataMessage(owner.address, null, (short) 0, body,
				null, null);
	}
}
