package seltato;

/**
 * Information about a key of a card, held by {@link CardAccessData}.
 */
public class KeyInfo {
}
