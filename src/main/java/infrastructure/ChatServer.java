/*
 * Relays chat between two fixed clients, A and B, told apart by their configured sender ports.
 * Each packet is checked against that side's login state: LOGIN by a password from users.yml or by
 * a certificate and signature, while LOGOUT and CHAT are accepted only while logged in. Accepted
 * CHAT lines get the sender's uid as a prefix and go to every logged-in side. Refused requests are
 * answered with REFUSED, and every decision is written to the server log listeners.
 */
package infrastructure;

import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

public class ChatServer extends ChatHost{
	InetSocketAddress PortA = new InetSocketAddress("localhost", ChatClient.getConfig("portClientA"));
	InetSocketAddress PortB = new InetSocketAddress("localhost", ChatClient.getConfig("portClientB"));
	/**
	 * The uid logged in on client A and on client B, or null.
	 */
	String UidA, UidB;
	
	//Protocol interface that should be implemented at the very least
		public void PacketReceived(boolean IsA, byte[] buf)
		{
			String[] packet = new String(buf, StandardCharsets.UTF_8).split(" ", 2);
			// Works on a local copy that is written back to UidA or UidB after the checks.
			String uid = IsA? UidA : UidB;
			String what = packet[0];
			boolean accepted = false;
			if(what.equals("LOGIN") && packet.length == 2)
			{
				String[] word = packet[1].split(" ");
				// what becomes, for example, "LOGIN alice", which is used in the log line and in
				// any REFUSED reply.
				what += " " + word[0];
				// A two-word body such as "alice secret" is compared with users.yml, and an
				// unknown uid gives null, so the comparison fails; a three-word body goes to
				// certValid; any other count is refused.
				accepted = word.length == 2 && word[1].equals(readUsers().get(word[0])) || word.length == 3 && certValid(word[0], word[1], word[2]);
				if(accepted)
				{
					uid = word[0];
					// The reply carries only the uid, not the password or certificate.
					SendtoClient(IsA, ("LOGIN " + uid).getBytes(StandardCharsets.UTF_8));
				}
			}
			else if(uid != null && what.equals("LOGOUT"))
			{
				accepted = true;
				uid = null;
				// Echoes the LOGOUT packet so the client clears its uid.
				SendtoClient(IsA, buf);
			}
			else if(uid != null && what.equals("CHAT") && packet.length == 2)
			{
				accepted = true;
				// For uid alice and text "hi" this gives "CHAT alice: hi".
				byte[] message = ("CHAT " + uid + ": " + packet[1]).getBytes(StandardCharsets.UTF_8);
				// The sender's own uid is non-null here, so the sender also gets its message back.
				if(UidA != null) SendtoClient(true, message);
				if(UidB != null) SendtoClient(false, message);
			}
			// uid changes only on an accepted LOGIN or LOGOUT, so a refused LOGIN leaves an
			// existing login in place.
			if(IsA) UidA = uid; else UidB = uid;
			if(!accepted)
			{
				// For example "REFUSED CHAT" when someone chats while logged out.
				SendtoClient(IsA, ("REFUSED " + what).getBytes(StandardCharsets.UTF_8));
			}
			UpdateServerLog((IsA? "A" : "B") + ": " + what + (accepted? " accepted" : " refused"));
		}
		
		/**
		 * The certificate must be signed by certs/ca.crt with subject CN=<uid>, and the signature
		 * over the uid must verify with its key.
		 */
		static boolean certValid(String uid, String cert, String signature)
		{
			try {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				// The CA certificate is read again on every certificate login.
				Certificate ca = factory.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get("certs/ca.crt"))));
				X509Certificate user = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
				// Throws if the certificate was not signed by the CA key, which leads to the false
				// return below.
				user.verify(ca.getPublicKey());
				Signature verifier = Signature.getInstance("SHA256withECDSA");
				verifier.initVerify(user);
				verifier.update(uid.getBytes(StandardCharsets.UTF_8));
				// getName returns the RFC 2253 form, so the match succeeds only when CN=uid is the
				// whole subject.
				return user.getSubjectX500Principal().getName().equals("CN=" + uid) && verifier.verify(Base64.getDecoder().decode(signature));
			} catch (Exception e) {
				System.err.println("Certificate login: " + e.getMessage());
				return false;
			}
		}
		
		/**
		 * users.yml maps each uid to its password; it is reread on every login.
		 */
		static Map<String, String> readUsers()
		{
			try (YamlReader reader = new YamlReader(new FileReader("users.yml"))) {
				@SuppressWarnings("unchecked")
				Map<String, String> users = (Map<String, String>) reader.read();
				return users;
			} catch (IOException e) {
				System.err.println("users.yml: " + e.getMessage());
				// An empty map makes every password login fail.
				return Map.of();
			}
		}

		protected ChatServer() {
			super(ChatClient.getConfig("portServer"));
			startComm();
		}
		
		public void SendtoClient(boolean IsA, byte[] buf)
		{
			send(buf, IsA? PortA : PortB);
		}
		
		final void recv(byte[] buf, int port)
		{
			// Only packets from A are shown in the MiTM view, and packets from other ports are
			// ignored.
			if(port == PortA.getPort())
			{
				UpdateMiTM(buf);
				PacketReceived(true, buf);
			}
			else
			{
				if(port == PortB.getPort())
				{
					PacketReceived(false, buf);
				}
			}
		}
}
