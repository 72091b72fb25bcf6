/*
 * Applet that sets up the authenticator on a worker thread, so that start returns at once. The
 * thread finds the enclosing Frame and reads the cancel and error URL parameters. It then builds a
 * SecAuthenticator bound to this applet and initializes its sign units, showing a dialog on each
 * kind of failure. stop closes whatever authenticator exists. parentContainer and authenticator
 * are written by that thread and read by getParentFrame and stop.
 */
package welroren.secauthenticator;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JApplet;
import javax.swing.JFrame;

import seltato.Logger;
import seltato.MessageDialog;

/**
 * Applet that creates the actual authentication engine.
 * The engine is created and initialized in a separate thread
 * started from {@link #start()}.
 */

public class SecAuthenticatorApplet extends JApplet implements Runnable
{
	private Container parentContainer = this;
	private SecAuthenticator authenticator;
	private String cancelUrl;
	private String cancelUrlTarget;
	private String errorUrl;
	private String errorUrlTarget;

	@Override
	public void init ()
	{
		parentContainer = this;

		// do-while starts at the applet's parent, walking up until a Frame or the top of the
		// hierarchy.
		do
		{ parentContainer = parentContainer.getParent (); }
		while ((null != parentContainer) && !(parentContainer instanceof Frame));

		// Without a Frame ancestor a new JFrame stands in, so the cast in getParentFrame succeeds.
		if (null == parentContainer)
		{ parentContainer = new JFrame (); }

		super.init ();
		System.out.println ("SecAuthenticator (c) 2001-2010 Example Corp");
		setBackground (Color.white);
	}

	@Override
	public void start ()
	{
		super.start ();
		new Thread (this).start ();
	}

	public void run ()
	{
		// The search repeats on the worker thread; its fallback is a plain Frame.
		parentContainer = this;

		do
		{ parentContainer = parentContainer.getParent (); }
		while ((null != parentContainer) && !(parentContainer instanceof Frame));

		if (null == parentContainer)
		{ parentContainer = new Frame (); }

		cancelUrl = emptyToNull (getParameter ("cancelURL"));
		Logger.info("cancelURL=" + cancelUrl);
		cancelUrlTarget = emptyToNull (getParameter ("CancelURLTarget"));
		Logger.info("CancelURLTarget=" + cancelUrlTarget);
		errorUrl = emptyToNull (getParameter ("errorURL"));
		Logger.info("errorURL=" + errorUrl);
		errorUrlTarget = emptyToNull (getParameter ("ErrorURLTarget"));
		Logger.info("ErrorURLTarget=" + errorUrlTarget);

		try
		{
			authenticator = new SecAuthenticator (this);
			authenticator.setCancelUrl (cancelUrl, cancelUrlTarget);
			authenticator.setErrorUrl (errorUrl, errorUrlTarget);
		}
		catch (final Exception x)
		{
			Logger.logException (x);
			new MessageDialog (getParentFrame (), "Initialisierungsfehler", "Aufgrund eines technischen Fehlers konnte der SecAuthenticator nicht aufgerufen werden: " + x).show ();
			// No authenticator exists here, so initSignUnits is skipped.
			return;
		}

		try
		{ authenticator.initSignUnits (); }
		catch (final Exception x)
		{
			Logger.logException (x);
			// Failures from initSignUnits, including a cancel, are only reported; the
			// authenticator stays usable for stop.
			authenticator.getEngine ().getDialogFactory ().createInfoDialog (getParentFrame (), "Laufzeitfehler", "Fehler beim Start des SecAuthenticator: " + x).show ();
		}

		repaint ();
	}

	private final String emptyToNull (final String pStr)
	{
		String ret = pStr;

		if ((null != pStr) && (0 == pStr.length ()))
		{ ret = null; }

		return ret;
	}

	@Override
	public void stop ()
	{
		// The authenticator stays null when run has not built it (yet).
		if (null != authenticator)
		{ authenticator.close (); }
		authenticator = null;
		super.stop ();
	}

	public Frame getParentFrame ()
	{
		// The cast holds only after init or run has replaced the initial value, the applet itself,
		// which is not a Frame.
		return (Frame) parentContainer;
	}
}
