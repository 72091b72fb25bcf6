package seltato;

/**
 * A card whose selection and security state can be reset.
 */
public interface Restorable {
}
