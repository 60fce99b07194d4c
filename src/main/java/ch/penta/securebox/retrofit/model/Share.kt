/*
 * Holds one share record read from an XML response through the Simple XML framework. Each
 * constructor parameter is a mutable property whose backing field is bound to a lowercase XML
 * element, so the framework fills the fields directly by reflection. Every element is optional,
 * and every parameter has a default, so Kotlin also generates a no-argument constructor that the
 * framework can use before it sets the fields. Permission and state flags are kept as integers,
 * defaulting to 0, not as booleans.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Because strict is false, elements in the response that match no field are ignored instead of
 * failing the parse. Because each element has required = false, a missing one leaves that property
 * at its default: empty string, 0 or 0L, so callers cannot tell an absent value from an explicit
 * zero or blank. The last two properties, password and isPrivate, have no element annotation, so
 * they are not bound to any XML element and keep whatever the app assigns.
 */
@Root(strict = false)
data class Share(
        @field:Element(name = "shareid", required = false) var shareId: String = "",
        @field:Element(name = "sharename", required = false) var shareName: String = "",
        @field:Element(name = "sharelocation", required = false) var shareLocation: String = "",
        @field:Element(name = "readablelocation", required = false) var readableLocation: String = "",
        @field:Element(name = "shareurl", required = false) var shareUrl: String = "",
        @field:Element(name = "sharedobjname", required = false) var sharedObjName: String = "",
        @field:Element(name = "viewmode", required = false) var viewMode: String = "",
        @field:Element(name = "validityperiod", required = false) var validityPeriod: String = "",
        @field:Element(name = "sharesizelimit", required = false) var shareSizeLimit: Long = 0L,
        @field:Element(name = "maxdownloads", required = false) var maxDownloads: Int = 0,
        @field:Element(name = "downloadcount", required = false) var downloadCount: Int = 0,
        @field:Element(name = "viewsize", required = false) var viewSize: Long = 0L,
        @field:Element(name = "thumbsize", required = false) var thumbSize: Long = 0L,
        @field:Element(name = "allowpublicaccess", required = false) var isPublicAccessAllowed: Int = 0,
        @field:Element(name = "allowpublicupload", required = false) var isPublicUploadAllowed: Int = 0,
        @field:Element(name = "allowpublicviewonly", required = false) var isPublicViewOnlyAllowed: Int = 0,
        @field:Element(name = "allowpublicuploadonly", required = false) var isPublicUploadOnlyAllowed: Int = 0,
        @field:Element(name = "isdir", required = false) var isDir: Int = 0,
        @field:Element(name = "isvalid", required = false) var isValid: Int = 0,
        @field:Element(name = "createddate", required = false) var createdDate: String = "",
        @field:Element(name = "createdts", required = false) var createdTs: Long = 0L,
        @field:Element(name = "allowedit", required = false) var isEditAllowed: Int = 0,
        @field:Element(name = "allowdelete", required = false) var isDeleteAllowed: Int = 0,
        @field:Element(name = "allowsync", required = false) var isSyncAllowed: Int = 0,
        @field:Element(name = "allowshare", required = false) var isShareAllowed: Int = 0,
        @field:Element(name = "shareowner", required = false) var shareOwner: String = "",
        @field:Element(name = "hidenotifications", required = false) var isNotificationHidden: Int = 0,
        @field:Element(name = "ispublicsecure", required = false) var isPublicSecure: Int = 0,
        @field:Element(name = "defaultfile", required = false) var defaultFile: String = "",
        @field:Element(name = "lastaccessdts", required = false) var lastAccessTs: Long = 0L,
        @field:Element(name = "lastaccess", required = false) var lastAccess: String = "",
        @field:Element(name = "recentactivitycount", required = false) var recentActivityCount: Int = 0,
        var password: String = "",
        var isPrivate: Boolean = false
)
