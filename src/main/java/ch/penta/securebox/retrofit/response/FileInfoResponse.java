/*
 * Parses a fileinfo root holding one required entry element, whose absence fails the read.
 */
package ch.penta.securebox.retrofit.response;

import ch.penta.securebox.retrofit.model.Entry;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name= "fileinfo", strict = false)
public class FileInfoResponse {
    @Element( name = "entry" )
    private Entry entry;

    public Entry getEntry() {
        return entry;
    }
}
