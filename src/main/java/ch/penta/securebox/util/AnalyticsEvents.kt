package ch.penta.securebox.util

/**
 * Entry points for reporting analytics events. The calls currently record nothing.
 */
class AnalyticsEvents {

    companion object {
        @JvmStatic
        fun logEvent(eventName: String) {
            // Intentionally does nothing.
        }

        @JvmStatic
        fun logLogin(loginMethod: String) {
            // Intentionally does nothing.
        }

        @JvmStatic
        fun logFileType(fileType: String) {
            // Intentionally does nothing.
        }
    }
}
