/*
 * Outcomes that CancelClassifier assigns and maps to message resources.
 */
package asr;

public enum CancelReason {
    SVOY_POVTOR,
    OTMENA_S_UVEDOMLENIYA,
    OBRYV,
    NE_OTMENA;
}
