/*
 * Uploads a local file to Attachments/<encoded display name> under the OneDrive root by opening a
 * Graph upload session and sending the file in chunks with ChunkedUploadProvider. The callback
 * stores the created DriveItem in driveItem. Client failures and IOExceptions are rethrown as
 * MSGraphResponseException. The input stream is opened before the upload and closed in finally
 * whatever the outcome. The job returns 0 whenever no exception escapes.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context
import android.net.Uri

import com.microsoft.graph.concurrency.ChunkedUploadProvider
import com.microsoft.graph.concurrency.IProgressCallback
import com.microsoft.graph.core.ClientException
import com.microsoft.graph.models.extensions.DriveItem
import com.microsoft.graph.models.extensions.DriveItemUploadableProperties
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.graph.exception.MSGraphResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.drive.DriveUploadFile

import java.io.IOException

class OneDriveUploadFilesJob(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory,
        val file: DriveUploadFile): AbstractJob(context, notifier, factory) {

    var driveItem: DriveItem? = null

    override fun isTrySyncAtException(e: Exception?): Boolean {
        return false
    }

    override fun runInternal(account: AccountEntity): Int {
        val graphClient = createGraph(account)
        // The progress callback does nothing; driveItem is set only when the success callback
        // runs, and a failure is thrown like an IOException.
        val callback = object: IProgressCallback<DriveItem> {
            override fun progress(current: Long, max: Long) {
            }

            override fun success(result: DriveItem) {
                driveItem = result
            }

            override fun failure(ex: ClientException) {
                throw MSGraphResponseException(ex)
            }
        }

        // Empty properties: nothing beyond the target path is specified for the upload session.
        val uploadProperties = DriveItemUploadableProperties()
        val uploadSession = graphClient.me().drive().items("root").itemWithPath("Attachments/${Uri.encode(file.displayName)}").createUploadSession(uploadProperties).buildRequest().post()
        val stream = file.file.newBufferedInputStream()
        // file.file.length() is the total byte count the provider uses to split the stream into
        // ranges, so it must match what the stream yields.
        val uploadProvider = ChunkedUploadProvider(uploadSession, graphClient, stream, file.file.length(), DriveItem::class.java)
        try {
            // The chunk size is 10 × 320 × 1024 = 3,276,800 bytes, a multiple of the 320 KiB unit
            // that Graph upload sessions require; null means no extra request options.
            uploadProvider.upload(null, callback, 10 * 320 * 1024)
        } catch (ex: IOException) {
            ex.printStackTrace()
            // Wrapping gives callers the same exception type as a failure reported through the
            // callback.
            throw MSGraphResponseException(ex)
        } finally {
            // Closing in finally releases the file stream even when the upload throws.
            stream.close()
        }
        return 0
    }

}
