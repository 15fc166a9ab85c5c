package app.billing;

/**
 * Result of a billing call: the store's response code (0 is success) and a message.
 */
public class ApiError
{
	private int response;
	private String message;

	public ApiError(int code, String message)
	{
		this.response = code;
		this.message = message;
	}

	public boolean isSuccess()
	{
		// Only code 0 is success; every other code, negative ones included, is a failure.
		return 0 == response;
	}

	public int getResponse()
	{
		return response;
	}

	public String getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return "ApiError: " + message + " (response " + response + ")";
	}

}
