package seltato;

/**
 * holds the ephemeral public key communicated to the server as
 * well as the session key returned by SecRouter.
 */
public class SessionToken
    {
    private byte[] sessionId;
    private byte[] sessionKey;

    /**
     * The arrays are stored and returned as given, so callers share them with the token.
     */
    public SessionToken(byte[] sessionId, byte[] sessionKey)
        {
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        }

    public byte[] getSessionId()
        {
        return sessionId;
        }

    public byte[] getSessionKey()
        {
        return sessionKey;
        }
    }
