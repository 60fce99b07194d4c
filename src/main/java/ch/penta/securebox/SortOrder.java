/*
 * Sort direction for listings; AppState.reset() puts sortOrder back to ASCENDING.
 */
package ch.penta.securebox;

public enum SortOrder {
    ASCENDING,
    DESCENDING
}
