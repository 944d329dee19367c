// Small working replacement for the RuStore push SDK, which no registry serves: init() ties it
// to the app, getToken() hands over a push token made once per install and kept in the
// stand-in's own preferences, or a failure when init() was not called.
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import java.util.UUID
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException

object RuStorePushClient {
    private var app: Application? = null

    @JvmStatic
    fun init(application: Application, projectId: String) {
        // projectId is ignored here; the real RuStore client registers with that project.
        app = application
    }

    @JvmStatic
    fun getToken(): Task<String> {
        val context = app ?: return Task.failed(RuStorePushClientException("RuStorePushClient.init was not called"))
        val prefs = context.getSharedPreferences("rustore_push_client", Context.MODE_PRIVATE)
        // The token is a local random UUID rather than one issued by RuStore's push service.
        val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).apply()
        }
        return Task.succeeded(token)
    }
}

/** A finished result: listeners added to it are called at once. */
class Task<T> private constructor(private val result: T?, private val error: Throwable?) {

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener(result as T)
        return this
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        if (error != null) listener(error)
        return this
    }

    companion object {
        fun <T> succeeded(result: T) = Task(result, null)
        fun <T> failed(error: Throwable) = Task<T>(null, error)
    }
}
