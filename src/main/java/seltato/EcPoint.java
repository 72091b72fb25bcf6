package seltato;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

/**
 * A point on the curve of an {@link EcDomain}, e.g. a public key.
 */
public class EcPoint {

	private final ECPoint point;

	/**
	 * Parses an uncompressed point 04 || X || Y.
	 *
	 * @throws IllegalArgumentException
	 *             the bytes are no point on the curve
	 */
	public EcPoint(EcDomain domain, byte[] encoded) {
		this(domain.getCurve().decodePoint(encoded));
	}

	EcPoint(ECPoint point) {
		this.point = point.normalize();
	}

	public EcPoint multiply(BigInteger k) {
		return new EcPoint(point.multiply(k));
	}

	public EcPoint add(EcPoint other) {
		return new EcPoint(point.add(other.point));
	}

	/**
	 * @return the uncompressed encoding 04 || X || Y
	 * @throws IOException
	 *             the point is the point at infinity
	 */
	public byte[] encode() throws IOException {
		if (point.isInfinity()) {
			throw new IOException("The point at infinity has no encoding.");
		}
		return point.getEncoded(false);
	}

	/**
	 * @return the public key data object 7F49 { 06 oid, 86 04 || X || Y }
	 * @throws IOException
	 *             the point is the point at infinity
	 */
	public byte[] encodeWithOid(Asn1ObjectIdentifier oid) throws IOException {
		final TlvNode key = new TlvNode(0x7F49, oid.encode());
		key.appendValue(new TlvNode(0x86, encode()).encode());
		return key.encode();
	}

	/**
	 * @return X, big-endian at the field length
	 */
	public byte[] getXCoordinate() {
		return point.getAffineXCoord().getEncoded();
	}
}
