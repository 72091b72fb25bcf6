package seltato;

/**
 * Holds the session that runs in this program and the configuration of its dialogs.
 */
public final class AuthenticatorRegistry {

    private static AuthenticatorHandler handler;

    private static DialogConfig dialogConfig;

    private AuthenticatorRegistry() {
    }

    /**
     * @param session the session, which replaces any earlier one
     */
    public static synchronized void register(AuthenticatorHandler session) {
        handler = session;
    }

    public static synchronized void setDialogConfig(DialogConfig config) {
        dialogConfig = config;
    }
}
