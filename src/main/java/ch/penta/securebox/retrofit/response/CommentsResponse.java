/*
 * Parses a comments root into a list of Comment objects, one per comment element directly under
 * the root; the list stays null when none appear.
 */
package ch.penta.securebox.retrofit.response;

import ch.penta.securebox.retrofit.model.Comment;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "comments", strict = false)
public class CommentsResponse {
    @ElementList( entry = "comment", inline = true, required = false )
    private List<Comment> comments;

    public List<Comment> getComments() {
        return comments;
    }
}
