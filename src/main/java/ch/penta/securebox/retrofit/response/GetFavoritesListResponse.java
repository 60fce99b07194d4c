/*
 * Parses an xml root whose entry children become Entry objects; the list is public and stays null
 * when there are no entries.
 */
package ch.penta.securebox.retrofit.response;

import ch.penta.securebox.retrofit.model.Entry;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "xml", strict = false)
public class GetFavoritesListResponse {
    @ElementList( entry = "entry", inline = true, required = false )
    public List<Entry> entries;

    public List<Entry> getEntries() {
        return entries;
    }
}
