/*
 * Base for the chat hosts. It binds one UDP socket on localhost at a given port and uses that same
 * socket for sending. A ChatThread hands each received datagram and its sender port to recv, which
 * subclasses override. Listeners added through addListener are notified in the caller's thread by
 * the Update methods. startComm must run before send, since iSocket stays null until then.
 */
package infrastructure;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

//NOTE: Each class is meant to be unique with its own UI messages!
class ChatHost {

	boolean commStat = false;
	
	InetSocketAddress mport;
	DatagramSocket iSocket;//FIXME: add mitm support
	DatagramSocket oSocket; //FIXME: add mitm support
	
	ChatThread listenThread;
	
	/**
	 * Listeners are called in the order they were added.
	 */
	private List<UIListenerI> UIlisteners = new ArrayList<UIListenerI>();
	
	public void addListener(UIListenerI i)
	{
		UIlisteners.add(i);
	}
	
	/**
	 * Synchronized so that updates from the receive thread and from other callers do not
	 * interleave.
	 */
	protected synchronized void UpdateLogin(boolean IsA, String uid) 
	{
		EventObject event = new EventObject(this);
		Iterator<UIListenerI> i = UIlisteners.iterator();
		while(i.hasNext())  {
			 i.next().UpdateLogin(event, IsA, uid);
		 }
	}
	
	protected synchronized void UpdateMiTM(byte[] buf) 
	{
		EventObject event = new EventObject(this);
		Iterator<UIListenerI> i = UIlisteners.iterator();
		while(i.hasNext())  {
			 i.next().UpdateMiTM(event, buf);
		 }
	}
	
	protected synchronized void UpdateMessages(String[] mlist) 
	{
		EventObject event = new EventObject(this);
		Iterator<UIListenerI> i = UIlisteners.iterator();
		while(i.hasNext())  {
			 i.next().UpdateMessages(event, mlist);
		 }
	}
	
	protected synchronized void UpdateServerLog(String text) 
	{
		EventObject event = new EventObject(this);
		Iterator<UIListenerI> i = UIlisteners.iterator();
		while(i.hasNext())  {
			 i.next().UpdateServerLog(event, text);
		 }
	}
	
	ChatHost(int port)
	{
		mport = new InetSocketAddress("localhost", port);
		System.out.println("Listening on "+mport.getPort());
	}

	/**
	 * Default handler used when a subclass does not override recv.
	 */
	void recv(byte[] buf, int port)
	{
		System.out.println(new String(buf, StandardCharsets.US_ASCII)+port);
	}
	
	boolean send(byte[] buf, InetSocketAddress port)
	{
		DatagramPacket packet 
		  = new DatagramPacket(buf, buf.length, port);
		try {
			iSocket.send(packet);
		} catch (IOException e) {
			System.out.println("Send failed!");
		}
		// Returns true even when sending fails; the error is only printed.
		return true;
	}
	
	public boolean startComm()
	{
		try {
			// The socket is created unbound so that bind attaches it to exactly mport; a bind
			// failure, such as a port already in use, ends the process.
			iSocket = new DatagramSocket(null);
			iSocket.bind(mport);
		} catch (Exception e) {
			System.err.println("Cannot run multiple instances of this application!");
			System.exit(-1);
		}
		//skip MITM for now FIXME
		this.listenThread = new ChatThread(iSocket, this);
		// Started after binding, so the thread never receives on an unbound socket.
		this.listenThread.start();
		return true;
	}
	
}
