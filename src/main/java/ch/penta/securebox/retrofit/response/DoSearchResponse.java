/*
 * Parses a search result made of an optional meta element, which carries the search status and
 * parameters, and entry elements parsed into Entry objects. Both parts are optional, so callers
 * must handle a null meta or a null entries list.
 */
package ch.penta.securebox.retrofit.response;

import ch.penta.securebox.retrofit.model.Entry;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "entries" , strict = false)
public class DoSearchResponse {
    @Element( required = false )
    private Meta meta;

    /**
     * Inline list: entry elements are direct children of the root with no wrapping list element;
     * when none appear the field stays null rather than empty.
     */
    @ElementList(entry = "entry", inline = true, required = false)
    private List<Entry> entries;

    public List<Entry> getEntries() {
        return entries;
    }

    public Meta getMeta() {
        return meta;
    }

    /**
     * Static nested class, so Simple XML can create it without an outer instance; all its elements
     * are optional.
     */
    @Root(strict = false)
    public static class Meta {
        @Element( name = "status", required = false )
        private String status;

        /**
         * Numeric fields are primitives, so each absent one reads as 0, and text that is not a
         * number fails the whole read.
         */
        @Element( name = "completedtime", required = false )
        private long completedTime;

        @Element( name = "modifiedstart", required = false )
        private long modifiedstart;

        @Element( name = "modifiedend", required = false )
        private long modifiedend;

        @Element( name = "minsize", required = false )
        private long minsize;

        @Element( name = "maxsize", required = false )
        private long maxsize;

        /**
         * total and totalmatch come from separate elements and are not compared or combined here.
         */
        @Element( name = "total", required = false )
        private int total;

        /**
         * The explicit name maps the lowercase searchstring element onto the camel-case field.
         */
        @Element( name = "searchstring", required = false )
        private String searchString;

        @Element( name = "statusmessage", required = false )
        private String statusmessage;

        @Element( name = "totalmatch", required = false )
        private int totalmatch;

        @Element( name = "location", required = false )
        private String location;

        @Element( name = "id", required = false )
        private String id;

        public long getCompletedTime() {
            return completedTime;
        }

        public String getId() {
            return id;
        }

        public String getLocation() {
            return location;
        }

        public long getMaxsize() {
            return maxsize;
        }

        public long getMinsize() {
            return minsize;
        }

        public long getModifiedend() {
            return modifiedend;
        }

        public long getModifiedstart() {
            return modifiedstart;
        }

        public String getSearchString() {
            return searchString;
        }

        public String getStatus() {
            return status;
        }

        public String getStatusmessage() {
            return statusmessage;
        }

        public int getTotal() {
            return total;
        }

        /**
         * Returns 0 when totalmatch was absent.
         */
        public int getTotalmatch() {
            return totalmatch;
        }
    }
}
