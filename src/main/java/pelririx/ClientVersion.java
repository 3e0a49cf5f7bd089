package pelririx;

/**
 * Single source of truth for the client version.
 */
public final class ClientVersion {

    /** Current client version. */
    public static final String VERSION = "2.5.2";

    /**
     * Holds constants only and is never instantiated.
     */
    private ClientVersion() { }
}
