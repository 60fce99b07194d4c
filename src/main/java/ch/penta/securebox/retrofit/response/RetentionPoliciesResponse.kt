/*
 * Reads an assignedpolicies document, turning each inline assignedpolicy child into a
 * RetentionPolicy. Unknown elements are ignored because strict is false.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.RetentionPolicy
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "assignedpolicies", strict = false)
class RetentionPoliciesResponse @JvmOverloads constructor(
        @field:ElementList(entry = "assignedpolicy", inline = true, required = false) var policies: MutableList<RetentionPolicy> = mutableListOf()) {
}
