package unnamed;

/**
 * Connection to an "sms:" address, as AnimatedSprite.createStream opens it: it makes messages of
 * type 1 (text) or 2 (data) and sends them.
 */
public interface SmsSink extends ConnectionHandle
{
	Message2 createMessage(int type);

	void send(Message2 message);
}
