/*
 * Holds a retention policy parsed from XML by Simple XML; every element is optional, so a missing
 * one keeps its default.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * With strict set to false, the parser skips XML elements that have no matching field.
 */
@Root(strict = false)
data class RetentionPolicy (
    @field:Element(name = "name", required = false)
    var name: String,
    @field:Element(name = "description", required = false)
    var description: String,
    @field:Element(name = "expiry_date_local", required = false)
    var expiry_date_local: String,
    @field:Element(name = "expiry_date_ts", required = false)
    var expiry_date_ts: String,
    @field:Element(name = "is_effective", required = false)
    var is_effective: Int
) {
    /**
     * Simple XML creates the object through this no-argument constructor and then sets the
     * annotated fields.
     */
    constructor() : this("", "", "", "", 0)
}
