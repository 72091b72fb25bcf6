package welroren.secauthenticator;

/**
 * Result of SecAuthenticator.initSignUnits: tells whether the user canceled the wizard.
 */
public class SecAuthenticatorInitSignUnitResult
{
	private final boolean canceled;

	public SecAuthenticatorInitSignUnitResult (boolean pCanceled)
	{ canceled = pCanceled; }

	/**
	* @return true when the user canceled
	*/
	public boolean isCanceled ()
	{ return canceled; }
}
