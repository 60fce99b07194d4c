/*
 * Wraps a single optional value element from XML; the no-argument constructor leaves it an empty
 * string when absent.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class EmailSubject(
    @field:Element(name = "value", required = false)
    var value: String
) {
    constructor() : this(
        ""
    )
}
