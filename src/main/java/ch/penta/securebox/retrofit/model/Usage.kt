/*
 * Maps storage usage XML onto fields: usage and limit stay as the server's text, while percent and
 * the file and folder counts are read as Int.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(strict = false)
data class Usage (
    @field:Element(name = "storageusage", required = false)
    var usage: String,
    @field:Element(name = "sizelimit", required = false)
    var limit: String,
    @field:Element(name = "usagepercent", required = false)
    var percent: Int,
    @field:Element(name = "totalfiles", required = false)
    var totalFiles: Int,
    @field:Element(name = "totalfolders", required = false)
    var totalFolders: Int
) {
    /**
     * These defaults remain for any missing element: empty strings and zero counts.
     */
    constructor() : this("", "", 0, 0, 0)
}
