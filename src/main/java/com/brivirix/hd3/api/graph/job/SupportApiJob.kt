/*
 * Builds a Graph client for the account and returns 0 without sending any request, so the job
 * succeeds whenever createGraph completes without throwing.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity

class SupportApiJob(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory): AbstractJob(context, notifier, factory) {

    override fun runInternal(account: AccountEntity): Int {
        createGraph(account)
        return 0
    }
}
