package seltato;

/**
 * Settings of the PIN dialog. The program sets none: the session hands the dialog factory null.
 */
public class PinConfig {
}
