/*
 * Reads a groups document as a flat list of inline group entries. Because strict is false, any
 * meta element is ignored.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.Group
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "groups", strict = false)
class ShareGroupsResponse @JvmOverloads constructor(
        @field:ElementList(entry = "group", inline = true, required = false) var groups: MutableList<Group> = mutableListOf()) {
}
