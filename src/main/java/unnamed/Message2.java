package unnamed;

/**
 * One message made by an SmsSink; send() hands it to the phone's SMS service.
 */
public interface Message2
{
	void send();
}
