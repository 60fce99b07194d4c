/*
 * Deserializes a users document into a ShareMeta from its optional meta element and User objects
 * from the inline user entries. @JvmOverloads also emits a no-argument constructor that uses these
 * defaults.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.ShareMeta
import ch.penta.securebox.retrofit.model.User
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "users", strict = false)
class ShareUsersResponse @JvmOverloads constructor(
        @field:Element(name = "meta", required = false) var meta: ShareMeta = ShareMeta(),
        @field:ElementList(entry = "user", inline = true, required = false) var users: MutableList<User> = mutableListOf()) {
}
