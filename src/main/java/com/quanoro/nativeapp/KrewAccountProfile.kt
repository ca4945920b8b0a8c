/*
 * Immutable account profile record; showPresence defaults to true when callers omit it.
 */
package com.quanoro.nativeapp

data class KrewAccountProfile(
    val id: String,
    val name: String,
    val handle: String,
    val bio: String,
    val avatar: String,
    val phone: String,
    val countryCode: String,
    val showPresence: Boolean = true,
)
