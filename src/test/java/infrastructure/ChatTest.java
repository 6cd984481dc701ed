/*
 * JUnit tests drive the three roles in-process through ChatConsole.command and check the events
 * that each host raises, as captured by a Recorder. One server and both clients are built once for
 * the whole class and are shared, so a client's login state carries over from one test to the
 * next. Each test therefore sets the state it needs, for example by logging out first. The message
 * lists are cleared before every test, so an expected messages event contains only that test's
 * chat.
 */
package infrastructure;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EventObject;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {
	/**
	 * Records each event as a line, like ChatConsole prints it.
	 */
	static class Recorder implements UIListenerI {
		/**
		 * A blocking queue lets await wait up to five seconds for an event that has not yet
		 * arrived.
		 */
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public void UpdateLogin(EventObject event, boolean IsA, String uid) { events.add("login " + (IsA? "A " : "B ") + uid); }
		public void UpdateMiTM(EventObject event, byte[] buf) { events.add("mitm " + new String(buf, StandardCharsets.UTF_8)); }
		public void UpdateMessages(EventObject event, String[] mlist) { events.add("messages " + Arrays.toString(mlist)); }
		public void UpdateServerLog(EventObject event, String text) { events.add("log " + text); }

		/**
		 * Skips events until one equals the line; fails after five seconds.
		 */
		void await(String line) throws InterruptedException
		{
			String event;
			do {
				// Matching consumes every event before the match, so the next await only sees
				// events raised after it.
				event = events.poll(5, TimeUnit.SECONDS);
				assertNotNull("no event " + line, event);
			} while(!event.equals(line));
		}
	}

	static ChatClient a, b;
	static Recorder server = new Recorder(), recA = new Recorder(), recB = new Recorder();

	@BeforeClass
	public static void start()
	{
		new ChatServer().addListener(server);
		a = new ChatClientA();
		a.addListener(recA);
		b = new ChatClientB();
		b.addListener(recB);
	}

	@Before
	public void clearMessages()
	{
		// Without this, the list could hold earlier chat, and "messages [alice: hi all]" would not
		// match.
		a.messages.clear();
		b.messages.clear();
	}

	@Test
	public void passwordLoginAndLogout() throws Exception
	{
		ChatConsole.command(a, "login alice wrong");
		server.await("log A: LOGIN alice refused");
		ChatConsole.command(a, "login alice secret");
		// The server's event carries the password, while client A's event for the same login shows
		// only "LOGIN alice".
		server.await("mitm LOGIN alice secret");
		recA.await("mitm LOGIN alice");
		recA.await("login A alice");
		ChatConsole.command(a, "a message longer than the logout");
		ChatConsole.command(a, "logout");
		recA.await("login A null");
		server.await("log A: LOGOUT accepted");
	}

	@Test
	public void chatReachesLoggedInClientsOnly() throws Exception
	{
		ChatConsole.command(a, "login alice secret");
		// Logs B out first, so the "ghost" chat is refused whatever state an earlier test left B
		// in.
		ChatConsole.command(b, "logout");
		ChatConsole.command(b, "ghost");
		server.await("log B: CHAT refused");
		ChatConsole.command(b, "login bob hunter2");
		recB.await("login B bob");
		ChatConsole.command(a, "hi all");
		recA.await("messages [alice: hi all]");
		recB.await("messages [alice: hi all]");
		ChatConsole.command(a, "save");
		// Saving writes a file named after the uid, with one line per message, and the test
		// deletes it afterward.
		assertEquals(Arrays.asList("alice: hi all"), Files.readAllLines(Paths.get("alice.txt")));
		Files.delete(Paths.get("alice.txt"));
		ChatConsole.command(a, "logout");
		recA.await("login A null");
	}

	@Test
	public void certificateLoginForItsUidOnly() throws Exception
	{
		ChatConsole.command(b, "mode cert");
		ChatConsole.command(b, "cert certs/alice.crt");
		ChatConsole.command(b, "priv certs/alice.key");
		// Refused because the certificate and key loaded are alice's; with no password given, the
		// password sent is "".
		ChatConsole.command(b, "login bob");
		server.await("log B: LOGIN bob refused");
		ChatConsole.command(b, "login alice");
		recB.await("login B alice");
		// Switches back to password mode so that a later password login by B is not tried with the
		// certificate.
		ChatConsole.command(b, "mode pwd");
		ChatConsole.command(b, "logout");
		recB.await("login B null");
	}
}
