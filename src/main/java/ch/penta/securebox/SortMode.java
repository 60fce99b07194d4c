/*
 * Sort key for listings; AppState.reset() puts sortMode back to SORT_ALPHA.
 */
package ch.penta.securebox;

public enum SortMode {
    SORT_ALPHA,
    SORT_SIZE,
    SORT_DATE
}
