/*
 * Looks up a file with the upload's display name in the Attachments folder under the OneDrive
 * root, fetching only its id and name, and keeps it in resultFile. A missing item maps to code
 * 65622, whether the response is null or Graph answers with HTTP 404. Any other Graph service
 * error is rethrown.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context
import android.net.Uri

import com.microsoft.graph.http.GraphServiceException
import com.microsoft.graph.models.extensions.DriveItem
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.drive.DriveUploadFile

class OneDriveFindFile(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory,
        val file: DriveUploadFile): AbstractJob(context, notifier, factory) {

    var resultFile: DriveItem? = null

    /**
     * Returning false for every exception opts this lookup out of the base job's try-sync
     * handling.
     */
    override fun isTrySyncAtException(e: Exception?): Boolean {
        return false
    }

    override fun runInternal(account: AccountEntity): Int {
        val graphClient = createGraph(account)
        try {
            // The name is URI-encoded so it stays one path segment; for example "a b.pdf" becomes
            // "a%20b.pdf" and a "/" in the name is escaped too.
            val requestBuilder = graphClient.me().drive().items("root").itemWithPath("Attachments/${Uri.encode(file.displayName)}")
            val driveItem = requestBuilder.buildRequest().select("id,name").get() ?: return 65622
            resultFile = driveItem
            return 0
        } catch (e: GraphServiceException) {
            if (e.responseCode == 404) {
                return 65622
            }
            throw e
        }
    }
}
