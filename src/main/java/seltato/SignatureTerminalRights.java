/*
 * Holds the one-byte relative authorization of a signature terminal and sets its two lowest bits.
 */
package seltato;

import java.text.ParseException;

public class SignatureTerminalRights extends AuthorizationBits {

	public SignatureTerminalRights(AuthorizationTemplate template,
			byte[] initialValue) throws ParseException {
		super(template, initialValue);

		// Any length other than one byte is rejected with ParseException.
		if (1 != initialValue.length) {
			throw new ParseException("Certificate Holder Authorization "
					+ "Template for signature terminal has wrong"
					+ " lenght " + initialValue.length, 0);
		}
	}

	public SignatureTerminalRights(AuthorizationTemplate template) {

		super(template, new byte[1]);

		// A new template grants both rights, which leaves the byte at 0x03.
		setSignatureRight0(true);
		setSignatureRight1(true);
	}

	public void setSignatureRight0(boolean newValue) {

		setBit(0, newValue);
	}

	public void setSignatureRight1(boolean newValue) {

		setBit(1, newValue);
	}
}
