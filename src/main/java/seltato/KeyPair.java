package seltato;

import java.math.BigInteger;

/**
 * An EC key pair: the private scalar and the public point.
 */
public class KeyPair {

	private final BigInteger privateKey;

	private final EcPoint publicKey;

	KeyPair(BigInteger privateKey, EcPoint publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public BigInteger getPrivateKey() {
		return privateKey;
	}

	public EcPoint getPublicKey() {
		return publicKey;
	}
}
