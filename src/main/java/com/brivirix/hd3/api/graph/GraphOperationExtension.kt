/*
 * Runs a job without throwing: any exception is logged, handed to the optional errorBlock, and
 * turned into result 2.
 */
package com.brivirix.hd3.api.graph

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.graph.job.AbstractJob
import com.brivirix.hd3.domain.entity.AccountEntity

fun <T: AbstractJob> T.simpleRun(account: AccountEntity, errorBlock: ((Exception) -> Unit)? = null): Int {
    return try {
        run(account, null)
    } catch (e: Exception) {
        e.printStackTrace()
        LogTimber.wtf(e)
        errorBlock?.invoke(e)
        2
    }
}
