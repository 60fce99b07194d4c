/*
 * Parses a metadatavalues document, reading meta as a TotalMeta and each metadatasetvalue child of
 * the root as a MetadataValue. This is the same item type GetMetadataSetsResponse uses, and absent
 * elements leave the defaults.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.MetadataValue
import ch.penta.securebox.retrofit.model.TotalMeta
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "metadatavalues", strict = false)
class GetMetadataValuesResponse @JvmOverloads constructor(
        @field:Element(name = "meta", required = false) var meta: TotalMeta = TotalMeta(),
        @field:ElementList(entry = "metadatasetvalue", inline = true, required = false) var metadataValues: MutableList<MetadataValue> = mutableListOf()) {
}
