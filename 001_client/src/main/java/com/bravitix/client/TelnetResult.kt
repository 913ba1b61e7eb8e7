package com.bravitix.client

/**
 * One call's output. msdp and responses hold only what was found in that call's bytes.
 */
data class TelnetResult(
    val text:      String,
    val msdp:      Map<String, String>,
    val responses: List<ByteArray>   // bytes to write back to the server
)
