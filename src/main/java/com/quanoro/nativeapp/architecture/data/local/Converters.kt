/*
 * Converts message reactions and reply previews to JSON text with Gson so Room can store them in a
 * single column, and reads that text back. Null or blank text reads as an empty reaction list or a
 * null reply. Unparseable JSON does the same, so a bad row does not break a query.
 */
package com.quanoro.nativeapp.architecture.data.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quanoro.nativeapp.architecture.domain.model.MessageReaction
import com.quanoro.nativeapp.architecture.domain.model.ReplyPreview

class Converters {
    private val gson = Gson()

    @TypeConverter
    fun reactionsToJson(value: List<MessageReaction>?): String? = value?.let(gson::toJson)

    @TypeConverter
    fun reactionsFromJson(value: String?): List<MessageReaction> {
        // A null list written by reactionsToJson comes back as an empty list, not null.
        if (value.isNullOrBlank()) return emptyList()
        return runCatching {
            // The anonymous TypeToken keeps the generic element type, which erasure would
            // otherwise lose, so Gson builds MessageReaction objects.
            gson.fromJson<List<MessageReaction>>(value, object : TypeToken<List<MessageReaction>>() {}.type)
        }.getOrDefault(emptyList())
    }

    @TypeConverter
    fun replyToJson(value: ReplyPreview?): String? = value?.let(gson::toJson)

    @TypeConverter
    fun replyFromJson(value: String?): ReplyPreview? {
        if (value.isNullOrBlank()) return null
        return runCatching { gson.fromJson(value, ReplyPreview::class.java) }.getOrNull()
    }
}
