/*
 * Pairs a file with a MIME string and a separate type string.
 */
package com.quanoro.nativeapp

import java.io.File

data class FileAttachment(val file: File, val mime: String, val type: String)
