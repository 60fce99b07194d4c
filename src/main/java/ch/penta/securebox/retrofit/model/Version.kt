/*
 * Maps one version entry of an XML response onto string fields; sizes, byte counts and timestamps
 * are kept as text and not parsed.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class Version (
    @field:Element(name = "versionnumber", required = false)
    var versionNumber: String,
    @field:Element(name = "size", required = false)
    var size: String?,
    @field:Element(name = "how", required = false)
    var how: String?,
    @field:Element(name = "createdon", required = false)
    var createdOn: String?,
    @field:Element(name = "createdby", required = false)
    var createdBy: String?,
    @field:Element(name = "filename", required = false)
    var fileName: String?,
    @field:Element(name = "sizeinbytes", required = false)
    var sizeInBytes: String?,
    @field:Element(name = "fileid", required = false)
    var fileId: String?,
    @field:Element(name = "versionedon", required = false)
    var versionedOn: String?
) {
    /**
     * Every field starts as an empty string. This constructor never supplies null, although all
     * fields except versionNumber have nullable types.
     */
    constructor() : this("","","","","", "","","", "")
}
