package seltato;

import welroren.smartcard.ctapi.CtApi;

/**
 * Abstraktes Kartenleser Objekt, dass über die CT-API angesprochen wird.
 */
abstract class AbstractCtApiReader extends CtApiReader {
    /**
     * Session mit der Verbindung zum Kartenleser
     */
    private CardSession session;

    /**
     * Nummer des aktuell verwendeten Slots.
     */
    private byte slot = 1;

    /**
     * Konstruktor für Kartenleser, der über die CT-API angesprochen wird
     *
     * @param ctApi Referenz auf die Bibliothek
     * @param port  Port, an dem der Leser verfügbar gemacht wurde
     * @throws SeltaToException Fehler beim Verbindungsaufbau
     */
    protected AbstractCtApiReader(ApduChannel transceiver, CtApi ctApi, int port)
            throws SeltaToException {

        super(transceiver, ctApi, port);
        // The session must exist before connect() runs. Subclass overrides of connect(), such as
        // in TowitokoChipdriveReader, reach it through getSession(). The boolean result is ignored
        // here, so only an exception aborts construction.
        session = new CardSession(transceiver, slot);
        connect();
    }

    /**
     * Konstruktor für CT-Session mit Kartenleser
     *
     * @param ctApi Referenz auf die Bibliothek
     * @param port  Port, an dem der Leser verfügbar gemacht wurde
     * @param slot  Slot, an dem der Leser verfügbar gemacht wurde
     * @throws SeltaToException Fehler beim Verbindungsaufbau
     */
    protected AbstractCtApiReader(ApduChannel transceiver, CtApi ctApi,
                                  int port, byte slot) throws SeltaToException {

        super(transceiver, ctApi, port);
        // The slot is assigned before the session is created, so the session is bound to the given
        // slot rather than the default 1.
        this.slot = slot;
        session = new CardSession(transceiver, this.slot);
        connect();
    }

    /**
     * Funktion zum Etablieren einer Verbindung zum Kartenleser
     *
     * @return Verbindungsaufbau erfolgreich
     * @throws SeltaToException Fehler beim Verbindungsaufbau
     */
    @Override
    public synchronized boolean connect() throws SeltaToException {
        return session.connect();
    }

    /**
     * <p>
     * Funktion zum Lesen der ATR der Chipkarte.
     * </p>
     * <p>
     * Zusätzlich wird bei Lesern mit Display ein Begrüßungstext angezeigt
     * und der Slot selektiert.
     * </p>
     *
     * @return Die ATR der Karte als Byte Array
     * @throws SeltaToException Kommunikationsfehler mit dem Gerät
     */
    @Override
    public synchronized byte[] getAtr() throws SeltaToException {
        // The ATR is read first. The greeting and slot selection that follow are best effort:
        // their failures are only logged and the ATR is still returned.
        byte[] atr = session.readAtr();

        // Only readers that implement DisplayCapable get the greeting text.
        if (this instanceof DisplayCapable) {
            try {
                display("ExampleCorp");
            } catch (Exception e) {
                Logger.log("Ignored: Cannot output greeting text on reader: "
                        + e.toString());
            }
        }

        try {
            // Slot selection happens on every ATR read, after the greeting.
            selectSlot(slot);
        } catch (Exception e) {
            Logger.log(e.toString());
        }

        return atr;
    }

    /**
     * <p>
     * Funktion zum Selektieren eines Slots.
     * </p>
     *
     * @throws SeltaToException
     */
    private final void selectSlot(byte slot) throws SeltaToException {
        session.selectSlot(slot);
    }

    /**
     * Trennt Verbindung des Kartenlesers
     */
    @Override
    public synchronized void disconnect() {
        // The session is closed before the superclass releases its own connection.
        session.close();
        super.disconnect();
    }

    /**
     * Funktion zum Senden eines APDU Kommandos an den Kartenleser / die
     * Chipkarte.
     *
     * @param command zu übertragendes Kommando
     * @return Antwort des Kartenlesers / von der Chipkarte
     * @throws SeltaToException Transmit Fehler
     */
    @Override
    public synchronized byte[] transmit(byte[] command) throws SeltaToException {
        return session.transmit(command);
    }

    /**
     * The slot, remoteAddress, imin and imax are passed on unchanged, and the session always
     * receives the SECURE flag.
     */
    public synchronized byte[] transmitSecure(byte[] apdu, int slot,
                                              byte remoteAddress, int imin, int imax, PinVerifyParameters ctVerify)
            throws SeltaToException {

        // ctVerify wird nicht ausgewertet
        return session.transmitSecure(apdu, slot, remoteAddress, imin, imax,
                (byte) ApduFlags.SECURE);
    }

    /**
     * Funktion zum Auslesen der Firmware Version des CT-API Lesers.
     *
     * @return Versionsnummer der Firmware
     */
    @Override
    public synchronized String getFirmwareVersion() {
        return session.getFirmwareVersion();
    }

    /**
     * Überprüft ob der Kartenleser ein bestimmtes Flag besitzt. Diese Flags
     * haben nichts mit den von der CT-API verwendeten Flags zu tun.
     *
     * @param flag intern verwendetes Flag
     * @return Optionales Feature wird vom Kartenleser unterstützt
     */
    protected synchronized boolean hasFlag(byte flag) {
        // Flags come from the session; KobilKaanReader and OmnikeyCardManReader use this for
        // hasSecureKeypad.
        return session.hasFlag(flag);
    }

    /**
     * Funktion zum Anzeigen auf dem Display des Lesers.
     *
     * @param text Text, der im Display des Lesers angezeigt werden soll
     */
    public synchronized void display(String text) throws SeltaToException {
        session.display(text);
    }

    /**
     * @see seltato.DisplayCapable#displayAndConfirm(String)
     */
    public synchronized String displayAndConfirm(String text)
            throws SeltaToException {
        return session.displayAndConfirm(text);
    }

    /**
     * Gives subclasses calls the base class does not wrap, such as connect with a parameter or
     * reading the identification string.
     */
    protected CardSession getSession() {

        return session;
    }
}
