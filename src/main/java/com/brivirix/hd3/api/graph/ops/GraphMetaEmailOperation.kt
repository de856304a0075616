/*
 * Pages through a mailbox's metadata sync, running one MetaEmailSyncJob per page and passing each
 * page's results, sync key and next-page link to applyBatch. The mailbox entity carries the latest
 * token and eTag between pages.
 */
package com.brivirix.hd3.api.graph.ops

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.job.MetaEmailSyncJob
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.http.CommandAlarm

class GraphMetaEmailOperation(
    context: Context,
    account: AccountEntity,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory) : GraphOperation(context, account, commandAlarm, domainFactory) {

    private val graphMetaRepository = domainFactory.graphMetaRepository

    fun execute(mailbox: MailboxEntity, maxLoop: Int) : Int {
        var loopCount = 0
        var nextPageToken: String? = null
        var nextSyncKey: String?
        var status: Int

        try {
            do {
                val job = MetaEmailSyncJob(mContext, this, mDomainFactory, mailbox)
                status = job.run(mAccount, null)

                // Statuses 0 and 1 both store the page and continue. Any other status stops at
                // once and is returned without changing the mailbox.
                if (status == 0
                    || status == 1) {
                } else {
                    break
                }

                nextSyncKey = job.nextSyncKey
                nextPageToken = job.nextPageLink
                val results = job.results

                mailbox.nextPageToken = nextPageToken
                mailbox.eTag = nextSyncKey

                graphMetaRepository.applyBatch(mAccount, mailbox, nextSyncKey, nextPageToken, results)

                loopCount++
                if (maxLoop > 0 && loopCount >= maxLoop) {
                    break
                }

                if (nextPageToken.isNullOrEmpty()) {
                    break
                }
            } while (true)
        } catch (e: Exception) {
            LogTimber.wtf(e)
            // An MSGraphCommonException with code 401 maps to 4, and any other exception maps to
            // 5, replacing the last job's status.
            status = if (e is MSGraphCommonException && e.statusCode == 401) {
                4
            } else {
                5
            }
        }
        return status
    }
}
