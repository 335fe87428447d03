package cl.solrotec.isci.transportinspector.account.session

/**
 * The account a sign-in provider returned: its access token, the provider's user id, the provider
 * type ("FACEBOOK", "GOOGLE"), the display name, e-mail and photo URI.
 */
class AccountInfo(val token: String, val id: String, val type: String, val name: String, val email: String, val uri: String) {
    val accessToken get() = token
    val userId get() = id
    /**
     * sessionName is the provider's user id, the same value as userId, not the display name.
     */
    val sessionName get() = id
    val photoUri get() = uri
    val avatarUrl get() = uri
}
