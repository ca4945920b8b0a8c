/*
 * A ViewModel that fetches chats through the KrewApi it is given.
 */
package com.quanoro.nativeapp

import androidx.lifecycle.ViewModel

class KrewViewModel(private val api: KrewApi) : ViewModel() {
    /**
     * Returns the api's Result as it is, including failures.
     */
    suspend fun loadChats(): Result<List<KrewChat>> = api.loadChats()
}
