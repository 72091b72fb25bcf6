package seltato;

/**
 * Parameter einer PIN-Prüfung am Kartenleser. CT-API Leser werten sie nicht aus.
 */
public class PinVerifyParameters {
}
