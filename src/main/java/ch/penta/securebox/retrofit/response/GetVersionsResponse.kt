/*
 * Collects the version elements found directly under a versions root into a mutable list, which is
 * empty when none arrive.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.Version
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "versions", strict = false)
class GetVersionsResponse @JvmOverloads constructor(
        @field:ElementList(entry = "version", inline = true, required = false) var versions: MutableList<Version> = mutableListOf()) {
}
