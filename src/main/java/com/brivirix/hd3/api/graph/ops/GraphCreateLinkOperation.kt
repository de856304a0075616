/*
 * Shares a file through OneDrive in three ordered steps: find a display name the drive lookup
 * accepts, upload under that name, then request a share link for the uploaded item. Failures
 * surface as MSGraphCommonException, and shareOptions apply only to the link step.
 */
package com.brivirix.hd3.api.graph.ops

import android.content.Context

import com.microsoft.graph.models.extensions.DriveItem
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.job.OneDriveCreateLink
import com.brivirix.hd3.api.graph.job.OneDriveFindFile
import com.brivirix.hd3.api.graph.job.OneDriveUploadFilesJob
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.drive.CloudShareLink
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.utils.FileExtUtils

class GraphCreateLinkOperation(
    context: Context,
    account: AccountEntity,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory,
    val shareOptions: AttachmentLinkShareOptions?) : GraphOperation(context, account, commandAlarm, domainFactory) {

    @Throws(MSGraphCommonException::class)
    fun execute(file: DriveUploadFile): CloudShareLink {
        val targetFile = checkExistFile(file)
        val driveFile = uploadFile(targetFile) ?: throw MSGraphCommonException("UploadFailed", 2)
        // The link job receives the caller's original file together with the DriveItem the upload
        // returned, not the renamed copy.
        return createShareLink(file, driveFile, shareOptions)
    }

    @Throws(MSGraphCommonException::class)
    private fun createShareLink(file: DriveUploadFile, driveFile: DriveItem, options: AttachmentLinkShareOptions?): CloudShareLink {
        val job = OneDriveCreateLink(mContext, this, mDomainFactory, file, driveFile, options)

        try {
            val status = job.run(mAccount, null)

            if (status != 0) {
                throw MSGraphCommonException("Failed fileFile", status)
            }

            return job.shareLink ?: throw MSGraphCommonException("Failed createShareLink", 2)
        } catch (e: Exception) {
            // MSGraphCommonException thrown in the try above is also caught here, so every failure
            // leaves as a new exception wrapping the original cause.
            LogTimber.wtf(e)
            throw MSGraphCommonException("Failed fileFile", e)
        }
    }

    private fun uploadFile(file: DriveUploadFile): DriveItem? {
        val job = OneDriveUploadFilesJob(mContext, this, mDomainFactory, file)
        // Exceptions from the upload job reach execute unwrapped. A nonzero status becomes null,
        // which execute turns into an exception with status 2.
        val status = job.run(mAccount, null)

        if (status == 0) {
            return job.driveItem
        }

        return null
    }

    // Looks for a name not yet taken on the drive, appending _1, _2, ... to the base name
    private fun checkExistFile(file: DriveUploadFile): DriveUploadFile {
        var checkFile = file

        for (i in 0 until 10) {
            val job = OneDriveFindFile(mContext, this, mDomainFactory, checkFile)

            val status = try {
                job.run(mAccount, null)
            } catch (e: MSGraphCommonException) {
                // Status codes 403 and 507 are rethrown unchanged, keeping their code; any other
                // code is wrapped.
                if (e.statusCode == 403 || e.statusCode == 507) {
                    throw e
                }

                 throw MSGraphCommonException("Failed checkExistFile", e)
            } catch (e: Exception) {
                LogTimber.wtf(e)
                throw MSGraphCommonException("Failed checkExistFile", e)
            }

            // Only status 65622 accepts the current candidate name. Any other status moves on to
            // the next suffix.
            if (status == 65622) {
                return checkFile
            }

            val ext = FileExtUtils.getFilenameExtension(file.displayName).let {
                if (it != "") ".$it" else ""
            }

            // Each candidate is built from the original display name, so suffixes never stack.
            // substringBefore cuts at the first dot: "a.b.pdf" with extension "pdf" gives
            // "a_1.pdf".
            val fileOnly = file.displayName.substringBefore('.')
            val openName = "${fileOnly}_${i+ 1}$ext"
            checkFile = checkFile.copy(displayName = openName)
        }

        // The ten lookups cover the original name and suffixes _1 through _9. If none is accepted,
        // the method fails with status 2.
        throw MSGraphCommonException("Failed checkExistFile", 2)
    }
}
