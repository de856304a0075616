package com.brivirix.hd3.api.graph.job

import android.content.Context
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import java.util.Locale

class AliasListJob constructor(
    context: Context,
    notifier: CommandNotifier,
    factory: DomainFactory,
) : AbstractJob(context, notifier, factory) {
    override fun runInternal(account: AccountEntity): Int {
        val graph = createGraph(account)
        val user = graph.me()
            .buildRequest()
            .select("proxyAddresses")
            .get()
        aliasList = user.proxyAddresses.map {
            it.lowercase(Locale.ROOT).removePrefix("smtp:")
        }
        return 0
    }

    /**
     * Null until runInternal finishes; only the job can set it.
     */
    var aliasList: List<String>? = null
        private set
}
