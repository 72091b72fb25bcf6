package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The eID card on the CT-API stand-in, opened by the card manager: a refused PIN in PACE, secure
 * messaging, PIN change. Terminal and chip authentication run in AppletHostTest's eID login.
 */
class NpaCardTest {

	@BeforeAll
	static void eidCard() {
		System.setProperty("ctapi.card", "eid");
	}

	@AfterAll
	static void clearSettings() {
		System.clearProperty("ctapi.card");
	}

	@Test
	void paceSwitchesOnSecureMessagingAndAWrongPinCostsATry() throws Exception {
		NpaCard card = insertCard();
		for (int left = 2; left >= 1; left--) {
			SeltaToException wrong = assertThrows(SeltaToException.class,
				() -> card.establishPace(null, new PinCredentials("111111"), null));
			assertTrue(wrong.getMessage().contains("63C" + left), wrong.getMessage());
		}
		AuthResult pace = card.establishPace(null, new PinCredentials("123456"), null);
		assertEquals(32, pace.getEphemeralPublicKey().length);
		// READ BINARY of EF.CardAccess: the card takes no plain command after PACE
		byte[] rsp = card.sendCommand(new byte[] { 0x00, (byte) 0xB0, (byte) 0x9C, 0x00, 0x00 });
		assertArrayEquals(ByteArrays.concat(pace.getCardAccess(), new byte[] { (byte) 0x90, 0x00 }), rsp);
	}

	@Test
	void setPinChangesThePin() throws Exception {
		NpaCard card = insertCard();
		card.setPin("123456".getBytes(), "654321".getBytes());
		assertThrows(SeltaToException.class, () -> card.establishPace(null, new PinCredentials("123456"), null));
		card.establishPace(null, new PinCredentials("654321"), null);
	}

	/** The card manager opens the eID card in the reader as an NpaCard. */
	private static NpaCard insertCard() throws Exception {
		CardManager manager = new CardManager(CardManagerTest.session(null, null, null));
		manager.loginWithReader(null, "CT-API Port1 Kobil Kaan", false, true, true, false, false, null, null, null,
			false, null);
		return (NpaCard) manager.getSmartCard();
	}
}
