/*
 * Holds one file or folder entry as Simple XML parses it from server XML. The search, file-list,
 * favorites and file-info responses all use it as their element type. Every element is optional
 * and the root is not strict, so unknown elements are skipped. Missing elements leave fields null,
 * or zero for the primitive ones. Most values, flag-like ones included, stay as raw text that
 * callers read through getters and may replace through setters. Being Serializable, an instance
 * can be written with Java serialization, which all the String, long and int fields here support.
 */
package ch.penta.securebox.retrofit.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root( strict = false )
public class Entry implements Serializable {
    /**
     * Element names default to the field names, so each field reads the element of the same
     * lowercase name unless a name is given.
     */
    @Element( required = false )
    private String path;

    @Element( required = false )
    private String colortag;

    @Element( required = false )
    private String tagged;

    @Element( required = false )
    private String fullfilename;

    /**
     * Primitive long, so an absent fullsize element leaves 0, which looks the same as a real zero;
     * the text must parse as a number or the read fails.
     */
    @Element( required = false )
    private long fullsize;

    /**
     * Kept as the server's text, separate from the numeric fullsize; nothing here converts between
     * the two.
     */
    @Element( required = false )
    private String size;

    /**
     * Flag-like values such as this are strings, so callers compare the exact text the server
     * sends rather than testing a boolean.
     */
    @Element( required = false )
    private String issyncable;

    @Element( required = false )
    private String canfavorite;

    @Element( required = false )
    private String canupload;

    @Element ( required = false)
    private String showlockunlock;

    @Element( required = false )
    private String name;

    @Element( required = false )
    private String cansetacls;

    @Element( required = false )
    private String isshareable;

    @Element( required = false )
    private String ext;

    @Element( required = false )
    private String order;

    @Element( required = false )
    private String validity;

    @Element( required = false )
    private String isroot;

    @Element( required = false )
    private String favoritelistid;

    @Element( required = false )
    private String favoriteid;

    @Element( required = false )
    private String userfullpath;

    @Element( required = false )
    private String dirpath;

    /**
     * Three forms of the modification time arrive as separate elements (modifiediso, modified,
     * modifiedepoch) and are stored unchanged, with no parsing or cross-checking here.
     */
    @Element( required = false )
    private String modifiediso;

    @Element( required = false )
    private String showprev;

    @Element( required = false )
    private String modified;

    @Element( required = false )
    private String commented;

    /**
     * Public unlike the other fields, so it can be read or written directly as well as through
     * getModifiedEpoch and setModifiedepoch.
     */
    @Element( required = false )
    public String modifiedepoch;

    /**
     * Parsed as an int, unlike the string flags around it, so an absent element means 0 and
     * non-numeric text fails the read.
     */
    @Element( required = false )
    private int disallowpreviewdownload;

    @Element( required = false )
    private String candownload;

    @Element( required = false )
    private String highlight;

    @Element( required = false )
    private String canrename;

    /**
     * Needs an explicit name because without it the camel-case field name would be looked up as an
     * element named isShared.
     */
    @Element( name = "isshared", required = false )
    private String isShared;

    @Element( required = false )
    private String canmanageshare;

    @Element( required = false )
    private String showquickedit;

    @Element( required = false )
    private String type;

    @Element( required = false )
    private String showshareoption;

    @Element( required = false )
    private String isreshared;

    public String getCandownload() {
        return candownload;
    }

    public String getCanfavorite() {
        return canfavorite;
    }

    public String getCanmanageshare() {
        return canmanageshare;
    }

    public String getCanrename() {
        return canrename;
    }

    public String getCansetacls() {
        return cansetacls;
    }

    public String getCanupload() {
        return canupload;
    }

    /**
     * Accessors are plain pass-throughs to the fields; some names differ in case from their
     * fields, e.g. getColorTag reads colortag.
     */
    public String getColorTag() {
        return colortag;
    }

    public String getCommented() {
        return commented;
    }

    public String getDirPath() {
        return dirpath;
    }

    /**
     * Returns 0 when the disallowpreviewdownload element was absent.
     */
    public int getDisallowpreviewdownload() {
        return disallowpreviewdownload;
    }

    public String getExt() {
        return ext;
    }

    /**
     * Returns null when the favoritelistid element was absent.
     */
    public String getFavoriteListId() {
        return favoritelistid;
    }

    public String getFavoriteid() {
        return favoriteid;
    }

    public String getFullfilename() {
        return fullfilename;
    }

    /**
     * Returns 0 both when fullsize was missing and when the server sent zero.
     */
    public long getFullsize() {
        return fullsize;
    }

    public String getHighlight() {
        return highlight;
    }

    /**
     * Reads the field filled from the lowercase isshared element.
     */
    public String getIsShared() {
        return isShared;
    }

    public String getIsreshared() {
        return isreshared;
    }

    public String getIsroot() {
        return isroot;
    }

    public String getIsshareable() {
        return isshareable;
    }

    public String getIssyncable() {
        return issyncable;
    }

    public String getModified() {
        return modified;
    }

    /**
     * Returns the public modifiedepoch field, still as unparsed text.
     */
    public String getModifiedEpoch() {
        return modifiedepoch;
    }

    public String getModifiediso() {
        return modifiediso;
    }

    public String getName() {
        return name;
    }

    public String getOrder() {
        return order;
    }

    public String getPath() {
        return path;
    }

    public String getShowlockunlock() {
        return showlockunlock;
    }

    public String getShowprev() {
        return showprev;
    }

    public String getShowquickedit() {
        return showquickedit;
    }

    public String getShowshareoption() {
        return showshareoption;
    }

    public String getSize() {
        return size;
    }

    public String getTagged() {
        return tagged;
    }

    /**
     * Returned as the raw text of the type element; callers decide what each value means.
     */
    public String getType() {
        return type;
    }

    public String getUserfullpath() {
        return userfullpath;
    }

    public String getValidity() {
        return validity;
    }

    /**
     * Setters only replace the in-memory value; nothing is sent to the server or re-validated
     * here.
     */
    public void setCandownload( String candownload ) {
        this.candownload = candownload;
    }

    public void setCanfavorite( String canfavorite ) {
        this.canfavorite = canfavorite;
    }

    public void setCanmanageshare( String canmanageshare ) {
        this.canmanageshare = canmanageshare;
    }

    public void setCanrename( String canrename ) {
        this.canrename = canrename;
    }

    public void setCansetacls( String cansetacls ) {
        this.cansetacls = cansetacls;
    }

    public void setCanupload( String canupload ) {
        this.canupload = canupload;
    }

    public void setColorTag( String colortag ) {
        this.colortag = colortag;
    }

    public void setCommented( String commented ) {
        this.commented = commented;
    }

    public void setDirPath( String dirpath ) {
        this.dirpath = dirpath;
    }

    public void setDisallowpreviewdownload( int disallowpreviewdownload ) {
        this.disallowpreviewdownload = disallowpreviewdownload;
    }

    public void setExt( String ext ) {
        this.ext = ext;
    }

    public void setFavoriteid( String favoriteid ) {
        this.favoriteid = favoriteid;
    }

    public void setFavoritelistid( String favoritelistid ) {
        this.favoritelistid = favoritelistid;
    }

    public void setFullfilename( String fullfilename ) {
        this.fullfilename = fullfilename;
    }

    /**
     * Accepts any long, negatives included, with no range check.
     */
    public void setFullsize( long fullsize ) {
        this.fullsize = fullsize;
    }

    public void setHighlight( String highlight ) {
        this.highlight = highlight;
    }

    public void setIsShared( String isShared ) {
        this.isShared = isShared;
    }

    public void setIsreshared( String isreshared ) {
        this.isreshared = isreshared;
    }

    public void setIsroot( String isroot ) {
        this.isroot = isroot;
    }

    public void setIsshareable( String isshareable ) {
        this.isshareable = isshareable;
    }

    public void setIssyncable( String issyncable ) {
        this.issyncable = issyncable;
    }

    public void setModified( String modified ) {
        this.modified = modified;
    }

    /**
     * Writes the public modifiedepoch field, the same one getModifiedEpoch returns.
     */
    public void setModifiedepoch( String modifiedepoch ) {
        this.modifiedepoch = modifiedepoch;
    }

    public void setModifiediso( String modifiediso ) {
        this.modifiediso = modifiediso;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setOrder( String order ) {
        this.order = order;
    }

    public void setPath( String path ) {
        this.path = path;
    }

    public void setShowlockunlock( String showlockunlock ) {
        this.showlockunlock = showlockunlock;
    }

    public void setShowprev( String showprev ) {
        this.showprev = showprev;
    }

    public void setShowquickedit( String showquickedit ) {
        this.showquickedit = showquickedit;
    }

    public void setShowshareoption( String showshareoption ) {
        this.showshareoption = showshareoption;
    }

    public void setSize( String size ) {
        this.size = size;
    }

    public void setTagged( String tagged ) {
        this.tagged = tagged;
    }

    public void setType( String type ) {
        this.type = type;
    }

    public void setUserfullpath( String userfullpath ) {
        this.userfullpath = userfullpath;
    }

    public void setValidity( String validity ) {
        this.validity = validity;
    }
}
