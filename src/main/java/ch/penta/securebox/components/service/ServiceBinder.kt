package ch.penta.securebox.components.service

import android.content.Context

/**
 * Holds the application context from the moment MainActivity starts.
 */
class ServiceBinder private constructor() {

    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    companion object {
        @JvmField
        val instance = ServiceBinder()
    }
}
