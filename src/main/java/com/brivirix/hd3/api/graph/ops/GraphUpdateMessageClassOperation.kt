/*
 * Sets a RubusMessageClass on a message known only by its Internet message ID, in two Graph jobs
 * run in order. The lookup job resolves the Graph-side message ID, and the update job uses that
 * ID. Unlike the meeting operations, every failure reaches the caller as MSGraphCommonException.
 */
package com.brivirix.hd3.api.graph.ops

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.job.FindMessageJob
import com.brivirix.hd3.api.graph.job.UpdateMessageClassJob
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.model.rubus.RubusMessageClass

class GraphUpdateMessageClassOperation(
    context: Context,
    account: AccountEntity,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory) : GraphOperation(context, account, commandAlarm, domainFactory) {

    @Throws(MSGraphCommonException::class)
    fun execute(internetMessageId: String, className: RubusMessageClass): Boolean {
        // The lookup must run first because the update job needs the Graph ID. If the lookup
        // throws, no update is attempted.
        val graphId = findGraphMessageId(internetMessageId)
        // Gives true or throws; execute never returns false.
        return updateMessageClass(graphId, className)
    }

    private fun updateMessageClass(graphId: String, className: RubusMessageClass): Boolean {
        val job = UpdateMessageClassJob(mContext, this, mDomainFactory, graphId, className)
        try {
            val status = job.run(mAccount, null)
            if (status != 0) {
                // This throw is inside the try, so the catch below wraps it again. Callers get an
                // outer exception whose cause carries the status.
                throw MSGraphCommonException("Failed updateMessageClass", status)
            }

            return true
        } catch (e: Exception) {
            LogTimber.wtf(e)
            throw MSGraphCommonException("Failed updateMessageClass", e)
        }
    }

    private fun findGraphMessageId(internetMessageId: String): String {
        val job = FindMessageJob(mContext, this, mDomainFactory, internetMessageId)
        try {
            val status = job.run(mAccount, null)
            if (status != 0) {
                throw MSGraphCommonException("Failed findGraphMessageId", status)
            }


            // Status 0 with no Graph ID still counts as a failure, reported with code 2 and then
            // wrapped by the catch below.
            return job.graphId?: throw MSGraphCommonException("Failed findGraphMessageId", 2)
        } catch (e: Exception) {
            LogTimber.wtf(e)
            throw MSGraphCommonException("Failed findGraphMessageId", e)
        }
    }
}
