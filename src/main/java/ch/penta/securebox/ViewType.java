/*
 * Kind of screen; FileListLoader passes it to FileUtils to choose the listing command.
 */
package ch.penta.securebox;

public enum ViewType {
    FILES,
    RECENT,
    FAVORITES,
    ABOUT,
    PREVIEW,
    COMMENT,
    SEARCH,
    APP_LINK_SHARE,
    INFO,
    SHARE,
    WRITE_NOTE
}
