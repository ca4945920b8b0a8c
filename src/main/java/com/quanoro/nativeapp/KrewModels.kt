/*
 * Orders chat messages by time, turns a message into a reply preview, derives a display label and
 * image URL for a preview, and merges a locally held preview with a freshly received one. Messages
 * sort by creation time, then by the number after an "m" id prefix when both messages have one,
 * otherwise by id text.
 */
package com.quanoro.nativeapp

private fun KrewMessage.serverSequence(): Long? {
    // Gives the number after a leading "m", or null if the prefix is absent or the rest is not a
    // valid Long; "m42" gives 42, "m4x" gives null.
    val rawId = id.takeIf { it.startsWith("m") }?.removePrefix("m") ?: return null
    return rawId.toLongOrNull()
}

/**
 * Equal timestamps compare numerically, so "m9" sorts before "m10", which plain string order would
 * reverse; if either id lacks a sequence, ids compare as strings.
 */
fun krewMessageChronologicalComparator(): Comparator<KrewMessage> = compareBy<KrewMessage> { it.createdAtMs }
    .thenComparator { left, right ->
        val leftSequence = left.serverSequence()
        val rightSequence = right.serverSequence()
        if (leftSequence != null && rightSequence != null) {
            leftSequence.compareTo(rightSequence)
        } else {
            left.id.compareTo(right.id)
        }
    }

fun KrewMessage.toReplyPreview(): KrewReply =
    KrewReply(
        id = id,
        fromMe = fromMe,
        text = text,
        type = type,
        mediaUrl = mediaUrl,
        thumbnailUrl = thumbnailUrl,
        feedMediaUrl = feedMediaUrl,
        feedMediaType = feedMediaType,
        feedTitle = feedTitle,
        fileName = fileName,
        mimeType = mimeType,
        senderName = senderName,
    )

fun KrewReply.previewLabel(): String {
    // Matching ignores case; unknown types show the text, or the type with its first letter
    // capitalized, so "poll" gives "Poll".
    return when (type.lowercase()) {
        "audio" -> "Voice message"
        "document", "file" -> fileName?.takeIf { it.isNotBlank() } ?: text.ifBlank { "Document" }
        "feed", "post" -> feedTitle?.takeIf { it.isNotBlank() } ?: "Post"
        "gif" -> "GIF"
        "image" -> "Photo"
        "sticker" -> "Sticker"
        "text" -> text.ifBlank { "Message" }
        "video" -> "Video"
        "voice" -> "Voice message"
        else -> text.ifBlank { type.replaceFirstChar { char -> char.uppercase() } }
    }
}

/**
 * Tries thumbnail, then main media, then feed media; yields null when all three are null or blank.
 */
fun KrewReply.previewMediaUrl(): String? =
    thumbnailUrl?.takeIf { it.isNotBlank() }
        ?: mediaUrl?.takeIf { it.isNotBlank() }
        ?: feedMediaUrl?.takeIf { it.isNotBlank() }

/**
 * Either side being null yields the other; two non-blank ids that differ mean a different reply,
 * so fresh wins outright.
 */
fun mergeReplyPreview(local: KrewReply?, fresh: KrewReply?): KrewReply? {
    if (local == null) {
        return fresh
    }
    if (fresh == null) {
        return local
    }
    if (
        local.id.isNotBlank() &&
        fresh.id.isNotBlank() &&
        local.id != fresh.id
    ) {
        return fresh
    }
    // Fresh values win, with blank strings and null optionals filled from local; fromMe always
    // comes from fresh.
    return fresh.copy(
        id = fresh.id.ifBlank { local.id },
        text = fresh.text.ifBlank { local.text },
        type = fresh.type.ifBlank { local.type },
        mediaUrl = fresh.mediaUrl ?: local.mediaUrl,
        thumbnailUrl = fresh.thumbnailUrl ?: local.thumbnailUrl,
        feedMediaUrl = fresh.feedMediaUrl ?: local.feedMediaUrl,
        feedMediaType = fresh.feedMediaType ?: local.feedMediaType,
        feedTitle = fresh.feedTitle ?: local.feedTitle,
        fileName = fresh.fileName ?: local.fileName,
        mimeType = fresh.mimeType ?: local.mimeType,
        senderName = fresh.senderName ?: local.senderName,
    )
}
