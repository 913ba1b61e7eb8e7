package com.bravitix.client

import java.util.UUID

/**
 * 自定义频道数据类
 * @param id 唯一标识
 * @param name 频道名称
 * @param patternString 正则表达式字符串
 * @param createdAt 创建时间
 * @param enabled 是否启用
 */
data class CustomChannel(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val patternString: String,
    val createdAt: Long = System.currentTimeMillis(),
    val enabled: Boolean = true
) {
    // 首次访问时编译正则表达式并缓存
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
     * 检查正则表达式是否有效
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
