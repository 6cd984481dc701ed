package infrastructure;

import java.util.EventObject;

/**
 * The events that ChatHost raises for its UI.
 */
public interface UIListenerI {
	/**
	 * IsA tells client A from B; a null uid means logged out.
	 */
	void UpdateLogin(EventObject event, boolean IsA, String uid);
	void UpdateMiTM(EventObject event, byte[] buf);
	void UpdateMessages(EventObject event, String[] mlist);
	void UpdateServerLog(EventObject event, String text);
}
