/*
 * Maps a color tag's optional label and value elements from XML; the no-argument constructor
 * supplies empty strings when elements are absent.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class ColorTag(
    @field:Element(name = "label", required = false)
    var label: String,
    @field:Element(name = "value", required = false)
    var value: String
) {
    constructor() : this(
        "",
        ""
    )
}
