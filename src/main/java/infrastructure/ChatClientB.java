/*
 * Creates client B, then binds its socket and starts listening.
 */
package infrastructure;

public class ChatClientB extends ChatClient{
	protected ChatClientB() {
		super(false);
		startComm();
	}
}
