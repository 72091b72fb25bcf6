package seltato;

import java.beans.PropertyVetoException;

/**
 * Is told by the card manager when a card is inserted into or removed from
 * the watched card reader.
 */
public interface CardListener {

	/**
	 * A card came or went.
	 *
	 * @param slot
	 *            the slot of the reader
	 * @param card
	 *            the card held by the slot, null if none is open
	 * @param event
	 *            the change
	 * @throws PropertyVetoException
	 *             the listener objects to the change; the listeners are then
	 *             not asked to proceed
	 */
	void forward(CardSlot slot, SmartCard card, ChangeEvent event) throws PropertyVetoException;

	/**
	 * Every listener has taken the change.
	 */
	void proceed();
}
