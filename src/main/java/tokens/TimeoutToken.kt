/* A session token whose expiry is scheduled; identity is by value. */
package tokens

data class TimeoutToken(val value: String)
