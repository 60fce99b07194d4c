/*
 * Turns the share elements directly under a shares root into Share objects, defaulting to an empty
 * list when none appear.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.Share
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "shares", strict = false)
class ShareListResponse @JvmOverloads constructor(
        @field:ElementList(entry = "share", inline = true, required = false) var shares: MutableList<Share> = mutableListOf()) {
}
