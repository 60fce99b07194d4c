/*
 * Parses a searchterms root into SearchTerm objects, one per searchterm child, each holding only
 * its term text. The list stays null when no searchterm appears.
 */
package ch.penta.securebox.retrofit.response;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "searchterms", strict = false)
public class SearchTermResponse {
    @ElementList( entry = "searchterm", inline = true, required = false )
    private List<SearchTerm> searchTerms;

    public List<SearchTerm> getSearchTerms() {
        return searchTerms;
    }

    @Root( strict = false )
    public static class SearchTerm {
        /**
         * Optional, so a searchterm without a term yields null.
         */
        @Element(name = "term", required = false)
        private String term;

        public String getTerm() {
            return term;
        }
    }
}
