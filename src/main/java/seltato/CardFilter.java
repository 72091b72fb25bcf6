package seltato;

/**
 * Chooses the cards a login with a card reader accepts.
 */
public interface CardFilter {
}
