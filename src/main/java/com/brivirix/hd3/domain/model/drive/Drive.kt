/*
 * Describes a OneDrive upload: a local file wrapped for reading, the display name it is uploaded
 * under, and the share link that comes back and still carries the file.
 */
package com.brivirix.hd3.domain.model.drive

import android.net.Uri
import java.io.BufferedInputStream
import java.io.File

enum class StorageType { OneDrive }

/** A local file to upload. */
class LocalFile(private val file: File) {
    val contentUri: Uri
        get() = Uri.fromFile(file)

    /**
     * Each call opens a new stream, which the caller must close.
     */
    fun newBufferedInputStream(): BufferedInputStream = file.inputStream().buffered()

    fun length(): Long = file.length()
}

data class DriveUploadFile(val displayName: String, val file: LocalFile)

interface CloudShareLink

data class CloudStorageShareLink(
    val webUrl: String?,
    val name: String?,
    val size: Long?,
    val storageType: StorageType,
    val contentUri: String,
    val file: LocalFile
) : CloudShareLink
