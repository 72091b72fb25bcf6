package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void cardIdIsTheHexOfEightBytesFromOffsetFive() {
        byte[] cardNumber = new byte[14];
        for (int i = 0; i < cardNumber.length; i++) {
            cardNumber[i] = (byte) (0x10 * i + 0x0a);
        }
        assertEquals("5A6A7A8A9AAABACA", HexUtil.toHex(cardNumber, 5, 8));
    }

    @Test
    void base64WithLineBreaksDecodesAfterNormalize() {
        String text = "SGVsbG8s\r\nIFNlY1Jv\n dXRlciE=\n";
        byte[] decoded = Base64.decode(Base64Decoder.normalize(text));
        assertArrayEquals("Hello, SecRouter!".getBytes(StandardCharsets.US_ASCII), decoded);
    }

    @Test
    void unescapeResolvesNamedAndNumericEntities() {
        assertEquals("<a href=\"x\">Tom & 'Jerry'</a> \u00e4\u20ac &unknown; & done",
                Util.unescape("&lt;a href=&quot;x&quot;&gt;Tom &amp; &apos;Jerry&apos;&lt;/a&gt; &#228;&#x20AC; &unknown; & done"));
    }
}
