package ch.penta.securebox.components

/**
 * The Kotlin screens also name the message bar without its outer class.
 */
typealias MessageBar = SnackbarHelper.MessageBar
