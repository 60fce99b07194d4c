/*
 * Parses a permissions root into one optional Permission, whose fields are small ints plus the
 * shareowner text. A missing permission element leaves getPermission returning null.
 */
package ch.penta.securebox.retrofit.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "permissions", strict = false)
public class GetAccessDetailsResponse {
    @Element( required = false, name = "permission" )
    private Permission permission;

    public Permission getPermission() {
        return permission;
    }

    @Root(strict = false )
    public static class Permission {
        /**
         * Each int field reads 0 when its element is absent, so an absent element and an explicit
         * 0 look the same to callers.
         */
        @Element( required = false )
        private int emailnotifications;
        @Element( required = false )
        private int read;
        @Element( required = false )
        private int share;
        @Element( required = false )
        private int sync;
        @Element( required = false )
        private int write;
        @Element( required = false )
        private int issharedtoyou;
        @Element( required = false )
        private String shareowner;

        public int getEmailnotifications() {
            return emailnotifications;
        }

        public int getIssharedtoyou() {
            return issharedtoyou;
        }

        public int getRead() {
            return read;
        }

        public int getShare() {
            return share;
        }

        public String getShareowner() {
            return shareowner;
        }

        /**
         * Named getSyncEnabled, though it returns the field read from the sync element.
         */
        public int getSyncEnabled() {
            return sync;
        }

        public int getWrite() {
            return write;
        }
    }
}
