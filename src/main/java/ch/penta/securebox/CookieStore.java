package ch.penta.securebox;

import java.net.CookieManager;

/**
 * Holds one CookieManager for the whole process through the holder idiom.
 */
public class CookieStore {
    public CookieManager cookieManager;

    /**
     * Static singleton instance
     */
    private static class CookieStoreHolder {
        /**
         * Static singleton instance of CookieStore.
         */
        private static final CookieStore instance = new CookieStore();
    }

    /**
     * Private constructor for singleton
     */
    private CookieStore() {
        // Prevent form the reflection api.
        if (CookieStoreHolder.instance != null) {
            // Any second construction, such as by reflection, fails here.
            throw new IllegalStateException("Already instantiated");
        } else {
            this.cookieManager = new CookieManager();
        }
    }

    public static CookieStore getInstance() {
        return CookieStoreHolder.instance;
    }
}
