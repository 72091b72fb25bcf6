/*
 * Wraps the relative authorization bits of an authentication terminal certificate, whose value
 * must be exactly five bytes, and exposes selected bit offsets as boolean rights. Each setter and
 * getter pair passes its number unchanged as a bit offset to AuthorizationBits, which counts
 * offsets from the least significant bit of the last byte. The shown pairs cover offsets 0 to 16,
 * 24, 25, 36 and 37. The other bits of the 40 are kept as read but have no accessor here.
 */
package seltato;

import java.text.ParseException;

public class AuthenticationTerminalRights extends AuthorizationBits {

    /**
     * Throws ParseException when the value is not five bytes long. The superclass already holds
     * the array by then, but no object reaches the caller.
     */
    public AuthenticationTerminalRights(AuthorizationTemplate template,
                                        byte[] initValue) throws ParseException {

        super(template, initValue);

        if (5 != initValue.length) {
            throw new ParseException("Certificate Holder Authorization "
                    + "Template for authentication terminal has wrong"
                    + " lenght " + initValue.length, 0);
        }
    }

    /**
     * Offset 0 is bit 0 of the fifth byte (index 4), with mask 0x01.
     */
    public void setTerminalRight0(boolean newValue) {

        setBit(0, newValue);
    }

    public boolean isTerminalRight0() {
        return getBit(0);
    }

    public void setTerminalRight1(boolean newValue) {
        setBit(1, newValue);
    }

    public boolean isTerminalRight1() {
        return getBit(1);
    }

    public void setTerminalRight2(boolean newValue) {
        setBit(2, newValue);
    }

    public boolean isTerminalRight2() {
        return getBit(2);
    }

    public void setTerminalRight3(boolean newValue) {
        setBit(3, newValue);
    }

    public boolean isTerminalRight3() {
        return getBit(3);
    }

    public void setTerminalRight4(boolean newValue) {
        setBit(4, newValue);
    }

    public boolean isTerminalRight4() {
        return getBit(4);
    }

    public void setTerminalRight5(boolean newValue) {
        setBit(5, newValue);
    }

    public boolean isTerminalRight5() {
        return getBit(5);
    }

    public void setTerminalRight6(boolean newValue) {
        setBit(6, newValue);
    }

    public boolean isTerminalRight6() {
        return getBit(6);
    }

    public void setTerminalRight7(boolean newValue) {
        setBit(7, newValue);
    }

    public boolean isTerminalRight7() {
        return getBit(7);
    }

    /**
     * Offset 16 is bit 0 of the third byte (index 2): 5 - 1 - 16/8 = 2.
     */
    public void setTerminalRight8(boolean newValue) {
        setBit(8, newValue);
    }

    public boolean isTerminalRight8() {
        return getBit(8);
    }

    public void setTerminalRight9(boolean newValue) {
        setBit(9, newValue);
    }

    public boolean isTerminalRight9() {
        return getBit(9);
    }

    public void setTerminalRight10(boolean newValue) {
        setBit(10, newValue);
    }

    public boolean isTerminalRight10() {
        return getBit(10);
    }

    public void setTerminalRight11(boolean newValue) {
        setBit(11, newValue);
    }

    public boolean isTerminalRight11() {
        return getBit(11);
    }

    public void setTerminalRight12(boolean newValue) {
        setBit(12, newValue);
    }

    public boolean isTerminalRight12() {
        return getBit(12);
    }

    public void setTerminalRight13(boolean newValue) {
        setBit(13, newValue);
    }

    public boolean isTerminalRight13() {
        return getBit(13);
    }

    public void setTerminalRight14(boolean newValue) {
        setBit(14, newValue);
    }

    public boolean isTerminalRight14() {
        return getBit(14);
    }

    public void setTerminalRight15(boolean newValue) {
        setBit(15, newValue);
    }

    public boolean isTerminalRight15() {
        return getBit(15);
    }

    public void setTerminalRight16(boolean newValue) {
        setBit(16, newValue);
    }

    public boolean isTerminalRight16() {
        return getBit(16);
    }

    /**
     * Offset 24 is bit 0 of byte index 1: 5 - 1 - 24/8 = 1, and 24 % 8 = 0.
     */
    public void setTerminalRight24(boolean newValue) {
        setBit(24, newValue);
    }

    public boolean isTerminalRight24() {
        return getBit(24);
    }

    public void setTerminalRight25(boolean newValue) {
        setBit(25, newValue);
    }

    public boolean isTerminalRight25() {
        return getBit(25);
    }

    /**
     * Offset 36 lands in the first byte: 5 - 1 - 36/8 = 0 and 36 % 8 = 4, so the mask is 0x10.
     */
    public void setTerminalRight36(boolean newValue) {
        setBit(36, newValue);
    }

    public boolean isTerminalRight36() {
        return getBit(36);
    }

    public void setTerminalRight37(boolean newValue) {
        setBit(37, newValue);
    }

    public boolean isTerminalRight37() {
        return getBit(37);
    }
}
