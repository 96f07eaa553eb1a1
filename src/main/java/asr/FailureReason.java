package asr;

/**
 * Why a recognition did not finish: no network, the request never reached the server, or the
 * server is slow.
 */
public enum FailureReason {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    NET_SETI,
    NE_DOEHALO,
    SERVER_MEDLENNYY
}
