/*
 * Maps one XML comment element onto a read-only object. Simple XML sets the private fields by
 * reflection, and each getter just returns one of them. A missing who, text or id element fails
 * the read.
 */
package ch.penta.securebox.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Comment {
    @Element( name = "who" )
    private String who;
    @Element( name = "when", required = false )
    private String when;
    /**
     * Boxed Long, so a missing whents element stays null instead of zero.
     */
    @Element( name = "whents", required = false )
    private Long whenTs;
    @Element( name = "text" )
    private String text;
    @Element( name = "id" )
    private String id;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getWhen() {
        return when;
    }

    public Long getWhenTs() {
        return whenTs;
    }

    public String getWho() {
        return who;
    }
}
