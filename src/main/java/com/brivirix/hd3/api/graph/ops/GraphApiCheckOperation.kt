/*
 * Runs a SupportApiJob for the account and turns the outcome into a Boolean, catching any
 * exception the job throws.
 */
package com.brivirix.hd3.api.graph.ops

import android.content.Context

import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.job.SupportApiJob
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.http.CommandAlarm

class GraphApiCheckOperation(
    context: Context,
    val account: AccountEntity,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory) : GraphOperation(context, account, commandAlarm, domainFactory) {

    @Throws(MSGraphCommonException::class)
    fun execute(): Boolean {

        val job = SupportApiJob(mContext, this, mDomainFactory)

        return try {
            // The returned status is discarded, so any normal return, zero or not, yields true.
            // Only an exception thrown by run yields false, and it is not logged.
            job.run(account, null)
            true
        } catch (e: Exception) {
            false
        }
    }
}
