/*
 * Checked exception that carries an ApiError; each constructor funnels into the (ApiError,
 * Exception) one, which takes the message from the error and keeps the error for getError.
 */
package app.billing;

public class ApiException	extends Exception
{
	ApiError error;

	public ApiException(ApiError apierror)
	{
		this(apierror, null);
		return;
	}
	
	public ApiException(int code, String message)
	{
		this(new ApiError(code, message));
		return;
	}
	
	public ApiException(ApiError apierror, Exception cause)
	{
		super(apierror.getMessage(), cause);
		error = apierror;
		return;
	}
	
	public ApiException(int code, String message, Exception cause)
	{
		this(new ApiError(code, message), cause);
		return;
	}
	
	public ApiError getError()
	{
		return error;
	}
	
}
