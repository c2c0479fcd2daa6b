package com.example.placeholder.notifications

/** Holds the push registration sync and deactivate actions, installed by [SupervisorPushRegistration]. */
object PushRegistrationHooks {
    /**
     * Both defaults do nothing until install runs, and deactivate then reports success.
     */
    private var syncAction: () -> Unit = {}
    private var deactivateAction: suspend () -> Boolean = { true }

    fun install(sync: () -> Unit, deactivate: suspend () -> Boolean) {
        this.syncAction = sync
        this.deactivateAction = deactivate
    }

    fun sync() = syncAction()

    suspend fun deactivate(): Boolean = deactivateAction()
}
