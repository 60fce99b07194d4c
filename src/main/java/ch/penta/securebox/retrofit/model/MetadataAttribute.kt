/*
 * Plain holder for one metadata attribute, of which only value can change after construction.
 */
package ch.penta.securebox.retrofit.model

data class MetadataAttribute constructor(
        val id: String,
        val name: String,
        val description: String,
        var value: String,
        val attributeType: String,
        val enumValues: String,
        val isEditable: Boolean,
        val setId: String)
