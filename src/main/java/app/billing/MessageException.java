/*
 * Checked exception that carries only a text message.
 */
package app.billing;

public class MessageException	extends Exception
{
	private static final long serialVersionUID = 1L;

	public MessageException(String message)
	{
		super(message);
	}

}
