/*
 * Sends one focused-inbox change for several messages through BatchMessageChangeFocusedInboxJob.
 * When the job's status is 0, the change is copied into the local message repository.
 */
package com.brivirix.hd3.api.graph.ops

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.graph.job.BatchMessageChangeFocusedInboxJob
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.model.FocusedInbox

class GraphBatchChangeFocusedInboxOperation(
    context: Context,
    account: AccountEntity,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory) : GraphOperation(context, account, commandAlarm, domainFactory) {

    private val messageRepo = domainFactory.messageRepository

    fun execute(messages: List<MessageEntity>, change: FocusedInbox) : Int {
        val job = BatchMessageChangeFocusedInboxJob(mContext, this, mDomainFactory, messages, change)

        try {
            val status = job.run(mAccount, null)

            if (status == 0) {
                // Only the items the job reports in successItems are updated locally, so messages
                // missing from that list keep their stored focused-inbox value.
                val ids = job.successItems.map { it.id }
                messageRepo.updateFocusInbox(ids, change)
            }

            return status
        } catch (e: Exception) {
            LogTimber.wtf(e)
        }

        // Reached only after an exception from the job or from the repository update. The
        // exception is logged and callers get 2.
        return 2
    }
}
