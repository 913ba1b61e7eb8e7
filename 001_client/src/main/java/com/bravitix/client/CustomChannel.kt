package com.bravitix.client

import java.util.UUID

/**
 * A user-defined chat channel.
 * @param id unique id
 * @param name channel name
 * @param patternString regular expression string
 * @param createdAt creation time
 * @param enabled whether the channel is enabled
 */
data class CustomChannel(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val patternString: String,
    val createdAt: Long = System.currentTimeMillis(),
    val enabled: Boolean = true
) {
    // The regex is compiled on first access and cached
    @Transient
    private var cachedPattern: Regex? = null
    
    /**
     * Compiled case-insensitively on first read; an invalid patternString throws here on every
     * read, since nothing is cached until compilation succeeds.
     */
    val pattern: Regex
        get() {
            if (cachedPattern == null) {
                cachedPattern = patternString.toRegex(RegexOption.IGNORE_CASE)
            }
            return cachedPattern!!
        }
    
    /**
     * Checks whether the regular expression is valid.
     */
    fun isValid(): Boolean {
        // Validity means the pattern compiles; compiling also fills the cache for later matches.
        return try {
            pattern
            true
        } catch (e: Exception) {
            false
        }
    }
}
