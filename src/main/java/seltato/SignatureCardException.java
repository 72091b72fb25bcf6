package seltato;

/**
 * A SeltaToException with a retryable flag. SignatureCertCheckThread decides its retries by
 * status, not by this flag.
 */
public class SignatureCardException extends SeltaToException {

    private boolean retryable;

    public SignatureCardException(int status, boolean retryable, String message) {
        super(status, message);
        this.retryable = retryable;
    }

    public SignatureCardException(boolean retryable, String message) {
        super(message);
        this.retryable = retryable;
    }

    @Override
    public int getStatus() {
        return super.getStatus();
    }

    /**
     * Returns the retryable flag given at construction.
     */
    public boolean isRetryable() {
        return this.retryable;
    }
}
