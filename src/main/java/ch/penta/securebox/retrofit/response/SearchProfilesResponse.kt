/*
 * Maps the profile children of a profiles root onto Profile objects; if there are no entries, the
 * result is an empty mutable list.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.Profile
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "profiles", strict = false)
class SearchProfilesResponse @JvmOverloads constructor(
        @field:ElementList(entry = "profile", inline = true, required = false) var profiles: MutableList<Profile> = mutableListOf()) {
}
