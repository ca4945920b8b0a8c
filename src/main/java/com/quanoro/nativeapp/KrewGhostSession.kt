/*
 * Session with a TTL in seconds and a biometric-required flag; chatId may be omitted.
 */
package com.quanoro.nativeapp

data class KrewGhostSession(
    val id: String, val chatId: String = "", val status: String,
    val ttlSeconds: Int, val requireBiometric: Boolean,
)
