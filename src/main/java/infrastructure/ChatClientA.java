/*
 * Creates client A, then binds its socket and starts listening.
 */
package infrastructure;

public class ChatClientA extends ChatClient{
	protected ChatClientA() {
		super(true);
		startComm();
	}
}
