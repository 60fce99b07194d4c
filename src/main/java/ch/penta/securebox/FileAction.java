/*
 * The current file-operation mode; AppState.reset() puts fileOperation back to NORMAL.
 */
package ch.penta.securebox;

public enum FileAction {
    NORMAL,
    EDIT,
    PASTE,
    UPLOAD
}
