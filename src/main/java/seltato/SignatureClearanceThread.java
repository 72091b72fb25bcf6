/*
 * Runs one clearance session for a card slot as a chain of user steps: an optional confirmation to
 * sign without attribute certificate, displays of the clearance time and of the signature count,
 * up to three signature PIN attempts, an optional decryption confirmation with its PIN, and the
 * mass-signature confirmation. Setting cancelled, by cancel or by a refusal with status 602, skips
 * every later prompt and attempt. Only when nothing was cancelled and no PIN step failed does it
 * start a new SignatureCertCheckThread and block until that checker reports. Every run ends by
 * notifying threads waiting on the card slot and releasing the card.
 */
package seltato;

import java.util.Date;

/**
 * This thread asks the user at the card reader to confirm the signature clearance
 * and to enter the PINs. On success it starts a SignatureCertCheckThread to
 * verify the signature certificate in a given interval.
 */
public class SignatureClearanceThread extends Thread {

    private CardSlot signatureCard;
    private volatile boolean cancelled = false;
    /**
     * Rounded down to whole hours by run when it is a day or more, and that rounded value also
     * sets the checker's deadline.
     */
    private long clearanceMinutes; // in minutes
    private int signatureCount;
    /**
     * Gates both the time display, together with clearanceMinutes above 0, and the final
     * mass-signature confirmation.
     */
    private boolean signatureClearance;
    private boolean decryptionAllowed = false;
    private DisplayCapable userPrompt;
    private boolean withoutAttrCert;

    private int validityDays;
    private long checkIntervalMillis;
    private Date expiryDate;
    private boolean ocspEnabled;

    public SignatureClearanceThread(CardSlot signatureCard, int clearanceMinutes, boolean signatureClearance,
                                    int signatureCount, boolean withoutAttrCert, Date expiryDate, boolean decryptionAllowed,
                                    DisplayCapable userPrompt, ClearanceSettings clearanceSettings) {
        this.signatureCard = signatureCard;
        this.clearanceMinutes = clearanceMinutes;
        this.signatureClearance = signatureClearance;
        this.signatureCount = signatureCount;
        this.withoutAttrCert = withoutAttrCert;

        this.userPrompt = userPrompt;

        this.expiryDate = expiryDate;
        this.decryptionAllowed = decryptionAllowed;

        // Without settings the checker gets 0 alert days, which turns the expiry warning off, an
        // interval of -1, which it replaces by its one-day default, and no OCSP requirement.
        this.validityDays = clearanceSettings == null ? 0 : clearanceSettings.getValidityDays();
        // Multiplied by 1000L, so the product is computed in long.
        this.checkIntervalMillis = clearanceSettings == null ? -1 : clearanceSettings.getCheckIntervalSeconds() * 1000L;
        this.ocspEnabled = clearanceSettings != null && clearanceSettings.isOcspEnabled();
    }

    /**
     * Only sets the flag; each loop tests it before the next prompt or PIN attempt, and this call
     * does not interrupt a prompt already on display.
     */
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {

        // Retries every second for any status except 602, which cancels the session and so skips
        // every later step.
        if (withoutAttrCert) {
            while (!cancelled) {
                try {
                    userPrompt.displayAndConfirm("Freig. ohne AZrt");
                    break;
                } catch (SeltaToException e) {
                    Logger.logException(e);
                    int s = e.getStatus();
                    if (s == 602) {
                        Logger.error("User denied to sign without the missing attribute certificate at " + signatureCard +
                                ": " + e);
                        this.cancelled = true;
                        break;
                    } else {
                        Logger.warning("Cannot get user's commitment to sign without the missing attribute certificate at " +
                                signatureCard + ": " + e + ". Trying again.");
                    }
                }

                try {
                    Thread.sleep(1000);
                    // ask again in 1 second
                } catch (InterruptedException e) {
                    Logger.warning("Interrupted while waiting for the next trial to get user's commitment to sign " +
                            "without attribute certificate at the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }
        }

        // The time display appears only for a time-limited clearance; with 0 minutes no text is
        // built and nothing is shown.
        if (this.signatureClearance && this.clearanceMinutes > 0) {
            String msg = null;
            // Examples: 90 minutes show "Freig. 1h:30min", 5 minutes show "Freig. 0h:05min".
            if (this.clearanceMinutes < 24 * 60) {
                // less than 24 hours: show hours and minutes of clearance
                long hours = this.clearanceMinutes / 60;

                String min = Long.toString(this.clearanceMinutes % 60);
                if (min.length() < 2) {
                    min = "0" + min;
                }

                msg = "Freig. " + hours + "h:" + min + "min";
            } else {
                // a day or more: round down to whole hours, show days and hours
                this.clearanceMinutes = (this.clearanceMinutes / 60) * 60;
                // 1530 minutes become 1500, giving days 1 and hours 25 % 24 = 1, shown as "Freig.
                // 1T:01h"; the deadline later uses the 1500.
                long days = this.clearanceMinutes / (24 * 60);
                String hours = Long.toString((this.clearanceMinutes / 60) % 24);
                if (hours.length() < 2) {
                    hours = "0" + hours;
                }
                msg = "Freig. " + days + "T:" + hours + "h";
            }

            // show to the user that the signature clearance is granted
            while (!cancelled) {
                try {
                    userPrompt.displayAndConfirm(msg);
                    break;
                } catch (SeltaToException e) {
                    Logger.logException(e);
                    int s = e.getStatus();
                    if (s == 602) {
                        Logger.error("User denied the signature time clearance at " + signatureCard + ": " + e);
                        this.cancelled = true;
                        break;
                    } else {
                        Logger.warning("Cannot get user's signature time commitment from " + signatureCard +
                                ": " + e + ". Trying again.");
                    }
                }
                try {
                    Thread.sleep(1000); // wait and try display again
                } catch (InterruptedException e) {
                    Logger.warning("Interrupted while waiting for the next trial to get user's signature clearance " +
                            "at the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }
        }

        // Shown only when a signature count above zero was given; the value is displayed here, not
        // stored or enforced.
        if (this.signatureCount > 0) {
            // a counter for the count of signatures is active
            String msg = "Freig.";
            // Spacing depends on size: 500 gives "Freig. 500 Sig", 250000 gives "Freig.
            // 250000Sig", and 2000000 gives "Freig.2000000Sig".
            if (this.signatureCount < 1000000) {
                msg = msg + " ";
            }
            msg += this.signatureCount;
            if (this.signatureCount < 100000) {
                msg += " ";
            }
            msg += "Sig";

            while (!cancelled) {
                try {
                    userPrompt.displayAndConfirm(msg);
                    break;
                } catch (SeltaToException e) {
                    Logger.logException(e);
                    int s = e.getStatus();
                    if (s == 602) {
                        Logger.error("User denied the signature count clearance at " + signatureCard + ": " + e);
                        this.cancelled = true;
                        break;
                    } else {
                        Logger.warning("Cannot get user's signature count commitment from " + signatureCard +
                                ": " + e + ". Trying again.");
                    }
                }
                try {
                    Thread.sleep(1000);
                    // ask again in 1 second
                } catch (InterruptedException e) {
                    Logger.warning("Interrupted while waiting for the next trial to get user's signature count clearance at " +
                            "the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }
        }

        Exception verifyException = null;
        if (!this.cancelled) {
            // Up to three attempts; verifyException is cleared at the start of each, so it is null
            // after a success and holds the last error after three failures. A wrong PIN (603) and
            // any other error both use up an attempt.
            for (int i = 0; i < 3 && !this.cancelled; i++) {
                verifyException = null;
                try {
                    // Success breaks out with verifyException null, which lets the decryption and
                    // confirmation steps run.
                    this.signatureCard.verifySignaturePin();
                    break;
                } catch (SeltaToException e) {
                    Logger.logException(e);
                    int s = e.getStatus();
                    if (s == 603) {
                        Logger.warning("Wrong signature PIN entered at " + signatureCard + ": " + e +
                                ". Try again. Mind the PIN error counter! Remove this card if you cannot remember the signature PIN.");
                    } else if (s == 602) {
                        Logger.error("User denied to enter the signature PIN at " + signatureCard + " " + e);
                        // Breaks before verifyException is set, but the cancelled check at the end
                        // takes precedence anyway.
                        this.cancelled = true;
                        break;
                    }
                    verifyException = e;
                } catch (Exception e) {
                    Logger.logException(e);
                    verifyException = e;
                }

                Logger.warning("Cannot verify signature PIN of smart card in " + signatureCard +
                        ", because of a technical problem " + verifyException + ". Retrying.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.warning("Interrupted while waiting for the next trial to verify the user's " +
                            "signature PIN at the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }
        }

        Exception decryptionException = null;
        // The decryption steps run only when the card slot needs a decryption PIN and the caller
        // allowed decryption; otherwise decryptionException stays null.
        if (!this.cancelled && this.signatureCard.isDecryptionPinRequired() && this.decryptionAllowed) {
            // Like the other confirmations, this prompt repeats every second until it is
            // confirmed, refused with 602, or cancelled; a refusal also skips the decryption PIN
            // attempts.
            while (!this.cancelled) {
                try {
                    userPrompt.displayAndConfirm("Freigabe Decrypt");
                    break;
                } catch (SeltaToException e) {
                    Logger.logException(e);
                    int s = e.getStatus();
                    if (s == 602) {
                        Logger.error("User denied to to allow decryption at " + signatureCard + " " + e);
                        this.cancelled = true;
                        break;
                    } else {
                        Logger.warning("Cannot get user's commitment for decryption at card reader " + signatureCard +
                                ": " + e + ". Trying again.");
                    }
                }

                try {
                    Thread.sleep(1000);
                    // ask again in 1 second
                } catch (InterruptedException e) {
                    Logger.warning("Interrupted while waiting for the next trial to get user's commitment for decryption " +
                            "at the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }

            // Same three-attempt rule as the signature PIN, with decryptionException holding the last failure.
            for (int i = 0; i < 3 && !this.cancelled; i++) {
                Logger.info(" ********   ATTENTION: please enter the PIN of your DECRYPTION key on " +
                        this.signatureCard);

                decryptionException = null;
                try {
                    this.signatureCard.verifyDecryptionPin(null);
                    Logger.info("Decryption PIN ok for smart card in " + signatureCard);
                    break;
                } catch (SeltaToException e) {
                    Logger.logException(e);
                    int s = e.getStatus();
                    if (s == 603) {
                        Logger.warning("Wrong decryption PIN entered at " + signatureCard + " " + e +
                                ". Try again. Mind the PIN error counter! Remove this card if you cannot remember the decryption PIN.");
                    } else if (s == 602) {
                        Logger.error("User denied to enter the decryption PIN at " + signatureCard + " " + e);
                        this.cancelled = true;
                        break;
                    }
                    decryptionException = e;
                } catch (Exception e) {
                    Logger.logException(e);
                    decryptionException = e;
                }

                Logger.warning("Cannot verify decryption PIN of smart card in " + signatureCard +
                        ", because of a technical problem " + decryptionException + ". Retrying.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.warning("Interrupted while waiting for the next trial to verify the user's decryption PIN " +
                            "at the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }
        }

        // The final go-ahead for mass signing is asked whenever signatureClearance is set, whether
        // or not the time display was shown.
        if (this.signatureClearance) {
            while (!this.cancelled) {
                try {
                    userPrompt.displayAndConfirm("Massensign. OK?");
                    break;
                } catch (SeltaToException e) {
                    Logger.logException(e);
                    int s = e.getStatus();
                    if (s == 602) {
                        Logger.error("User denied to confim that the mass signature is allowed to begin at " + this.signatureCard + ": " + e);
                        this.cancelled = true;
                        break;
                    } else {
                        Logger.warning("Cannot get user's commitment to begin the mass signature at " +
                                this.signatureCard + ": " + e + ". Trying again.");
                    }
                }

                try {
                    Thread.sleep(1000); // ask again in 1 second
                } catch (InterruptedException e) {
                    Logger.warning("Interrupted while waiting for the next trial to get user's commitment " +
                            "for mass signature at the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }
        }

        // Outcomes are checked in priority order: a cancellation outranks a PIN failure, and a
        // signature PIN failure outranks a decryption PIN failure; the checker starts only when
        // all are clear.
        if (this.cancelled) {
            // the user denied one of the requests
            Logger.warning("Remove the card from " + this.signatureCard + " and reinsert it to ask the user again for permission");
        } else if (verifyException != null) {
            // signature PIN verification failed due to an exception
            Logger.error("Failed 3 times to verify signature PIN of smart card in " +
                    this.signatureCard + ". Remove the card and reinsert to try again.");
        } else if (decryptionException != null) {
            // decryption PIN verification failed due to an exception
            Logger.error("Failed 3 times to verify decryption PIN of smart card in " +
                    this.signatureCard + ". Remove the card and reinsert to try again.");
        } else { // successful end of clearance thread

            // All the user's questions are answered with yes/ok, the signature pin has been correctly entered.
            // Finally check signature certificate at regular intervals.

            SignatureCertCheckThread oldThread = this.signatureCard.getSignatureCertCheck();
            // Stopping the previous checker makes its loop exit without its end-of-clearance
            // block, so it does not lock the sign unit or reset the clearance of the session
            // started here.
            if (null != oldThread) {
                oldThread.stopChecking();
            }

            SignatureCertCheckThread certCheckThread = null;
            Date clearanceStart = new Date();
            // The deadline is now plus clearanceMinutes in milliseconds, computed in long, e.g. 90
            // minutes gives now + 5,400,000.
            certCheckThread = new SignatureCertCheckThread(this.signatureCard,
                    System.currentTimeMillis() + this.clearanceMinutes * 60 * 1000,
                    this.ocspEnabled, validityDays, expiryDate, checkIntervalMillis);
            certCheckThread.start();
            this.signatureCard.setSignatureCertCheck(certCheckThread);
            // setClearanceEnd gets the current time taken before the checker started; the checker
            // sets it back to null when the clearance ends.
            this.signatureCard.setClearanceEnd(clearanceStart);

            Logger.fine("Waiting for the result of the first revocation check of the sign unit.");
            // wait() needs the checker's monitor; isFinished is asked before each wait, so a result
            // that came before this thread got the monitor is not missed.
            synchronized (certCheckThread) {
                // The outer loop only resumes waiting after an interrupt; the inner loop keeps
                // waiting through any wake-up that comes without a result.
                while (true) {
                    try {
                        while (!certCheckThread.isFinished()) {
                            certCheckThread.wait();
                        }
                        break;
                    } catch (InterruptedException e) {
                        Logger.logException(e);
                        Logger.log("interrupted in wait for OCSP check");
                        try {
                            this.signatureCard.lockSignUnit();
                        } catch (Exception e2) {
                            Logger.logException(e2);
                        }
                    }
                }

                // Called while still holding the checker's monitor, and only after the checker has
                // reported.
                this.signatureCard.onRevocationChecked();
            }
        }

        // wake up threads waiting on the card slot
        synchronized (signatureCard) {
            // Runs on every outcome, cancelled or not, so threads waiting on the slot's monitor
            // are woken before the card is released.
            signatureCard.notifyAll();
        }

        this.signatureCard.releaseCard();
    }
}
