package infrastructure;

public class ChatClientA extends ChatClient{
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
	protected ChatClientA() {
		super(true);
		startComm();
	}
}
