/*
 * Moves one message between focused-inbox states on the server with MessageChangeFocusedInboxJob.
 * On status 0 it records the new state in the local message repository; any other status is
 * returned with no local change.
 */
package com.brivirix.hd3.api.graph.ops

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.graph.job.MessageChangeFocusedInboxJob
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.FocusedInboxMoveOption

class GraphChangeFocusedInboxOperation(
    context: Context,
    account: AccountEntity,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory) : GraphOperation(context, account, commandAlarm, domainFactory) {

    private val messageRepo = domainFactory.messageRepository

    fun execute(message: MessageEntity, change: FocusedInbox, option: FocusedInboxMoveOption) : Int {
        val job = MessageChangeFocusedInboxJob(mContext, this, mDomainFactory, message, change, option)

        try {
            val status = job.run(mAccount, null)

            if (status == 0) {
                // The move option goes only to the job, and the repository receives just the
                // message and the new state.
                messageRepo.updateFocusInbox(message, change)
            }

            return status
        } catch (e: Exception) {
            LogTimber.wtf(e)
        }

        // An exception from the job or from the repository write is logged and becomes status 2.
        return 2
    }
}
