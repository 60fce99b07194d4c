/*
 * An ArrayList of AccountProperties maps, holding file listings, remote commands and viewer
 * images.
 */
package ch.penta.securebox;

import java.util.ArrayList;

public class AccountList extends ArrayList<AccountProperties> {

}
