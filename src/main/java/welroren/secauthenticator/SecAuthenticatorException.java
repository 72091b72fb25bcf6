package welroren.secauthenticator;

/**
 * Exception of the SecAuthenticator API. The code tells the caller what went wrong
 * (negative numbers, see the methods of SecAuthenticator).
 */
public class SecAuthenticatorException extends Exception
{
	private final int code;

	public SecAuthenticatorException (int pCode, String pMsg)
	{
		super (pMsg);
		code = pCode;
	}

	/**
	* @return the error code
	*/
	public int getCode ()
	{ return code; }
}
