package seltato;

/**
 * A card whose PIN can be set and changed by its holder.
 */
public interface PinManaging {
}
