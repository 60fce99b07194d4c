/*
 * Reads the optional ispublic element into an Int, which is zero when the element is absent.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class ShareMeta (
    @field:Element(name = "ispublic", required = false)
    var ispublic: Int
) {
    constructor() : this(0)
}
