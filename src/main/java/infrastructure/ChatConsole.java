/*
 * Builds the server or client A or B from the single command-line argument, registers a
 * ChatConsole as its listener so that every event is printed as one line, and for a client role
 * turns each line typed on standard input into one client call. Lines are split on whitespace: a
 * known first word with its argument maps to a client method, and any other line is sent whole as
 * chat bytes. The server role only prints events, and main returns without reading input.
 */
package infrastructure;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Scanner;

/**
 * Console UI: starts the server, client A or client B, prints its events one a line, and hands a
 * client the commands typed on standard input.
 */
public class ChatConsole implements UIListenerI {
	static final String USAGE = "Commands: login <uid> [<password>] | logout | mode pwd|cert | cert <file> | priv <file> | save | <message>";

	public void UpdateLogin(EventObject event, boolean IsA, String uid)
	{
		System.out.println((IsA? "A" : "B") + (uid == null? " logged out" : " logged in as " + uid));
	}

	public void UpdateMiTM(EventObject event, byte[] buf)
	{
		System.out.println("MiTM: " + new String(buf, StandardCharsets.UTF_8));
	}

	public void UpdateMessages(EventObject event, String[] mlist)
	{
		// Prints only the last element of the list, so each update shows one line.
		System.out.println(mlist[mlist.length - 1]);
	}

	public void UpdateServerLog(EventObject event, String text)
	{
		System.out.println("Log: " + text);
	}

	static void command(ChatClient client, String line)
	{
		String[] word = line.trim().split("\\s+");
		// Also serves as a validity flag: a keyword missing its argument leaves it false, and the
		// usage text is printed after the switch.
		boolean hasWord = word.length > 1;
		switch(word[0])
		{
		case "login":
			// A missing password becomes the empty string, so "login bob" sends uid "bob" and
			// password "".
			if(hasWord) client.LoginRequestReceived(word[1], word.length > 2? word[2] : "");
			break;
		case "logout":
			client.LogoutRequestReceived();
			// Returns rather than breaking, because logout takes no argument and must not print
			// the usage text.
			return;
		case "mode":
			// Any word other than pwd or cert clears the flag, so "mode x" prints the usage text.
			hasWord = hasWord && (word[1].equals("pwd") || word[1].equals("cert"));
			if(hasWord) client.ReceivedMode(word[1].equals("pwd"));
			break;
		case "cert":
			if(hasWord) client.FileLocationReceivedCert(new File(word[1]));
			break;
		case "priv":
			if(hasWord) client.FileLocationReceivedPriv(new File(word[1]));
			break;
		case "save":
			client.SaveChatHistory();
			return;
		default:
			// Sends the original line untrimmed; an empty input line splits to a single "" word
			// and is sent as empty chat.
			client.ChatRequestReceived(line.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if(!hasWord)
		{
			System.out.println(USAGE);
		}
	}

	public static void main(String[] args)
	{
		String role = args.length == 1? args[0] : "";
		ChatHost host = role.equals("server")? new ChatServer() : role.equals("A")? new ChatClientA() : role.equals("B")? new ChatClientB() : null;
		if(host == null)
		{
			System.err.println("Usage: server | A | B");
			return;
		}
		host.addListener(new ChatConsole());
		if(host instanceof ChatClient)
		{
			System.out.println(USAGE);
			Scanner in = new Scanner(System.in);
			while(in.hasNextLine())
			{
				command((ChatClient) host, in.nextLine());
			}
			// Exits once standard input closes.
			System.exit(0);
		}
	}
}
