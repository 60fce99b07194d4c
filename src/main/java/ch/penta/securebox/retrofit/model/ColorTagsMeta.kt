/*
 * Maps color-tag set metadata from XML, reading the write element into canWrite as an Int; the
 * no-argument constructor defaults missing elements to empty strings and 0.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class ColorTagsMeta(
    @field:Element(name = "setId", required = false)
    var setId: String,
    @field:Element(name = "write", required = false)
    var canWrite: Int,
    @field:Element(name = "attributeId", required = false)
    var attributeId: String
) {
    constructor() : this(
        "",
        0,
        ""
    )
}
