/*
 * Maps a diskusage XML root onto its optional usage element, which stays a fresh Usage() when that
 * element is absent.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.Usage
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "diskusage", strict = false)
class DiskUsageResponse @JvmOverloads constructor(
        @field:Element(name = "usage", required = false) var usage: Usage = Usage()) {
}
