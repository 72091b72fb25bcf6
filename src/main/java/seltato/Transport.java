package seltato;

/**
 * The way a card command takes to the card, handed through the transmit hooks of
 * {@link AbstractCard}.
 */
public class Transport {
}
