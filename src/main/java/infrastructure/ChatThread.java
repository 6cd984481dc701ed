package infrastructure;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ChatThread extends Thread{
	DatagramSocket sock = null;
	ChatHost host = null;
	boolean shouldrun = true;
	
	public ChatThread(DatagramSocket s, ChatHost h)
	{
		sock = s;
		host = h;
	}
	
	public void run()
	{
		// One buffer is reused for every datagram. recv gets the whole array, and bytes past the
		// current packet's length can hold data from an earlier, longer packet.
		byte[] buf = new byte[64000];
		DatagramPacket packet 
		  = new DatagramPacket(buf, buf.length);
		while(shouldrun)
		{	
			try {
				sock.receive(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
			host.recv(buf, packet.getPort());
	    }
	}

}
