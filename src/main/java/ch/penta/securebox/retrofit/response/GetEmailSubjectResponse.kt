/*
 * Takes the single setting element from a config document as the subject, keeping a default
 * EmailSubject when the element is missing.
 */
package ch.penta.securebox.retrofit.response

import ch.penta.securebox.retrofit.model.EmailSubject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "config", strict = false)
class GetEmailSubjectResponse @JvmOverloads constructor(
        @field:Element(name = "setting", required = false) var subject: EmailSubject = EmailSubject()) {
}
