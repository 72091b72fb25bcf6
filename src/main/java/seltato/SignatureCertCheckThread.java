/*
 * Background daemon that watches the signature certificate for the length of one signature
 * clearance and then ends that clearance. Until the deadline passes or stopChecking is called, it
 * wakes every 5 seconds, rechecks the certificate once per check interval, hands any OCSP response
 * to the card slot and may warn about a coming expiry. The first valid result sets resultReady and
 * notifies waiters on this thread object, which is how SignatureClearanceThread learns the
 * outcome. An invalid state or a check failure that is not retried ends the loop early; unless the
 * checker was stopped, the loop's end locks the sign unit, clears the clearance end and also
 * notifies.
 */
package seltato;

import java.util.Date;

/**
 * This thread controls that clearance time of the signature card ends at the right time,
 * and checks the certificate validity and revocation state in regular intervals.
 */
class SignatureCertCheckThread extends Thread {

    private CardSlot signatureCard;

    /**
     * Absolute time in epoch milliseconds; the loop runs only while it is still ahead.
     */
    private long deadline;
    private volatile boolean running = true;
    private long expiryMillis;
    private long lastCheckTime;
    private long lastWarningTime;
    private long checkIntervalMillis;
    private Date expiryDate;
    private boolean resultReady = false;
    private boolean requireOcsp;

    /**
     * While true, each 5-second pass checks again without waiting for the interval, and failures
     * are no longer reported to the card slot.
     */
    private boolean retryingOcsp = false;

    public SignatureCertCheckThread(CardSlot signatureCard, long deadline, boolean requireOcsp,
                                    long certificateExpiryAlertDays, Date signCertExpiryDate, long checkIntervalMillis) {
        this.setDaemon(true);
        this.signatureCard = signatureCard;
        this.deadline = deadline;
        this.requireOcsp = requireOcsp;

        SmartCard smartCard = null == signatureCard ? null : signatureCard.getCard();

        // With 30 alert days and an expiry at time T, expiryMillis is T minus 2,592,000,000 ms;
        // with 0 or fewer days it stays 0 and no expiry warning is given. signCertExpiryDate must
        // not be null when the days are positive.
        if (certificateExpiryAlertDays > 0) {
            this.expiryMillis = signCertExpiryDate.getTime() - certificateExpiryAlertDays * 24 * 60 * 60 * 1000;
            this.expiryDate = signCertExpiryDate;
        }

        this.checkIntervalMillis = checkIntervalMillis < 1000 ? 24 * 60 * 60 * 1000 : checkIntervalMillis;
        // less than a second: use the default of one day

        Logger.fine("Will check the signature certificate in " + signatureCard + " every " +
                this.checkIntervalMillis / 1000 + " seconds.");
    }

    /**
     * Only clears the flag; the loop stops at its next condition test and then skips the
     * end-of-clearance block, so a checker stopped while looping does not lock the sign unit.
     */
    public void stopChecking() {
        this.running = false;
    }

    /**
     * Returns true once a check result is available or the clearance time has ended.
     */
    public boolean isFinished() {
        return this.resultReady;
    }

    @Override
    public void run() {
        while (this.running && this.deadline - System.currentTimeMillis() > 0) {
            // lastCheckTime starts at 0, so the first pass always checks; after that a check runs
            // once the interval has passed, seen in 5-second steps, e.g. an interval of 60,000 ms
            // gives roughly 60 to 65 seconds between checks.
            if (this.retryingOcsp || System.currentTimeMillis() - this.lastCheckTime > this.checkIntervalMillis) {
                this.lastCheckTime = System.currentTimeMillis();

                // lastWarningTime is reset whenever a day has passed, even before the alert time
                // is reached, so the first warning can come up to about a day after expiryMillis.
                if (this.expiryMillis > 0 && this.lastWarningTime + 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
                    // at most once per day send a message that the certificate will expire
                    this.lastWarningTime = System.currentTimeMillis();
                    if (this.expiryMillis - System.currentTimeMillis() < 0) {
                        String msg = "The signature certificate of " + this.signatureCard + " is expiring at " + this.expiryDate + ".";
                        Logger.warning(msg);
                        this.signatureCard.reportProblem(msg);
                    }
                }

                int certState = 0;
                boolean ocspFinished = false;
                try {
                    // Only the first RevocationResult is used: its state selects the outcome
                    // below, and its response, if not null, is stored on the card slot.
                    RevocationResult[] revChecks = this.signatureCard.checkSignatureCertificate(this.requireOcsp);
                    certState = revChecks[0].getState();

                    byte[] sigCertOcspResponse = revChecks[0].getResponse();
                    if (null != sigCertOcspResponse) {
                        this.signatureCard.storeOcspResponse(sigCertOcspResponse);
                    }

                    ocspFinished = true;
                    this.retryingOcsp = false;
                } catch (SignatureCardException e) {
                    Logger.logException(e);
                    String msg = "The validity of the signature certificate in " +
                            this.signatureCard + " could not be checked: " + e;
                    Logger.warning(msg);

                    if (!this.retryingOcsp) {
                        this.signatureCard.reportProblem(msg);
                    }

                    int s = e.getStatus();
                    // Statuses 313 and 318 are retried only after a valid result has already
                    // released the waiter; before that, or for any other status, the loop ends and
                    // the clearance stops, which also releases the waiter.
                    if ((s == 313 || s == 318) && isFinished()) {
                        Logger.warning("Connection to OCSP responder has been interrupted - OCSP request will be repeated.");
                        this.retryingOcsp = true;
                    } else {
                        break;
                    }
                }

                if (ocspFinished) {
                    String problem = null;
                    boolean valid = false;
                    switch (certState) {
                        case 1:
                            problem = " is not issued by a trusted certificate authority.";
                            break;

                        case 2:
                            problem = " is not known in the trust center which issued the certificate.";
                            break;

                        case 3:
                            problem = " was revoked according to OCSP.";
                            break;

                        case 4:
                            Logger.info("The signature certificate in " + this.signatureCard + " is valid according to OCSP.");
                            valid = true;
                            break;

                        case 5:
                            problem = " was revoked according to a CRL.";
                            break;

                        case 6:
                            Logger.info("The signature certificate in " + this.signatureCard + " is valid according to CRL.");
                            valid = true;
                            break;

                        case 7:
                            Logger.info("The signature certificate in " + this.signatureCard + " was issued by a trusted CA, but has not been checked for revocation.");
                            valid = true;
                            break;

                        default:
                            problem = " has an unknown revocation state: " + certState;
                            break;
                    }

                    // States 4, 6 and 7 count as valid; any other state, including unknown ones,
                    // is reported and ends the clearance through the block after the loop.
                    if (!valid) {
                        String msg = "The signature certificate in " + this.signatureCard + problem + " Please remove.";
                        Logger.warning(msg);
                        this.signatureCard.reportProblem(msg);
                        break; // from while loop to finish signature clearance
                    } else {
                        synchronized (this) {
                            this.resultReady = true;
                            this.notifyAll();
                        }
                    }
                }
            }

            // An interrupt only shortens the sleep and is logged; the loop goes on.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }

        // clearance time is over.
        if (this.running) {
            // Reached at the deadline or after a break for a failure or an invalid state, but not
            // after stopChecking.
            Logger.info("Signature clearance time of " + this.signatureCard + " has ended.");

            try {
                this.signatureCard.lockSignUnit();
            } catch (Exception e) {
                Logger.error("Cannot lock sign unit, but signature clearance time has ended." + e);
                Logger.logException(e);
            }
            this.signatureCard.setClearanceEnd(null);
            synchronized (this) {
                // Set here too, so a waiter is released when no check succeeded, e.g. a 0-minute
                // clearance whose deadline has passed, also when lockSignUnit throws.
                this.resultReady = true;
                this.notifyAll();
            }
        }
    }
}
