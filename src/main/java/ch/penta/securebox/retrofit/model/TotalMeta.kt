/*
 * Reads the optional total element of a response, which is zero when the element is absent.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class TotalMeta (
    @field:Element(name = "total", required = false)
    var total: Int
) {
    constructor() : this(0)
}
