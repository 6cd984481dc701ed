/*
 * Client side of a two-client UDP chat: it reads ports from config.yml, turns UI requests to log
 * in, log out and chat into text packets for the server, and turns the server's replies into
 * listener updates. Login is by password or by certificate plus signature. ReceivedMode and the
 * two file setters choose which, and must be called before a certificate login. Received CHAT
 * lines pile up in messages, which is passed whole to the UI and can be saved under the logged-in
 * uid. Only datagrams from the server port are handled, and client A also reports them to the MiTM
 * view.
 */
package infrastructure;

import com.esotericsoftware.yamlbeans.YamlException;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class ChatClient extends ChatHost{
	/**
	 * True for client A; the constructor overwrites it, and it selects MiTM reporting and the side
	 * passed to UpdateLogin.
	 */
	protected boolean AorB = true;
	
	InetSocketAddress peerPort;
	InetSocketAddress serverPort;
	
	String uid;
	/**
	 * True means password login; false means certificate login.
	 */
	boolean IsPWD = true;
	File certFile, privFile;
	/**
	 * Every CHAT line received since start, in arrival order; logging out does not clear it.
	 */
	List<String> messages = new ArrayList<String>();
	
	public void SendtoServer(byte[] buf)
	{
		send(buf, serverPort);
	}
	
	static int getConfig(String key)
	{
		// Stays -1 when config.yml is missing, unreadable or malformed.
		int ret = -1;
    	try (final YamlReader reader = new YamlReader(new FileReader("config.yml")))
        {
            final Object object = reader.read();  //use a map to read the file.
            @SuppressWarnings("unchecked")
			final Map<String, String> map = (Map<String, String>) object;
            // A key absent from the file makes map.get return null, and parseInt then throws
            // NumberFormatException, which none of these handlers catch.
            ret = Integer.parseInt(map.get(key)); 
        } 
        catch (final FileNotFoundException fileNotFound) 
        {
            System.err.println("Configuration file: not found!");
        } catch (YamlException e) {
        	System.err.println("Configuration file: invalid format!");
        } catch (IOException e) {
        	System.err.println("Configuration file: " + e.getMessage());
        } 
    	return ret;
	}
	
	//Protocol interface that should be implemented at the very least
	/**
	 * In certificate mode the password is ignored: the packet holds the uid, the certificate file
	 * and a SHA256withECDSA signature over the uid made with the PKCS#8 PEM private key, both Base64.
	 */
	public void LoginRequestReceived(String uid, String pwd)
	{
		if(IsPWD)
		{
			// For example "LOGIN alice secret"; the server treats a two-word body as a password
			// login.
			SendtoServer(("LOGIN " + uid + " " + pwd).getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			// Removes the PEM header and footer lines and all whitespace, leaving only the Base64
			// body of the PKCS#8 key.
			String key = Files.readString(privFile.toPath()).replaceAll("-----[^-]*-----|\\s", "");
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
			signature.update(uid.getBytes(StandardCharsets.UTF_8));
			Base64.Encoder base64 = Base64.getEncoder();
			// Three words after LOGIN (uid, certificate, signature) tell the server this is a
			// certificate login.
			SendtoServer(("LOGIN " + uid + " " + base64.encodeToString(Files.readAllBytes(certFile.toPath())) + " " + base64.encodeToString(signature.sign())).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Nothing is sent when the files are unset or unreadable or the key is invalid.
			System.err.println("Cannot use the certificate or private key file: " + e);
		}
	}
	
	public void LogoutRequestReceived()
	{
		SendtoServer("LOGOUT".getBytes(StandardCharsets.UTF_8));
	}
	
	public void FileLocationReceivedCert(File path)
	{
		certFile = path;
	}
	public void FileLocationReceivedPriv(File path)
	{
		privFile = path;
	}
	public void ReceivedMode(boolean IsPWD)
	{
		this.IsPWD = IsPWD;
	}
	
	public void ChatRequestReceived(byte[] message)
	{
		SendtoServer(("CHAT " + new String(message, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * The server answers LOGIN <uid>, LOGOUT, CHAT <uid>: <text> or REFUSED <request>.
	 */
	public void PacketfromServer(byte[] buf)
	{
		// Splitting into at most two parts keeps the spaces in chat text: "CHAT bob: hi there"
		// gives ["CHAT", "bob: hi there"].
		String[] packet = new String(buf, StandardCharsets.UTF_8).split(" ", 2);
		switch(packet[0])
		{
		case "LOGIN":
		case "LOGOUT":
			// LOGIN stores the confirmed uid and LOGOUT clears it, so SaveChatHistory depends on
			// this.
			uid = packet[0].equals("LOGIN")? packet[1] : null;
			UpdateLogin(AorB, uid);
			break;
		case "CHAT":
			messages.add(packet[1]);
			UpdateMessages(messages.toArray(new String[0]));
			break;
		default:
			// For "REFUSED LOGIN alice" this prints "LOGIN alice"; a one-word packet prints that
			// word.
			System.err.println("Refused by the server: " + packet[packet.length - 1]);
		}
	}
	
	public void SaveChatHistory()
	{
		if(uid == null)
		{
			System.err.println("Log in to save the chat history.");
			return;
		}
		try {
			// Overwrites any earlier file with the same name.
			Files.write(Paths.get(uid + ".txt"), messages, StandardCharsets.UTF_8);
			System.out.println("Chat history saved to " + uid + ".txt");
		} catch (IOException e) {
			System.err.println("Cannot save the chat history: " + e.getMessage());
		}
	}

	final void recv(byte[] buf, int port)
	{
		// Only the port is compared, and datagrams from any other port, including the peer's, are
		// dropped.
		if(port == serverPort.getPort())
		{
			if(AorB)
			{
				UpdateMiTM(buf);
			}
			PacketfromServer(buf);
		}
	}
	protected ChatClient(boolean IsA) {
				// getConfig is static, so it can run before super; a -1 or out-of-range port makes
				// InetSocketAddress throw IllegalArgumentException.
				super(IsA? getConfig("portClientA") : getConfig("portClientB"));
				AorB = IsA;

				// A's peer is B's configured port and B's peer is A's.
				peerPort = new InetSocketAddress("localhost", IsA? getConfig("portClientB") : getConfig("portClientA"));
				serverPort = new InetSocketAddress("localhost", getConfig("portServer"));
	}
}
