package seltato;

/**
 * A card that is used without a PIN.
 */
public interface PlainCardInfo extends CardInfo {
}
