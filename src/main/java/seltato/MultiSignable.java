package seltato;

/**
 * A card that creates several signatures for one PIN entry.
 */
public interface MultiSignable {
}
