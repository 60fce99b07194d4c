/*
 * Holds group search results as a TotalMeta from the optional meta element and the group entries
 * inline under the groups root. ShareGroupsResponse reads the same root name without the meta
 * element.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.Group
import ch.penta.securebox.retrofit.model.TotalMeta
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "groups", strict = false)
class SearchGroupsResponse @JvmOverloads constructor(
        @field:Element(name = "meta", required = false) var meta: TotalMeta = TotalMeta(),
        @field:ElementList(entry = "group", inline = true, required = false) var groups: MutableList<Group> = mutableListOf()) {
}
