package seltato;

import java.beans.PropertyVetoException;

/**
 * A change listener that can veto a property change.
 */
public interface ChangeVetoer extends ChangeListener {
	/**
	 * Validates a property change of the given card.
	 *
	 * @param card
	 *            the card
	 * @param evt
	 *            the change event
	 * @throws PropertyVetoException
	 *             if the change is vetoed
	 */
	void validateChange(SmartCard card, ChangeEvent evt) throws PropertyVetoException;
}
