package seltato;

/**
 * Receives the changes of the card in a card slot.
 */
public interface ChangeListener {
}
