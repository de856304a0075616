/*
 * Checks whether the signed-in user has any drive by listing me/drives. It returns 0 if the first
 * page holds at least one drive, and 65622 if the response is null or that page is empty.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity

class OneDriveFindList(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory): AbstractJob(context, notifier, factory) {

    override fun isTrySyncAtException(e: Exception?): Boolean {
        return false
    }

    override fun runInternal(account: AccountEntity): Int {
        val graphClient = createGraph(account)
        val drives = graphClient.me().drives().buildRequest().get() ?: return 65622
        // Only the current page is inspected; no further pages are requested.
        if (drives.currentPage.size == 0) {
            return 65622
        }
        return 0
    }
}
