/*
 * A HashMap from string keys to string values; ServerAccount converts to and from it.
 */
package ch.penta.securebox;

import java.util.HashMap;

public class AccountProperties extends HashMap<String, String> {

}
