/*
 * Maps one user's XML permission entry onto Boolean flags, with the read element stored as view
 * and the write element as upload.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class User (
    @field:Element(name = "name", required = false)
    var name: String,
    @field:Element(name = "read", required = false)
    var view: Boolean,
    @field:Element(name = "write", required = false)
    var upload: Boolean,
    @field:Element(name = "sync", required = false)
    var sync: Boolean,
    @field:Element(name = "share", required = false)
    var share: Boolean,
    @field:Element(name = "download", required = false)
    var download: Boolean,
    @field:Element(name = "disallowdelete", required = false)
    var disallowDelete: Boolean,
    @field:Element(name = "allowmanage", required = false)
    var allowManage: Boolean
) {
    /**
     * Absent elements keep these defaults: view and download start true and every other flag
     * starts false. So a response that leaves out read or download still yields that permission as
     * granted.
     */
    constructor() : this("", true, false, false, false, true,false, false)
}
