/*
 * Contract for session reporters: each reports SessionDetails, says whether it is enabled, and
 * names its ProviderType.
 */
package app.session

interface SessionDataProvider {
    enum class ProviderType {
        CRASHLYTICS, PERFORMANCE, MATT_SAYS_HI
    }

    fun reportSession(data: SessionDetails)

    fun isEnabled(): Boolean

    fun getProviderType(): ProviderType

    data class SessionDetails(val sessionId: String)
}
