/*
 * Holds one profile's name, avatar, type and passcode flag.
 */
package com.quanoro.nativeapp

data class KrewProfile(
    val id: String,
    val name: String,
    val avatar: String,
    val type: String,
    val hasPasscode: Boolean,
    val isDefault: Boolean = false
)
