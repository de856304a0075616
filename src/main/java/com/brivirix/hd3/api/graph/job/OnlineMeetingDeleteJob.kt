/*
 * Deletes the online meeting whose Graph id is meetingId under the signed-in user. It returns 0
 * when the call completes; any Graph error propagates as an exception. Like the create and update
 * jobs, it declares OnlineMeetings.ReadWrite and returns true from canTokenUpdateForbidden.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.OnlineMeetingResult

class OnlineMeetingDeleteJob(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory,
        val meetingId: String): AbstractJob(context, notifier, factory) {

    var result: OnlineMeetingResult? = null

    override val essentialScopes: List<String> = listOf("https://graph.microsoft.com/OnlineMeetings.ReadWrite")

    override fun canTokenUpdateForbidden(): Boolean {
        return true
    }

    override fun runInternal(account: AccountEntity): Int {
        val graphClient = createGraph(account)
        // No response body is read, so success is inferred only from the absence of an exception.
        graphClient.me().onlineMeetings(meetingId).buildRequest().delete()
        return 0
    }
}
