/*
 * Creates a Teams online meeting with Graph's createOrGet call, using the requested subject and
 * start and end times converted to Calendars. When the returned join content is a data:text/html
 * URL, it is URL-decoded into HTML. The meeting id, join URL and that HTML (or an empty string)
 * are stored in result together with the account id. The job declares OnlineMeetings.ReadWrite as
 * its essential scope.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.OnlineMeetingArg
import com.brivirix.hd3.domain.model.OnlineMeetingResult
import com.brivirix.hd3.domain.utils.DateTimeUtils

import java.net.URLDecoder
import java.util.UUID

class OnlineMeetingCreateJob(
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
        val graphClient = createGraph(account)

        val startDate = DateTimeUtils.createCalendar(request.startTime)
        val endDate = DateTimeUtils.createCalendar(request.endTime)

        val subject = request.subject
        // A new GUID on each run means repeating the job creates another meeting rather than
        // getting an earlier one through createOrGet.
        val guid = UUID.randomUUID().toString()

        // A random GUID serves as the meeting's externalId
        val onlineMeeting = graphClient.me().onlineMeetings()
                .createOrGet(null, endDate, guid, null, startDate, subject)
                .buildRequest()
                .post()

        val contentBody = onlineMeeting.joinInformation.content

        // For example "data:text/html,%3Cp%3EJoin%3C%2Fp%3E" decodes to "<p>Join</p>"; content in
        // any other form gives null, which is stored as "".
        val content = if (contentBody != null && contentBody.startsWith("data:text/html,")) {
            // This URLDecoder.decode overload uses the platform default charset and turns "+" into
            // a space.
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
