/*
 * Fetches the account's aliases through an AliasListJob and returns an empty list whenever the
 * job's status is nonzero, its aliasList is null, or it throws.
 */
package com.brivirix.hd3.api.graph.ops

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.job.AliasListJob
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.http.CommandAlarm

class GraphAliasListOperation(
    context: Context,
    val account: AccountEntity,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory) : GraphOperation(context, account, commandAlarm, domainFactory) {

    @Throws(MSGraphCommonException::class)
    fun execute() : List<String> {
        val job = AliasListJob(mContext, this, mDomainFactory)

        try {
            val status = job.run(account, null)

            return if (status != 0) {
                emptyList()
            } else {
                job.aliasList ?: emptyList()
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so callers cannot tell a failed call from an
            // account with no aliases.
            LogTimber.wtf(e)
        }

        return emptyList()
    }
}
