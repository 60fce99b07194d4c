/*
 * Holds a user profile parsed from XML by Simple XML, with each field bound to the lowercase
 * element named in its annotation.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Unknown elements are ignored and none is required, so an absent tag keeps the no-argument
 * constructor's empty string or zero.
 */
@Root(strict = false)
data class Profile constructor(
        @field:Element(name = "userid", required = false)
        var userId: String,

        @field:Element(name = "username", required = false)
        var userName: String,

        @field:Element(name = "emailid", required = false)
        var emailId: String,

        @field:Element(name = "status", required = false)
        var status: Int,

        @field:Element(name = "displayname", required = false)
        var displayName: String,

        @field:Element(name = "sizelimit", required = false)
        var sizeLimit: Long,

        @field:Element(name = "hasprofileimage", required = false)
        var hasProfileImage: String)  {

        // Default constructor.
        constructor() :
        this("", "", "", 0, "", 0, "")
}
