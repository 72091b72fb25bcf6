package seltato;

/**
 * A card that has a card number.
 */
public interface Identifiable {
}
