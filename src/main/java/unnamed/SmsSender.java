/*
 * Holds the default SmsManager and a destination address. It builds text messages (type 1) or data
 * messages (type 2) bound to itself, returns null for any other type, and sends a message by
 * calling its send.
 */
package unnamed;

import android.telephony.SmsManager;

public final class SmsSender implements SmsSink {
	SmsManager smsManager;
	String address;

	public SmsSender(String dest) {
		smsManager = SmsManager.getDefault();
		address = dest;
	}

	public Message2 createMessage(int msgType) {
		Message2 result = null;
		switch (msgType) {
		case 1:
			result = new TextSmsMessage(this);
			break;
		case 2:
			result = new DataSmsMessage(this);
			break;
		}
		return result;
	}

	@Override
	public void close() {
	}

	public void send(Message2 msg) {
		msg.send();
	}
}
