/*
 * Layout choice held in AppState; its constructor starts with TABLET_LAYOUT.
 */
package ch.penta.securebox;

public enum LayoutType {
    PHONE_LAYOUT,
    TABLET_LAYOUT
}
