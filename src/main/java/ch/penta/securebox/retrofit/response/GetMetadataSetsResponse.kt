/*
 * Parses a metadatasets document into a TotalMeta from the meta element and a MetadataValue for
 * each metadataset entry placed inline under the root. Missing parts keep their empty defaults.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.MetadataValue
import ch.penta.securebox.retrofit.model.TotalMeta
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "metadatasets", strict = false)
class GetMetadataSetsResponse @JvmOverloads constructor(
        @field:Element(name = "meta", required = false) var meta: TotalMeta = TotalMeta(),
        @field:ElementList(entry = "metadataset", inline = true, required = false) var metadataSets: MutableList<MetadataValue> = mutableListOf()) {
}
