/*
 * Asks Microsoft Graph to create an anonymous view link for an existing OneDrive item. On success
 * it stores the link URL in shareLink, together with the item's name and size and the local file's
 * content URI. runInternal returns 0 on success and 2 when the request or its link comes back
 * null. shareLink stays null unless the result is 0.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.microsoft.graph.models.extensions.DriveItem
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.drive.CloudStorageShareLink
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.StorageType

class OneDriveCreateLink(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory,
        val requestFile: DriveUploadFile,
        val item: DriveItem,
        val shareOptions: AttachmentLinkShareOptions?): AbstractJob(context, notifier, factory) {

    var shareLink: CloudStorageShareLink? = null

    override fun runInternal(account: AccountEntity): Int {
        val graphClient = createGraph(account)
        // "view" and "anonymous" set the link type and scope; the three trailing arguments are
        // passed as null.
        val linkBuilder = graphClient.me().drive().items(item.id).createLink("view", "anonymous",null, null, null)
        // A null Permission and a Permission without a link both end with code 2 and leave
        // shareLink unset.
        val permission = linkBuilder.buildRequest().post() ?: return 2
        val link = permission.link ?: return 2

        shareLink = CloudStorageShareLink(link.webUrl, item.name, item.size, StorageType.OneDrive, requestFile.file.contentUri.toString(), requestFile.file)
        return 0
    }

}
