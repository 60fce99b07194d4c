/*
 * Declares an empty final class with no fields or methods.
 */
package ch.penta.securebox.fragment;

public final class SortOrderSwitchMapOne {
}
