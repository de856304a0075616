/*
 * Drives AbstractSyncJob.run with a WorkerManager whose up worker runs a given lambda and whose
 * down workers each take the next lambda from a list. It records in log, in order, each worker run
 * and each adapter callback the job makes. Each pass first marks the mailbox's sync status as 1,
 * and stop() then checks it is back to 0. Every test therefore also proves the job resets it,
 * including the one where run throws.
 */
package com.brivirix.hd3.api.graph

import android.content.Context
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.exception.MSGraphFolderReloadException
import com.brivirix.hd3.api.graph.exception.MSGraphInvalidSyncKey
import com.brivirix.hd3.api.graph.job.AbstractSyncJob
import com.brivirix.hd3.api.graph.worker.DownSyncWorker
import com.brivirix.hd3.api.graph.worker.UpSyncWorker
import com.brivirix.hd3.api.graph.worker.WorkerManager
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.exception.SyncRangeChangeException
import com.brivirix.hd3.domain.model.MoreAvailable
import example.AppFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GraphStandIn

/** A sync pass, as AbstractSyncJob runs the app's workers. */
@RunWith(RobolectricTestRunner::class)
class SyncJobTest {
    private val graph = GraphStandIn("ada@example.com")
    private val factory = AppFactory(graph)
    private val account = factory.account(1, "ada@example.com", graph.signIn("ada@example.com", emptyList()))
    /**
     * Id 1 is the id stop() checks; the calendar test reuses it.
     */
    private val inbox = MailboxEntity(1, 1, 0, "Inbox", 0, 0)
    private val log = mutableListOf<String>()

    /**
     * Each callback the job makes is logged with its arguments, so both order and flags can be
     * asserted.
     */
    private inner class Adapter : BaseJobSyncAdapter {
        override val collectionName = "Email"
        // Fixed at true, so every cleanup in these traces logs true as its second value.
        override val moreAvailable = MoreAvailable(true)
        override fun wipeAndInitSyncKey() { log += "wipe" }
        override fun reloadFolderList(account: AccountEntity) { log += "reload" }
        override fun cleanup(wipe: Boolean, moreAvailable: Boolean, success: Boolean) { log += "cleanup $wipe $moreAvailable $success" }
    }

    /** The app's own sync job: up sync runs up, each down sync runs the next of downs. */
    private inner class SyncJob(context: Context, factory: DomainFactory, mailbox: MailboxEntity, config: Config,
                                private val up: (() -> Int)?, private val downs: MutableList<() -> Int>)
        : AbstractSyncJob(context, object : CommandNotifier {}, factory, Adapter(), mailbox, config) {
        override fun createWorkManager(config: Config, account: AccountEntity, mailbox: MailboxEntity, adapter: BaseJobSyncAdapter) =
            object : WorkerManager(context, notifier, account, config, mailbox, adapter, factory) {
                // With up null there is no up worker, so no "up" entry is logged.
                override fun createUpSyncWorker() = up?.let { work -> object : UpSyncWorker() { override fun sync() = work().also { log += "up" } } }
                // Each down worker removes and runs the next lambda, and "down" is logged only
                // when it returns, so a throwing one leaves no entry; asking for more down syncs
                // than lambdas given would throw from removeAt.
                override fun createDownSyncWorker() = object : DownSyncWorker() { override fun sync() = downs.removeAt(0)().also { log += "down" } }
            }
    }

    /**
     * downs is a vararg, so up, upSyncOnly and mailbox must be given by name.
     */
    private fun pass(vararg downs: () -> Int, up: (() -> Int)? = { 0 }, upSyncOnly: Boolean = false, mailbox: MailboxEntity = inbox): Int {
        // Set to 1 here so stop() can prove the pass resets it to 0.
        factory.mailboxRepository.syncStatus[mailbox.id] = 1
        val config = AbstractSyncJob.Config(0, 0, 0, false, false, 0, upSyncOnly)
        return SyncJob(RuntimeEnvironment.getApplication(), factory, mailbox, config, up, downs.toMutableList()).run(account, null)
    }

    @After
    fun stop() {
        assertEquals("sync status is reset", 0, factory.mailboxRepository.syncStatus[1])
        graph.close()
    }

    @Test
    fun upSyncThenDownSyncThenCleanup() {
        assertEquals(0, pass({ 0 }))
        assertEquals(listOf("up", "down", "cleanup false true true"), log)
    }

    @Test
    fun invalidSyncKeyIsWipedAndDownSyncRunsAgain() {
        // The first down sync throws an invalid key. The job then wipes, runs a second down worker
        // that returns 1, and returns that 1, with cleanup reporting failure.
        assertEquals(1, pass({ throw MSGraphInvalidSyncKey() }, { 1 }))
        assertEquals(listOf("up", "wipe", "down", "cleanup false true false"), log)
    }

    @Test
    fun folderReloadGives65693() {
        // The reload exception gives 65693 and a folder reload in place of a down entry.
        assertEquals(65693, pass({ throw MSGraphFolderReloadException() }, up = null))
        assertEquals(listOf("reload", "cleanup false true false"), log)
    }

    @Test
    fun syncRangeChangeOnACalendarResetsItsLookback() {
        val calendar = MailboxEntity(1, 1, 65, "Calendar", 0, 3)
        // The pass returns 3. The calendar's lookback becomes the account's calendar interval,
        // both on the entity and in the repository.
        assertEquals(3, pass({ throw SyncRangeChangeException(calendar) }, mailbox = calendar))
        assertEquals(account.calendarInterval, calendar.lastSyncLookback)
        assertEquals(account.calendarInterval, factory.mailboxRepository.lookbacks[calendar.id])
    }

    @Test
    fun upSyncOnlyStopsAfterTheUpSync() {
        // With upSyncOnly the up result 7 is returned and no down worker runs.
        assertEquals(7, pass({ 0 }, up = { 7 }, upSyncOnly = true))
        assertEquals(listOf("up"), log)
    }

    @Test
    fun failedDownSyncComesOutAsCommonException() {
        // The IllegalStateException surfaces as MSGraphCommonException, and no cleanup is logged.
        assertThrows(MSGraphCommonException::class.java) { pass({ throw IllegalStateException("broken") }) }
        assertEquals(listOf("up"), log)
    }
}
