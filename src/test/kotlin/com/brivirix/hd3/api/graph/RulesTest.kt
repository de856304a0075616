/*
 * Checks, under Robolectric, the small rules the Graph sync code rests on. These cover reading and
 * writing an AccountSyncKey, naming folder types, picking a window size and mapping exceptions to
 * numeric codes. They also cover how a GraphOperation converts codes, sets request alarms, aborts,
 * and refuses work it has no target for. Every operation is built from one AppFactory over a
 * GraphStandIn server, which stop() closes after each test. All operations share one AppAlarm, so
 * an alarm set through one operation can be cleared through another.
 */
package com.brivirix.hd3.api.graph

import android.os.Bundle
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.job.AbstractSyncJob
import com.brivirix.hd3.api.graph.model.AccountSyncKey
import com.brivirix.hd3.api.graph.model.FolderType
import com.brivirix.hd3.api.graph.ops.GraphChangeFocusedInboxOperation
import com.brivirix.hd3.api.graph.ops.GraphMetaEmailOperation
import com.brivirix.hd3.api.graph.ops.GraphOnlineMeetingOperation
import com.brivirix.hd3.api.graph.ops.GraphOperation
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.http.NxCommonRequest
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.FocusedInboxMoveOption
import com.brivirix.hd3.domain.model.OnlineMeetingArg
import com.brivirix.hd3.domain.utils.FileExtUtils
import com.microsoft.graph.http.GraphError
import com.microsoft.graph.http.GraphErrorResponse
import com.microsoft.graph.http.GraphServiceException
import example.AppAlarm
import example.AppFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GraphStandIn
import java.io.IOException

/** The rules the jobs rest on, and the operations' error paths. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port,
     * closed again in stop().
     */
    private val graph = GraphStandIn("ada@example.com")
    private val factory = AppFactory(graph)
    private val alarm = AppAlarm()
    private val context = RuntimeEnvironment.getApplication()
    private val account = factory.account(1, "ada@example.com", graph.signIn("ada@example.com", emptyList()))

    @After
    fun stop() = graph.close()

    @Test
    fun accountSyncKeyReadsWritesAndTellsInit() {
        // Both "0" and a blank string read as a key whose four parts are all empty.
        assertEquals(AccountSyncKey("", "", "", ""), AccountSyncKey.from("0"))
        assertEquals(AccountSyncKey("", "", "", ""), AccountSyncKey.from(" "))
        val key = AccountSyncKey.from("""{"mail":"m1","calendar":"0","todo":"t1"}""")
        assertEquals(AccountSyncKey("m1", "0", "", "t1"), key)
        // isInit counts parts from 1: parts 1 and 4, holding "m1" and "t1", give false, while part
        // 2 ("0") and the absent part 3 give true; 5 is out of range and throws.
        assertEquals(listOf(false, true, true, false), (1..4).map { key.isInit(it) })
        assertThrows(IllegalStateException::class.java) { key.isInit(5) }
        assertEquals(key, AccountSyncKey.from(key.toJson()))
    }

    @Test
    fun folderTypeMatchesWellKnownNamesIgnoringCase() {
        assertEquals(FolderType.Junk, FolderType.of("JunkEmail"))
        // A null name and an unknown one both fall back to MailFolder.
        assertEquals(FolderType.MailFolder, FolderType.of(null))
        assertEquals(FolderType.MailFolder, FolderType.of("custom"))
        assertEquals(13, FolderType.Archive.toEas())
    }

    @Test
    fun configBuildPicksTheWindowSize() {
        fun window(increase: Int, limited: Boolean, klass: String) =
            AbstractSyncJob.Config(99, increase, 0, limited, false, 0, false).build(klass).windowSize
        // Traced cases: a Calendar class at 52 gives 512 and at 51 gives 10, Email at 51 gives 20,
        // and the limited flag at 52 drops Email to 1.
        assertEquals(512, window(52, false, "Calendar"))
        assertEquals(10, window(51, false, "calendar"))
        assertEquals(20, window(51, false, "Email"))
        assertEquals(1, window(52, true, "Email"))
    }

    /**
     * A service exception whose status is code and whose GraphError message is "error code", so
     * 507 gives "error 507".
     */
    private fun serviceError(code: Int) = object : GraphServiceException("GET", "url", mutableListOf(), null, code, "reply $code",
        mutableListOf(), GraphErrorResponse().apply { error = GraphError().apply { message = "error $code" } }, false) {}

    @Test
    fun handleExceptionKeepsOnlyAuthAndStorageCodes() {
        // 401, 403 and 507 pass through unchanged while 404 turns into 65632; the IOException
        // below shows the code comes from the service exception's status, not from message text.
        assertEquals(listOf(401, 403, 507, 65632), listOf(401, 403, 507, 404).map { MSGraphCommonException.handleException("MSGraph", serviceError(it)) })
        assertEquals(65632, MSGraphCommonException.handleException("MSGraph", IOException("403")))
        assertEquals("error 507", MSGraphCommonException("MSGraph", serviceError(507)).errorMessage)
    }

    @Test
    fun handleExceptionReadsTheMessage() {
        // The one-argument form reads the message, ignoring case. A message naming both access
        // denied and not found gives the not-found code 131093, and null gives 65632.
        assertEquals(131093, MSGraphCommonException.handleException(Exception("Folder was NOT found")))
        assertEquals(65561, MSGraphCommonException.handleException(Exception("Access is denied")))
        assertEquals(131093, MSGraphCommonException.handleException(Exception("access denied: folder not found")))
        assertEquals(65632, MSGraphCommonException.handleException(null))
    }

    /**
     * A request that only records abort() and reports it through isStop().
     */
    private inner class Request : NxCommonRequest {
        var aborted = false
        override fun abort() { aborted = true }
        override fun isStop() = aborted
    }

    /**
     * Each call builds a new operation, but all share alarm and factory, which the alarm tests
     * rely on.
     */
    private fun operation(): GraphOperation = GraphOnlineMeetingOperation(context, account, alarm, factory)

    @Test
    fun convertToMessagingException() {
        // Traced: 0 gives -1, 65636 gives 9 and 2 gives 0; the Bundle form stores the converted
        // code under nx_error_code.
        assertEquals(listOf(-1, 9, 0), listOf(0, 65636, 2).map { operation().convertToMessagingException(it) })
        val bundle = Bundle()
        assertEquals(9, operation().convertToMessagingException(bundle, 65636).getInt("nx_error_code"))
    }

    @Test
    fun requestAlarmsAllowForTheResponse() {
        val long = Request()
        val short = Request()
        val untimed = Request()
        operation().apply { onRequestPrepared(long, 60_000); onRequestPrepared(short, 10_000); onRequestPrepared(untimed, -1) }
        // Alarms are keyed by request: a 60,000 ms timeout gives 90,000 and 10,000 gives 13,000,
        // while -1 sets none.
        assertEquals(mapOf(long to 90_000L, short to 13_000L), alarm.alarms)
        // Executed through a different operation, yet it still clears long's alarm, since the
        // alarms live in the shared AppAlarm.
        operation().onRequestExecuted(long, null, 60_000)
        assertEquals(setOf(short), alarm.alarms.keys)
    }

    @Test
    fun abortInterruptsARequestOrStopsTheNext() {
        val idle = operation()
        // With no request in flight, abort stops the operation at once and records the abort
        // reason.
        idle.abort()
        assertTrue(idle.isStopped)
        assertEquals(GraphOperation.STOPPED_REASON_ABORT, idle.stoppedReason)

        val busy = operation()
        val request = Request()
        busy.onRequestPrepared(request, 1_000)
        // With a request in flight, abort only aborts that request; the operation stops once the
        // request is reported executed.
        busy.abort()
        assertTrue(request.aborted)
        assertFalse(busy.isStopped)
        busy.onRequestExecuted(request, null, 1_000)
        assertTrue(busy.isStopped)
    }

    @Test
    fun mailboxKinds() {
        // Read in pairs: 0 and 1 give kind 1, 65 and 70 give 2, 66 and 80 give 3, 67 and 71 give
        // 4.
        assertEquals(listOf(1, 1, 2, 2, 3, 3, 4, 4), listOf(0, 1, 65, 70, 66, 80, 67, 71).map { MailboxEntity.getKindMailbox(it) })
    }

    @Test
    fun filenameExtension() {
        // Only the text after the last dot is returned, and a name with no dot gives an empty
        // string.
        assertEquals(listOf("txt", ""), listOf("a.b.txt", "notes").map { FileExtUtils.getFilenameExtension(it) })
    }

    @Test
    fun operationsRefuseWhatTheyCannotAddress() {
        assertNull(GraphOnlineMeetingOperation(context, account, alarm, factory).updateMeeting(OnlineMeetingArg("", 0, 60_000, "Plan")))
        val unsynced = MessageEntity(100, 0, "news@example.com", null)
        // A message whose second field is 0 is refused with 2, and the next check shows nothing
        // reached the server's overrides or the repository's focus map.
        assertEquals(2, GraphChangeFocusedInboxOperation(context, account, alarm, factory)
            .execute(unsynced, FocusedInbox.Other, FocusedInboxMoveOption.ThisMessageAndFuture))
        assertTrue(graph.overrides.isEmpty() && factory.messageRepository.focus.isEmpty())
        val sent = MailboxEntity(2, 1, 5, "Sent", 0, 0)
        // This Sent mailbox, built with 5 as its third value, gets 15 from the meta email
        // operation.
        assertEquals(15, GraphMetaEmailOperation(context, account, alarm, factory).execute(sent, 0))
    }
}
