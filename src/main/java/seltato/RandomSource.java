package seltato;

import java.util.Random;

/**
* Source of the random bytes for keys and IVs, drawn from the caller's generator (the card's
* generator or a SecureRandom). Only nextBytes is used, which the card's generator supports.
*/
public class RandomSource {

    private final Random prng;

    /**
    * Constructor
    *
    * @param   prng   the generator
    */
    public RandomSource (Random prng) {
        this.prng = prng;
    } // RandomSource


    /**
    * Fill the array with random bytes.
    *
    * @param   bytes   the array
    */
    public void nextBytes (byte[] bytes) {
        prng.nextBytes (bytes);
    } // nextBytes

} // RandomSource
