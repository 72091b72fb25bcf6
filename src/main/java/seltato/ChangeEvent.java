package seltato;

import java.beans.PropertyChangeEvent;

/**
 * A card was inserted into or removed from the reader of a card slot:
 * property "card" of the slot, old and new value telling whether a card is
 * present.
 */
public class ChangeEvent extends PropertyChangeEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * @param slot
	 *            the slot of the reader
	 * @param inserted
	 *            true if a card came, false if it went
	 */
	public ChangeEvent(CardSlot slot, boolean inserted) {
		super(slot, "card", Boolean.valueOf(!inserted), Boolean.valueOf(inserted));
	}

	/**
	 * @return true if a card came, false if it went
	 */
	public boolean isInserted() {
		return ((Boolean) getNewValue()).booleanValue();
	}
}
