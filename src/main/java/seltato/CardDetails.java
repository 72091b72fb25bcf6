package seltato;

/**
 * Details of the card currently in use.
 */
public interface CardDetails {
}
