/*
 * Parses a file listing: the optional meta element becomes a GetFileListMeta and each entry child
 * becomes an Entry. Either may be null when absent, and entries is public as well as returned by
 * getEntries.
 */
package ch.penta.securebox.retrofit.response;

import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.model.GetFileListMeta;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "entries", strict = false)
public class GetFileListResponse {

    @Element(name = "meta", required = false)
    private GetFileListMeta meta;

    @ElementList(entry = "entry", inline = true, required = false)
    public List<Entry> entries;

    public List<Entry> getEntries() {
        return entries;
    }

    public GetFileListMeta getMeta() {
        return meta;
    }
}
