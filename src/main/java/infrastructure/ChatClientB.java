package infrastructure;

public class ChatClientB extends ChatClient{
	@Override
	public void LoginRequestReceived(String uid, String pwd)
	{
	}

	@Override
	public void LogoutRequestReceived()
	{
	}
	
	/**
	 * startComm runs after super so the ports are set before binding.
	 */
	protected ChatClientB() {
		super(false);
		startComm();
	}
}
