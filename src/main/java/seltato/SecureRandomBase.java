package seltato;

import java.util.Random;

/**
 * Base of random number generators whose bits come from a source such as a
 * smart card instead of the linear congruential generator of Random.
 */
public abstract class SecureRandomBase extends Random {

	private static final long serialVersionUID = 1L;

	@Override
	protected abstract int next(int bits);
}
