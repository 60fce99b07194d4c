/*
 * Holds one activity-stream entry read from XML by Simple XML; strict = false lets unknown
 * elements be skipped, and every element is optional.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class ActivityStreamRecord(
    @field:Element(name = "path", required = false)
    var path: String,
    @field:Element(name = "isfile", required = false)
    var isFile: String,
    @field:Element(name = "parent", required = false)
    var parent: String,
    @field:Element(name = "actioncode", required = false)
    var actionCode: Int,
    @field:Element(name = "who", required = false)
    var who: String,
    @field:Element(name = "whents", required = false)
    var whents: Long,
    @field:Element(name = "hasprofileimage", required = false)
    var hasProfileImage: Int
) {
    /**
     * The no-argument constructor gives the deserializer an instance to fill field by field; any
     * absent element keeps its default, an empty string or zero.
     */
    constructor() : this(
        "",
        "",
        "",
        0,
        "",
        0L,
        0)
}
