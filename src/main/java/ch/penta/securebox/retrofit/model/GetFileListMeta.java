/*
 * Holds the meta block of a file listing, which Simple XML parses from the meta element of
 * GetFileListResponse. Every element is optional, so absent strings stay null, ints 0 and booleans
 * false. The getters return these values unchanged.
 */
package ch.penta.securebox.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root( strict = false )
public class GetFileListMeta {
    @Element( required = false )
    private String message;

    @Element( required = false )
    private String parentpath;

    @Element( required = false )
    private String defaultfile;

    @Element( required = false )
    private String result;

    /**
     * Primitive int, so an absent total and a total of 0 look the same to callers.
     */
    @Element( required = false )
    private int total;

    @Element( required = false )
    private String teamfolder;

    /**
     * Booleans are parsed from the element text, and a missing element leaves false.
     */
    @Element( required = false )
    private boolean enableremotedeletesync;

    @Element( required = false )
    private boolean isexternalrecyclebin;

    @Element( required = false )
    private String showshareoption;

    @Element( required = false )
    private boolean showrecyclebin;

    @Element( required = false )
    private boolean isroot;

    /**
     * These are typed, unlike Entry's string fields of the same names: cansetacls is a boolean,
     * while isshareable, canupload and candownload are ints.
     */
    @Element( name = "cansetacls", required = false )
    private boolean cansetacls;

    @Element( name = "enablerealtimesync", required = false )
    private int enablerealtimesync;

    @Element( name = "isshareable", required = false )
    private int isshareable;

    /**
     * Read from the canupload element but stored as uploadEnabled. The name value ties them
     * together, so the field can be renamed without changing parsing, but the name must stay.
     */
    @Element( name = "canupload", required = false )
    private int uploadEnabled;

    /**
     * Same pattern: the candownload element fills downloadEnabled.
     */
    @Element( name = "candownload", required = false )
    private int downloadEnabled;

    @Element( name = "realpath", required = false )
    private String realpath;

    public String getDefaultfile() {
        return defaultfile;
    }

    /**
     * Returns the int as parsed, 0 when candownload was missing; nonzero values pass through
     * untouched.
     */
    public int getDownloadEnabled() {
        return downloadEnabled;
    }

    public int getEnablerealtimesync() {
        return enablerealtimesync;
    }

    public int getIsshareable() {
        return isshareable;
    }

    public String getMessage() {
        return message;
    }

    public String getParentpath() {
        return parentpath;
    }

    public String getRealpath() {
        return realpath;
    }

    public String getResult() {
        return result;
    }

    public String getShowshareoption() {
        return showshareoption;
    }

    public String getTeamfolder() {
        return teamfolder;
    }

    public int getTotal() {
        return total;
    }

    public int getUploadEnabled() {
        return uploadEnabled;
    }

    public boolean isCansetacls() {
        return cansetacls;
    }

    public boolean isEnableremotedeletesync() {
        return enableremotedeletesync;
    }

    public boolean isIsexternalrecyclebin() {
        return isexternalrecyclebin;
    }

    public boolean isIsroot() {
        return isroot;
    }

    public boolean isShowrecyclebin() {
        return showrecyclebin;
    }
}
