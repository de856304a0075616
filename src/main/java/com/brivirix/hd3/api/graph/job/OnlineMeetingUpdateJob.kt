/*
 * Updates an existing online meeting's start, end and subject with a PATCH. It then extracts the
 * join HTML the same way the create job does and stores the id, join URL and HTML in result with
 * the account id. An empty meetingId is rejected with code 2 and a log line.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.microsoft.graph.models.extensions.OnlineMeeting
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.OnlineMeetingArg
import com.brivirix.hd3.domain.model.OnlineMeetingResult
import com.brivirix.hd3.domain.utils.DateTimeUtils

import java.net.URLDecoder

class OnlineMeetingUpdateJob(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory,
        val request: OnlineMeetingArg) : AbstractJob(context, notifier, factory) {

    var result: OnlineMeetingResult? = null

    override val essentialScopes: List<String> = listOf("https://graph.microsoft.com/OnlineMeetings.ReadWrite")

    override fun canTokenUpdateForbidden(): Boolean {
        return true
    }

    override fun runInternal(account: AccountEntity): Int {
        // The check runs before createGraph, so an empty id returns 2 without creating a client or
        // sending a request.
        if (request.meetingId.isEmpty()) {
            LogTimber.i("[Teams] ID should not be null")
            return 2
        }
        val graphClient = createGraph(account)

        // Only start, end and subject are set on the payload; no other meeting field is assigned
        // here.
        val payload = OnlineMeeting()
        payload.startDateTime = DateTimeUtils.createCalendar(request.startTime)
        payload.endDateTime = DateTimeUtils.createCalendar(request.endTime)
        payload.subject = request.subject

        val onlineMeeting = graphClient.me().onlineMeetings(request.meetingId)
                .buildRequest()
                .patch(payload)

        val contentBody = onlineMeeting.joinInformation.content

        // Only content with the data:text/html prefix is decoded; anything else leaves the stored
        // HTML as "".
        val content = if (contentBody != null && contentBody.startsWith("data:text/html,")) {
            URLDecoder.decode(contentBody.substring("data:text/html,".length))
        } else {
            null
        }

        result = OnlineMeetingResult(account.id,
                onlineMeeting.id,
                onlineMeeting.joinWebUrl,
                content ?: "")

        return 0
    }
}
