package infrastructure;

import java.net.InetSocketAddress;

public class ChatServer extends ChatHost{
	/**
	 * Field initializers run after ChatHost's constructor but before startComm, so the client
	 * ports are known before any packet arrives.
	 */
	InetSocketAddress PortA = new InetSocketAddress("localhost", ChatClient.getConfig("portClientA"));
	InetSocketAddress PortB = new InetSocketAddress("localhost", ChatClient.getConfig("portClientB"));
	
	//Protocol interface that should be implemented at the very least
		public void PacketReceived(boolean IsA, byte[] buf)
		{		
			//inspection logic to implement
			//do nothing for now
		}
	

		protected ChatServer() {
			super(ChatClient.getConfig("portServer"));
			startComm();
		}
		
		public void SendtoClient(boolean IsA, byte[] buf)
		{
			send(buf, IsA? PortA : PortB);
		}
		
		/**
		 * Only packets from client A are shown to the MiTM listeners. Packets from any unknown
		 * port are ignored.
		 */
		final void recv(byte[] buf, int port)
		{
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
