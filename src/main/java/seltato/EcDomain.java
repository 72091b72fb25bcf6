package seltato;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * Domain parameters of an elliptic curve: the curve, the generator and its order. The generator
 * can be replaced, as the generic mapping of PACE does.
 */
public class EcDomain {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final ECCurve curve;

	private final BigInteger order;

	private EcPoint generator;

	/**
	 * @param curveName
	 *            the curve's name, e.g. brainpoolP256r1
	 */
	EcDomain(String curveName) {
		final X9ECParameters params = ECNamedCurveTable.getByName(curveName);
		curve = params.getCurve();
		order = params.getN();
		generator = new EcPoint(params.getG());
	}

	/**
	 * @return a new key pair on the current generator
	 */
	public KeyPair generateKeyPair() {
		BigInteger privateKey;
		do {
			privateKey = new BigInteger(order.bitLength(), RANDOM);
		} while (privateKey.signum() == 0 || privateKey.compareTo(order) >= 0);
		return new KeyPair(privateKey, generator.multiply(privateKey));
	}

	public EcPoint getGenerator() {
		return generator;
	}

	public void setGenerator(EcPoint generator) {
		this.generator = generator;
	}

	/**
	 * @return privateKey * publicKey
	 */
	public EcPoint computeSharedPoint(BigInteger privateKey, EcPoint publicKey) {
		return publicKey.multiply(privateKey);
	}

	/**
	 * @return the x-coordinate of privateKey * publicKey (ECDH)
	 */
	public byte[] computeSharedSecret(BigInteger privateKey, EcPoint publicKey) {
		return computeSharedPoint(privateKey, publicKey).getXCoordinate();
	}

	ECCurve getCurve() {
		return curve;
	}
}
