/*
 * Holds one group record parsed from XML by the Simple XML framework, with each field filled from
 * the element named in its annotation. Tag names do not always match property names: read fills
 * view, and write fills upload. The everyone-group and remove-members-on-sync flags arrive as
 * integers, while the permission tags are booleans.
 */
package ch.penta.securebox.retrofit.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Non-strict parsing skips unknown elements, and no element is required, so a missing tag keeps
 * the no-argument constructor's value: empty strings and zeros, view and download true, and every
 * other permission false.
 */
@Root(strict = false)
data class Group constructor(
        @field:Element(name = "groupid", required = false)
        var groupId: String,

        @field:Element(name = "groupname", required = false)
        var groupName: String,

        @field:Element(name = "emailid", required = false)
        var emailid: String,

        @field:Element(name = "createdon", required = false)
        var createdOn: String,

        @field:Element(name = "createdonts", required = false)
        var createdOnTs: Long,

        @field:Element(name = "autosyncgroup", required = false)
        var autoSyncGroup: String,

        @field:Element(name = "removemembersonsync", required = false)
        var removeMembersOnSync: Int,

        @field:Element(name = "everyonegroup", required = false)
        var isEveryoneGroup: Int,

        @field:Element(name = "membercount", required = false)
        var memberCount: Int,

        @field:Element(name = "read", required = false)
        var view: Boolean,

        @field:Element(name = "write", required = false)
        var upload: Boolean,

        @field:Element(name = "sync", required = false)
        var sync: Boolean,

        @field:Element(name = "share", required = false)
        var share: Boolean,

        @field:Element(name = "download", required = false)
        var download: Boolean,

        @field:Element(name = "disallowdelete", required = false)
        var disallowDelete: Boolean,

        @field:Element(name = "allowmanage", required = false)
        var allowManage: Boolean)  {

        // Default constructor.
        constructor() :
        this("", "", "", "",  0, "", 0, 0, 0, true, false, false, false, true, false, false)
}
