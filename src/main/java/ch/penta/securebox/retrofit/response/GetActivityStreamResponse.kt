/*
 * Reads an activities XML document whose activitystreamrecord elements sit directly under the
 * root, because the list is inline; when there are no records, the list stays empty.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.ActivityStreamRecord
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "activities", strict = false)
class GetActivityStreamResponse @JvmOverloads constructor(
        @field:ElementList(entry = "activitystreamrecord", inline = true, required = false) var activities: MutableList<ActivityStreamRecord> = mutableListOf()) {
}
