package seltato;

/**
 * Namen der bekannten CT-API Kartenleser, wie sie in den Beschreibungen der
 * Leser stehen. Ein Name, der in einem anderen enthalten ist, steht nach diesem.
 */
public class ReaderNames {

	public static String[] names = { "CCV Card Star Medic 2 COM", "CCV Card Star Medic 2", "Cherry SmartBoard",
			"German Telematics", "Hypercom", "Kobil Kaan", "Omnikey 8751 eHealth", "Omnikey CardMan", "Orga",
			"Reiner SCT cyberJack", "SCM Chipdrive desktop pro", "SCM Chipdrive Pinpad", "SCM eHealth",
			"Towitoko Chipdrive" };
}
