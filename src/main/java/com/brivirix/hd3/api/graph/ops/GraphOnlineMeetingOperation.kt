/*
 * Creates, updates and deletes a Teams online meeting for one account, each by building the
 * matching job from the inherited context, domain factory and account fields and running it once.
 * The job's status decides the outcome: 0 means success, and for create and update the result is
 * then read back from the job. Failures are logged and turned into false or null, not thrown. The
 * one exception is create, where a Forbidden Graph error is raised to the caller as
 * MSGraphRequireConsentException.
 */
package com.brivirix.hd3.api.graph.ops

import android.content.Context

import com.microsoft.graph.http.GraphServiceException
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.exception.MSGraphRequireConsentException
import com.brivirix.hd3.api.graph.job.OnlineMeetingCreateJob
import com.brivirix.hd3.api.graph.job.OnlineMeetingDeleteJob
import com.brivirix.hd3.api.graph.job.OnlineMeetingUpdateJob
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.model.OnlineMeetingArg
import com.brivirix.hd3.domain.model.OnlineMeetingResult

class GraphOnlineMeetingOperation(
    context: Context,
    account: AccountEntity,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory) : GraphOperation(context, account, commandAlarm, domainFactory) {

    /**
     * Returns true only when the job reports status 0. A nonzero status and any exception both
     * give false, so the caller cannot tell a rejected delete from one that crashed.
     */
    fun deleteMeeting(meetingId: String): Boolean {
        LogTimber.tag("OnlineMeeting[Teams]").w("deleteOnlineMeeting started.")

        val job = OnlineMeetingDeleteJob(mContext, this, mDomainFactory, meetingId)

        try {
            val status = job.run(mAccount, null)
            LogTimber.tag("OnlineMeeting[Teams]").w("deleteOnlineMeeting has finished (status $status).")
            return status == 0
        } catch (e: Exception) {
            LogTimber.wtf(e)
        }

        return false
    }

    /**
     * Returns job.result only when the status is 0. It returns null on a nonzero status or on any
     * caught failure, unless the Forbidden case below applies.
     */
    fun createMeeting(request: OnlineMeetingArg): OnlineMeetingResult? {
        LogTimber.tag("OnlineMeeting[Teams]").w("createOnlineMeeting started.")

        val job = OnlineMeetingCreateJob(mContext, this, mDomainFactory, request)

        try {
            val status = job.run(mAccount, null)
            LogTimber.tag("OnlineMeeting[Teams]").w("createOnlineMeeting has finished (status $status).")
            return if (status == 0) {
                job.result
            } else {
                null
            }
        } catch(e: MSGraphCommonException) {
            LogTimber.wtf(e)
            // Only a GraphServiceException cause whose error code is exactly "Forbidden" is turned
            // into a consent exception. Any other MSGraphCommonException cause falls through to
            // return null.
            val cause = e.cause
            if (cause is GraphServiceException) {
                // a Forbidden reply means the user has to grant consent first
                if (cause.error?.error?.code == "Forbidden") {
                    // An exception thrown inside a catch clause is not handled by the sibling
                    // catch (Exception) below, so this one reaches the caller.
                    throw MSGraphRequireConsentException(mAccount.emailAddress!!, e.cause)
                }
            }
        } catch (e: Exception) {
            LogTimber.wtf(e)
        }

        return null
    }

    /**
     * Works like createMeeting but without the consent translation. Here a Forbidden error is only
     * logged, and the method gives null.
     */
    fun updateMeeting(request: OnlineMeetingArg): OnlineMeetingResult? {
        LogTimber.tag("OnlineMeeting[Teams]").w("updateOnlineMeeting started.")

        val job = OnlineMeetingUpdateJob(mContext, this, mDomainFactory, request)

        try {
            val status = job.run(mAccount, null)
            LogTimber.tag("OnlineMeeting[Teams]").w("updateOnlineMeeting has finished (status $status).")
            return if (status == 0) {
                job.result
            } else {
                null
            }
        } catch(e: MSGraphCommonException) {
            LogTimber.wtf(e)
        } catch (e: Exception) {
            LogTimber.wtf(e)
        }

        return null
    }
}
