/*
 * Deserializes a colortags document into an optional meta element plus the color entries listed
 * directly under the root. Because strict is false, the parser skips any other child elements that
 * are not mapped here.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.ColorTag
import ch.penta.securebox.retrofit.model.ColorTagsMeta
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "colortags", strict = false)
class GetColorTagsResponse @JvmOverloads constructor(
        @field:Element(name = "meta", required = false) var meta: ColorTagsMeta = ColorTagsMeta(),
        @field:ElementList(entry = "color", inline = true, required = false) var colorTags: MutableList<ColorTag> = mutableListOf()) {
}
