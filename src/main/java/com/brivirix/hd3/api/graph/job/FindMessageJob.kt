/*
 * Looks up the Graph id of a message by its internetMessageId, using a filtered query on the
 * user's messages that selects only id. On a match, the first result's id is stored in graphId and
 * 0 is returned. No result, or a null id, returns 65622 and leaves graphId unchanged.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity

class FindMessageJob(context: Context,
                     notifier: CommandNotifier,
                     factory: DomainFactory,
                     val internetMessageId: String) : AbstractJob(context, notifier, factory) {

    var graphId: String? = null

    override fun runInternal(account: AccountEntity): Int {
        val graph = createGraph(account)
        // single quotes are doubled to keep the OData string literal intact
        val escapedId = internetMessageId.replace("'", "''")
        val messages = graph.me()
                .messages()
                .buildRequest()
                .filter("internetMessageId eq '$escapedId'")
                .select("id")
                .get()

        // Only the first item of the first page is used; any further matches are ignored.
        if (messages == null || messages.currentPage.isNullOrEmpty()) {
            return 65622
        } else if (messages != null) {
            val id = messages.currentPage[0].id
            if (id == null) {
                return 65622
            } else {
                graphId = id
                return 0
            }
        }

        return 65622
    }
}
