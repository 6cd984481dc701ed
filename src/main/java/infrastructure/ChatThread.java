package infrastructure;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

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
		// One buffer is reused for every datagram; recv gets a copy of the current packet's bytes.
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
			host.recv(Arrays.copyOf(buf, packet.getLength()), packet.getPort());
	    }
	}

}
