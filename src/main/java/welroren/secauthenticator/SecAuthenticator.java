package welroren.secauthenticator;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import seltato.DialogFactoryImpl;
import seltato.Logger;
import seltato.Messages;
import seltato.SeltaToException;
import seltato.SeltaToSession;
import seltato.SmartcardWizard;

/**
 * The SecAuthenticator is a software authentication
 * module that is able to collect the credentials required by public key
 * cryptography and smart cards. 
 */

public class SecAuthenticator
{
	/**
	 * Closing or closing-and-disposing the parent window marks sign-unit initialization as
	 * canceled. Both events may fire, and a repeat only replaces initResult with another canceled
	 * result.
	 */
	class ParentWindowListener extends WindowAdapter
	{
		@Override
		public void windowClosing (WindowEvent e) { cancelOnWindowClose(); }
		@Override
		public void windowClosed  (WindowEvent e) { cancelOnWindowClose(); }
		private final void cancelOnWindowClose ()
		{
			Logger.log ("SecAuthenticator canceled, because the parent window is closing.");
			cancel ();
		}
	}
	
	private SeltaToSession engine;
	private Window         parentWindow;
	private ParentWindowListener windowListener;
	/**
	 * True only when ensureParentWindow created the frame itself. close disposes the window only
	 * in that case.
	 */
	private boolean        ownsWindow = false;

	/**
	 * Cleared at the start of initSignUnits and set by cancel. It is read once, after the wizard
	 * has initialized.
	 */
	private SecAuthenticatorInitSignUnitResult initResult = null;

    /**
    * The main "real"  constructor.
	* @param pWindow
	*		the window to which the authenticator will be attached
	* @param pProps
	*		SecAuthenticator configuration properties (configuration file)
	* @param pBaseDir
	*		the directory local files are read from, or null
	* @throws SecAuthenticatorException
	*		some other problem
	* @throws NullPointerException
	*		pWindow is null
     */

	public SecAuthenticator (Window pWindow, Properties pProps, String pBaseDir) throws SecAuthenticatorException
	{
		Logger.log ("SecAuthenticator.<init> pw="+pWindow+", pr="+pProps+", ip="+pBaseDir);

		// The null check comes before the session is built, and the listener is added last. A
		// failed session build therefore leaves the window without a listener.
		parentWindow = pWindow;

		if (null == parentWindow)
		{ throw new NullPointerException (Messages.get (93070029, "Window")); }
		
		try
		{ engine = new SeltaToSession (this, null, pProps, pBaseDir, new DialogFactoryImpl ()); }
		catch (SeltaToException x)
		{ throw new SecAuthenticatorException(-9, x.getMessage()); }

		windowListener = new ParentWindowListener ();
		parentWindow.addWindowListener (windowListener);
	}

    /**
    * Constructor with configuration properties.
	* @param pWindow
	*		the window to which the authenticator will be attached
	* @param pProps
	*		SecAuthenticator configuration properties (configuration file)
	* @throws SecAuthenticatorException
	*		some other problem
	* @throws NullPointerException
	*		pWindow is null
     */

	public SecAuthenticator (Window pWindow, Properties pProps) throws SecAuthenticatorException
	{
		Logger.log ("SecAuthenticator.<init> pw="+pWindow+", pr="+pProps);

		parentWindow = pWindow;

		if (null == parentWindow)
		{ throw new NullPointerException (Messages.get (93070029, "Window")); }
		
		try
		{ engine = new SeltaToSession (this, null, pProps, null, new DialogFactoryImpl ()); }
		catch (SeltaToException x)
		{ throw new SecAuthenticatorException(-9, x.getMessage()); }

		windowListener = new ParentWindowListener ();
		parentWindow.addWindowListener (windowListener);
	}

    /**
    * Convenience constructor without configuration properties.
	*
	* @param pWindow
	*		the window to which the authenticator will be attached
	* @throws SecAuthenticatorException
	*		some other problem
	* @throws NullPointerException
	*		pWindow is null
     */

	public SecAuthenticator (final Window pWindow) throws SecAuthenticatorException
	{
		Logger.log ("SecAuthenticator.<init> pw="+pWindow);
		
		parentWindow = pWindow;

		if (null == parentWindow)
		{ throw new NullPointerException (Messages.get (93070029, "Window")); }

		try
		{ engine = new SeltaToSession (this, null, null, null, new DialogFactoryImpl ()); }
		catch (SeltaToException x)
		{ throw new SecAuthenticatorException(-9, x.getMessage()); }

		windowListener = new ParentWindowListener ();
		parentWindow.addWindowListener (windowListener);
	}

    /**
    * Convenience constructor that does not require a parent window.
	*
	* @throws SecAuthenticatorException
	*		some other problem
     */

	public SecAuthenticator () throws SecAuthenticatorException
	{
		// No window and no listener. ensureParentWindow finds or creates a frame later, and close
		// skips window handling while parentWindow is null.
		Logger.log ("SecAuthenticator.<init>");

		try
		{ engine = new SeltaToSession (this, null, null, null, new DialogFactoryImpl ()); }
		catch (SeltaToException x)
		{ throw new SecAuthenticatorException(-9, x.getMessage()); }
	}

    /**
    * Constructor for use with an applet
	*
	* @param pApp
	*		the JApplet
	* @throws SecAuthenticatorException
	*		pApp == null or some other problem
     */

	public SecAuthenticator (final JApplet pApp) throws SecAuthenticatorException
	{
		// The applet becomes the session's container. ensureParentWindow later searches its
		// ancestors for a Frame, and no window listener is registered.
		if (null == pApp)
		{ throw new SecAuthenticatorException(-9, Messages.get (93070029, "Applet")); }
		
		try
		{ engine = new SeltaToSession (this, pApp, null, null, new DialogFactoryImpl ()); }
		catch (SeltaToException x)
		{ throw new SecAuthenticatorException(-9, x.getMessage()); }
	}

	protected SeltaToSession getEngine ()
	{ return engine; }
	
	public void close ()
	{
		Logger.log ("SecAuthenticator.close");

		// Failures here are only logged, so the listener removal, window disposal and logger
		// shutdown still run.
		try
		{
			if (null != engine)
				engine.startCardMonitor ();
		}
		catch (final Exception ignored)
		{ Logger.logException (ignored); }

		// From here the methods that check the engine throw SecAuthenticatorException.
		// setCancelUrl and setErrorUrl dereference it directly.
		engine = null;

		if (null != parentWindow)
		{
			parentWindow.removeWindowListener (windowListener);

			if (ownsWindow)
			{
				Logger.log ("Disposing self-created SecAuthenticator parent window. " + parentWindow);
				parentWindow.dispose ();
			}
			else
			{ Logger.log ("Not disposing SecAuthenticator parent frame of external app."); }
		}

		Logger.shutdown ();
	}

	public void setCancelUrl (final String pUrl, final String pTarget)
	{ getEngine ().setCancelUrl (pUrl, pTarget); }

	public void setErrorUrl (final String pUrl, final String pTarget)
	{ getEngine ().setErrorUrl (pUrl, pTarget); }

	/**
	* Initialize the authentication unit (sign units).
	* @throws SecAuthenticatorException
	*		error in setting up window or i/o
 	*/

	public final synchronized void initSignUnits () throws SecAuthenticatorException
	{
		SmartcardWizard w;

		final SeltaToSession engine = getEngine ();

		if (null == engine)
		{ throw new SecAuthenticatorException(-1, Messages.get (93070028)); }

		// Forgets a cancel from an earlier run so only a cancel during this run counts.
		initResult = null;

		if (engine.getConfig ().useParentWindow ())
		{
			final Window pw = ensureParentWindow (true);
			engine.setWindow (pw);
			w = new SmartcardWizard (pw, engine.getApplet ());
		}
		else
		{
			final boolean dowiz = true;
			if (dowiz)
			{
				// Create internal JDialog.
				final Window pw = ensureParentWindow (true);
				// The second argument makes the dialog modal, owned by the found or created
				// parent.
				final JDialog dia = pw instanceof Frame ? new JDialog ((Frame) pw, dowiz) : new JDialog ((Dialog) pw, dowiz);
				// The close button does nothing, so the dialog is not dismissed outside the
				// wizard.
				dia.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
				engine.setWindow (dia);

				// Create autonomous, new SmartcardWizard.
				w = new SmartcardWizard (dia);
			}
			else
			{
				// Create independent JFrame.
				final JFrame frame = new JFrame ("SecAuthenticator");
				frame.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
				engine.setWindow (frame);

				// Create autonomous, new SmartcardWizard.
				w = new SmartcardWizard (frame);
			}
		}

		// Initialize wizard (sign units) and tell authenticator.
		try
		{ w.initialize (engine); }
		catch (final SeltaToException x)
		{ throw new SecAuthenticatorException (-9, x.getMessage ()); }

		// Set when cancel ran during w.initialize, e.g. because the parent window closed. It is
		// reported as -10 instead of success.
		if ((null != initResult) && initResult.isCanceled ())
		{ throw new SecAuthenticatorException (-10, Messages.get (94000100)); }
	}

	/**
	 * Log in at the SecRouter.
	 *
	 * @param acceptNonCardSign
	 *            whether signing without a smart card is accepted
	 * @return result of the SecRouter login
	 * @throws SecAuthenticatorException
	 *             error in communication
	 */

	public String loginAtSecRouter (final boolean acceptNonCardSign) throws SecAuthenticatorException
	{ return performLogin (acceptNonCardSign, true); }

	/**
	 * Log in to the SecRouter.
	 *
	 * @param acceptNonCardSign
	 *            whether signing without a smart card is accepted
	 * @return result of the SecRouter login
	 * @throws SecAuthenticatorException
	 *             error in communication
	 */

	public String logInToSecRouter (final boolean acceptNonCardSign) throws SecAuthenticatorException
	{ return performLogin (acceptNonCardSign, false); }

	/**
	 * force is true for loginAtSecRouter and false for logInToSecRouter. SeltaToException maps to
	 * -11, IOException to -12 and a missing engine to -13.
	 */
	private final String performLogin (final boolean acceptNonCardSign, final boolean force)
	throws SecAuthenticatorException
	{
		final SeltaToSession engine = getEngine ();

		if (null != engine)
		{
			try
			{ return engine.fetchLoginCookie (null, acceptNonCardSign, force); }
			catch (final SeltaToException x)
			{
				Logger.logException (x);
				throw new SecAuthenticatorException (-11, x.getMessage ());
			}
			catch (final IOException x)
			{
				Logger.logException (x);
				throw new SecAuthenticatorException (-12, "IOException at SecRouter login: " + x.getMessage ());
			}
		}

		throw new SecAuthenticatorException (-13, Messages.get (93070028));
	}

	/**
	 * Encrypt data for the Smart Card that is currently inserted in the drive. I.e. the data should be
	 * encrypted so that it can only be decrypted by the card.
	 */

	public byte[] encryptForInsertedSmartCard (final byte[] pData) throws SecAuthenticatorException
	{
		final SeltaToSession engine = getEngine ();

		if (null != engine)
		{
			try
			{ return engine.encryptData (pData); }
			catch (SeltaToException x)
			{ throw new SecAuthenticatorException (-9, x.getMessage ()); }
		}

		throw new SecAuthenticatorException (-13, Messages.get (93070028));
	}

	public byte[] decrypt (final byte[] pData, final boolean pUseSmartCard) throws SecAuthenticatorException
	{
		final SeltaToSession engine = getEngine();

		if (null != engine)
		{
			try
			{ return engine.decryptData (pData, pUseSmartCard); }
			catch (final SeltaToException x)
			{ throw new SecAuthenticatorException (-9, x.getMessage());	}
		}

		throw new SecAuthenticatorException (-13, Messages.get (93070028));
	}

	/**
	 * check whether there is a smart card.
	 *
	 * @return true, if there is a smart card.
	 */
	public boolean isSmartCardAvailable () throws SecAuthenticatorException
	{
		final SeltaToSession engine = getEngine();

		if (null == engine)
			throw new SecAuthenticatorException (-13, Messages.get (93070028));

		return engine.hasCard ();
	}

	/**
	 * Look up the given short name of a user in the local registry.
	 * @param pAclEntry e.g. login name or abbreviation of the user name
	 * @return the user id found in the local registry
	 * @throws SecAuthenticatorException might wrap an error
	 */
	public String lookupUsersShortNameInLocalRegistry (final String pAclEntry) throws SecAuthenticatorException
	{
		final SeltaToSession engine = getEngine ();
		if (null != engine)
			return engine.lookupShortNameInLocalRegistry(pAclEntry);
		
		throw new SecAuthenticatorException (-13, Messages.get (93070028));
	}
	
	/**
	 * Verify the PIN, read the card id from the smart card and store it. The card reader is closed afterwards.
	 *
	 * @param pin authentication PIN
	 * @return cardId
	 * @throws SecAuthenticatorException might wrap an error
	 */
	public String verifyPinLookupCardAtLdapServerGetCardId (final String pin) throws SecAuthenticatorException
	{
		final SeltaToSession s = getEngine ();
		if (null == s)
			throw new SecAuthenticatorException (-1, Messages.get (93070028));
		
		String cardId;
		try {
			cardId = verifyPinAndReadCardId (s, pin);
			s.lookupCardAtLdapServers(cardId);
		} finally {
			Logger.log ("Card reader not needed any longer. Closing it.");
			s.startCardMonitor ();
		}
		
		return cardId;
	}

	/**
	 * Verify the PIN, read the card id from the smart card and look it up in the local registry.
	 * @param pin authentication PIN
	 * @return cardId
	 * @throws SecAuthenticatorException might wrap an error
	 */
	public String verifyPinLookupCardInLocalRegistryGetCardId (final String pin) throws SecAuthenticatorException
	{
		final SeltaToSession s = getEngine ();
		if (null == s)
			throw new SecAuthenticatorException (-1, Messages.get (93070028));
		
		final String cardId = verifyPinAndReadCardId (s, pin);
		s.lookupShortNameInLocalRegistry(cardId);
		
		return cardId;
	}

	/**
	 * Sign units are initialized first, and any failure there becomes -2. Status 1034 or 1035 from
	 * the session gives -4, and every other session failure gives -3.
	 */
	private final String verifyPinAndReadCardId (final SeltaToSession s, final String pin) throws SecAuthenticatorException {
		try
		{ initSignUnits (); }
		catch (final Exception x)
		{
			Logger.logException (x);
			throw new SecAuthenticatorException (-2, "Smart card initialization failed: " + x.getMessage ());
		}
		
		try {
			// The PIN is passed as UTF-8 bytes. A null pin throws NullPointerException.
			return s.verifyPinGetCardId (pin.getBytes ("UTF-8"));
		}
		catch (final SeltaToException x) {
			Logger.logException (x);
			final int code = x.getStatus() == 1034 || x.getStatus() == 1035 ? -4 : -3;
			throw new SecAuthenticatorException(code, "PIN check or reading of the cardID failed: " + x.getMessage());
		}
		catch (final UnsupportedEncodingException x) {
			throw new SecAuthenticatorException (-1, "VM does not know UTF-8: " + x.getMessage ());
		}
	}

	/**
	 * Change the authentication PIN of the inserted smart card.
	 *
	 * @param pin      old PIN
	 * @param newPin   new PIN
	 * @throws SecAuthenticatorException if pins don't verify or a technical problem happens
	 */
	public void changeAuthPin (final String pin, final String newPin) throws SecAuthenticatorException
	{
		final SeltaToSession s = getEngine ();
		if (null == s)
			throw new SecAuthenticatorException (-1, Messages.get (93070028));

		try
		{ initSignUnits (); }
		catch (final Exception x)
		{
			Logger.logException (x);
			throw new SecAuthenticatorException(-2, "Smart card initialization failed: " + x.getMessage());
		}

		try {
			s.changeAuthPin (pin.getBytes ("UTF-8"), newPin.getBytes ("UTF-8"));
		}
		catch (final SeltaToException x) {
			Logger.logException (x);
			final int code = x.getStatus() == 1034 || x.getStatus() == 1035 ? -4 : -3;
			throw new SecAuthenticatorException(code, "PIN check or reading of the cardID failed: " + x.getMessage());
		}
		catch (final UnsupportedEncodingException x) {
			throw new SecAuthenticatorException (-1, "VM does not know UTF-8: " + x.getMessage ());
		}
	}

	/**
	 * With mayCreate, a caller's window that is no longer displayable is dropped. A self-created
	 * window is never replaced here.
	 */
	private final Window ensureParentWindow (final boolean mayCreate)
	{
		if ((null != parentWindow) && !ownsWindow && mayCreate && !parentWindow.isDisplayable ())
		{
			Logger.log ("Replacing sWindow " + parentWindow);
			parentWindow = null;
		}

		if (null == parentWindow)
		{
			// Takes the nearest Frame among the container's ancestors. Without one a JFrame is
			// created and owned, so close will dispose it.
			Container c = engine.getApplet ();

			while ((null != c) && !(c instanceof java.awt.Frame))
			{ c = c.getParent (); }

			if (null == c)
			{
				// Create internal JFrame.
				c = new JFrame ();
				ownsWindow = true;
			}

			parentWindow = (Frame) c;
		}

		return parentWindow;
	}

	/**
	 * Marks the initialization of the sign units as canceled.
	 */
	public final void cancel ()
	{ initResult = new SecAuthenticatorInitSignUnitResult (true); }
}
