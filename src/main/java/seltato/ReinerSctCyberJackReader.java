package seltato;

import java.util.StringTokenizer;

import welroren.smartcard.ctapi.CtApi;

/**
 * <p>
 * Kartenleser Klasse für Leser des Typs Reiner SCT cyberJack.
 * </p>
 * Diese Klasse verwendet ein CtApi-Objekt, um die benötigte Verbindung mit dem
 * Kartenleser herzustellen.
 * 
 * @see welroren.smartcard.ctapi.CtApi
 */
public class ReinerSctCyberJackReader extends AbstractCtApiReader implements
		SecureKeypadCapable, DisplayCapable {

	/**
	 * Firmware Version des cyberJacks.
	 */
	private String firmwareInfo = "";

	/**
	 * Der Leser ist ein Batch Signer ohne Display.
	 */
	private boolean batchSigner;

	/**
	 * <p>
	 * Konstruktor für Kartenleser vom Typ Reiner SCT cyberJack.
	 * </p>
	 * </br> Versucht ein Objekt mit dem Kartenleser zu initialisieren.
	 * 
	 * @throws SeltaToException
	 *             Fehler beim Verbindungsaufbau
	 */
	protected ReinerSctCyberJackReader(ApduChannel transceiver, CtApi ctApi,
			int port) throws SeltaToException {
		super(transceiver, ctApi, port);
		String identification = null;

		// Any failure is logged (one while reading the version with the raw identification string)
		// and does not abort construction. The reader stays usable with whatever firmwareInfo and
		// batchSigner hold at that point.
		try {
			// Firmware Version aus dem Identification-String lesen.
			identification = getSession().getIdentification();
			// The version sits between "XXV" and the next ';', e.g. "...XXV3.1.5;..." gives
			// "3.1.5".
			int xxv = identification.indexOf("XXV");
			if (xxv > 0) {
				int xxvEnd = identification.indexOf(';', xxv);
				if (xxvEnd > 0) {
					firmwareInfo = identification.substring(xxv + 3, xxvEnd);
					
					// maybe we have to update the firmware
					StringTokenizer st = new StringTokenizer(firmwareInfo, ".");
					if (st.hasMoreTokens()) {
						int major = Integer.parseInt(st.nextToken().trim());
						if (st.hasMoreTokens()) {
							int minor = Integer.parseInt(st.nextToken().trim());
							if (st.hasMoreTokens()) {
								int patch = Integer.parseInt(st.nextToken().trim());
								// The parts are packed into one comparable number: 2.0.22 gives
								// 2000022, the lowest value without a warning. An old version only
								// causes a log entry. Fewer than three parts skip the check, and
								// non-numeric parts throw and are caught below.
								int version = major * 1000000 + minor * 1000 + patch;
								if (version < 2000022) {
									Logger.log("!!! Please update card reader's firmware !!!");
								}
							}
						}
					}					
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.log("mi=" + identification);
		}

		// The probe runs also when the firmware version could not be read; if it fails,
		// batchSigner stays false and display output goes to the reader.
		try {
			batchSigner = detectBatchSigner(transceiver);
			if (batchSigner) {
				// The suffix is appended so that getDescription shows the mode.
				firmwareInfo += " batch signer";
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Überprüft, ob der Reader ein Batch Signer ist
	 * 
	 * @param transceiver
	 * @throws SeltaToException
	 */
	private final boolean detectBatchSigner(ApduChannel transceiver)
			throws SeltaToException {

		byte[] apdu = { (byte) 0x80, 0x61, (byte) 0x82, 0, 0 };
		// The probe is sent directly on the transceiver, not through the session.
		byte[] result = transceiver.transmit(apdu, ApduChannel.CT);
		// The last two bytes are the status word, and only 90 00 marks a batch signer. A response
		// shorter than two bytes throws, and the constructor catches that.
		byte sw1 = result[result.length - 2];
		byte sw2 = result[result.length - 1];
		if ((sw1 == (byte) 0x90) && (sw2 == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * @see SecureKeypadCapable#hasSecureKeypad()
	 */
	public boolean hasSecureKeypad() {
		return true;
	}

	/**
	 * Da der Batch Signer kein Display hat wird die Meldung ins Logfile
	 * geschrieben.
	 * 
	 * @see AbstractCtApiReader#display(String)
	 */
	@Override
	public synchronized void display(String text) throws SeltaToException {
		// A batch signer has no display, so the text is only logged and nothing is sent to the
		// reader.
		if (batchSigner) {
			Logger.log(text + " (Message written to log, since reader has no display)");
			return;
		}
		super.display(text);
	}

	/**
	 * @see seltato.DisplayCapable#displayAndConfirm(String)
	 */
	@Override
	public synchronized String displayAndConfirm(String text)
			throws SeltaToException {
		// An empty string is returned as the simulated OK, without any user interaction.
		if (batchSigner) {
			Logger.log(text
					+ " (Message written to log, since reader has no display. Simulated OK button pressed.)");
			// Klick auf OK simulieren!
			return "";
		}
		return super.displayAndConfirm(text);
	}

	protected String getFirmwareInfo() {
		return firmwareInfo;
	}

	/**
	 * @see CtApiReader#getDescription()
	 */
	@Override
	public String getDescription() {
		return "CT-API Port" + getPort() + " "
				+ "Reiner SCT cyberJack" + " " + getFirmwareInfo();
	}
}
