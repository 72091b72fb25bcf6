package seltato;

/**
 * TLS settings handed to a SocketHttpConnection. The TLS socket uses the JVM's trust store, so
 * there are no settings of its own.
 */
public class SslParams
{
}
