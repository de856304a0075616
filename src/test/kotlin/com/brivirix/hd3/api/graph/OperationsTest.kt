/*
 * Runs each Graph job once, mostly through the operation the app would call, against a
 * GraphStandIn whose root the graph.endpoint property points at. Each test checks both what the
 * server holds afterwards and what landed in the AppFactory maps. JUnit builds a new instance for
 * each test, so every test gets its own server, factory and accounts, and the server is closed
 * after each test. Account 1 signs in with a token and account 2 has none. Failures are expected
 * as MSGraphCommonException carrying an HTTP status, or as a consent exception.
 */
package com.brivirix.hd3.api.graph

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.exception.MSGraphRequireConsentException
import com.brivirix.hd3.api.graph.job.AliasListJob
import com.brivirix.hd3.api.graph.job.OneDriveFindList
import com.brivirix.hd3.api.graph.job.OneDriveUploadFilesJob
import com.brivirix.hd3.api.graph.job.OnlineMeetingCreateJob
import com.brivirix.hd3.api.graph.ops.GraphAliasListOperation
import com.brivirix.hd3.api.graph.ops.GraphApiCheckOperation
import com.brivirix.hd3.api.graph.ops.GraphBatchChangeFocusedInboxOperation
import com.brivirix.hd3.api.graph.ops.GraphChangeFocusedInboxOperation
import com.brivirix.hd3.api.graph.ops.GraphCreateLinkOperation
import com.brivirix.hd3.api.graph.ops.GraphMetaEmailOperation
import com.brivirix.hd3.api.graph.ops.GraphOnlineMeetingOperation
import com.brivirix.hd3.api.graph.ops.GraphUpdateMessageClassOperation
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.FocusedInboxMoveOption
import com.brivirix.hd3.domain.model.GraphMeta
import com.brivirix.hd3.domain.model.OnlineMeetingArg
import com.brivirix.hd3.domain.model.drive.CloudStorageShareLink
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.LocalFile
import com.brivirix.hd3.domain.model.rubus.RubusMessageClass
import example.AppAlarm
import example.AppFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GraphStandIn
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.random.Random

/** One test per job, through the operations as the app calls them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OperationsTest {
    private val mail = "ada@example.com"
    /**
     * The first argument is the mailbox address and the rest are its proxy addresses, which the
     * alias test reads back.
     */
    private val graph = GraphStandIn(mail, "SMTP:Ada@Example.com", "smtp:ada.l@example.com", "X500:/o=Org/cn=Ada")
    private val factory = AppFactory(graph)
    private val alarm = AppAlarm()
    private val context = RuntimeEnvironment.getApplication()
    private val notifier = object : CommandNotifier {}
    /**
     * Signed in with empty scopes; its host auth id is 1.
     */
    private val account = factory.account(1, mail, graph.signIn(mail, emptyList()))
    /**
     * Host auth 2 is stored with a null graphToken.
     */
    private val stranger = factory.account(2, "eve@example.com", null)

    @Before
    fun start() {
        // Set before every test so the library sends its requests to this test's own server.
        System.setProperty("graph.endpoint", graph.root)
    }

    @After
    fun stop() = graph.close()

    private fun daysAgo(days: Long) = Instant.now().minus(days, ChronoUnit.DAYS)

    /** A message on the server that the app knows under the meta row key. */
    private fun knownMessage(key: Long, internetMessageId: String): String {
        val graphId = graph.addMessage(internetMessageId, daysAgo(1))
        // Writes the row directly with accountKey 1, mailboxKey 1 and focused true, bypassing
        // applyBatch, so the key is whatever the caller picks.
        factory.graphMetaRepository.rows[key] = GraphMeta(key, 1, 1, graphId, true, internetMessageId)
        return graphId
    }

    @Test
    fun aliasesDropOnlyTheSmtpPrefix() {
        // Only the smtp prefix is dropped, whatever its case. Every entry comes back lowercased,
        // and the X500 entry keeps its prefix.
        assertEquals(listOf("ada@example.com", "ada.l@example.com", "x500:/o=org/cn=ada"),
            GraphAliasListOperation(context, account, alarm, factory).execute())
    }

    @Test
    fun apiCheckNeedsAToken() {
        assertTrue(GraphApiCheckOperation(context, account, alarm, factory).execute())
        // No token, and the refresh brings none for a login the sign-in part doesn't know.
        assertFalse(GraphApiCheckOperation(context, stranger, alarm, factory).execute())
    }

    @Test
    fun focusedInboxMovesMessageAndFutureMail() {
        val graphId = knownMessage(7, "<m@example.com>")
        val message = MessageEntity(100, 7, "news@example.com", "News")

        // ThisMessageAndFuture moves the message, records the change locally and adds a rule for
        // its sender.
        val status = GraphChangeFocusedInboxOperation(context, account, alarm, factory)
            .execute(message, FocusedInbox.Other, FocusedInboxMoveOption.ThisMessageAndFuture)

        assertEquals(0, status)
        assertEquals("other", graph.messages.getValue(graphId).classification)
        // single() also checks that exactly one override was made.
        val override = graph.overrides.single()
        assertEquals("other", override.getString("classifyAs"))
        assertEquals("news@example.com", override.getJSONObject("senderEmailAddress").getString("address"))
        // Only message 100 is recorded, under its local id.
        assertEquals(mapOf(100L to FocusedInbox.Other), factory.messageRepository.focus)
    }

    @Test
    fun batchChangesOnlyMessagesWithAGraphId() {
        val known = knownMessage(7, "<m1@example.com>")
        val other = graph.addMessage("<m2@example.com>", daysAgo(1))
        knownMessage(8, "<gone@example.com>").also { graph.removeMessage(it) }
        // Message 100 has a live row. 101 has metaGraphKey 0 and so no Graph id. 102's row points
        // at a message that was removed from the server.
        val messages = listOf(MessageEntity(100, 7, null, null), MessageEntity(101, 0, null, null), MessageEntity(102, 8, null, null))

        // The batch still reports 0 although one of the three messages is missing on the server.
        assertEquals(0, GraphBatchChangeFocusedInboxOperation(context, account, alarm, factory).execute(messages, FocusedInbox.Other))

        assertEquals("other", graph.messages.getValue(known).classification)
        // A server message the app never named keeps its classification.
        assertEquals("focused", graph.messages.getValue(other).classification)
        // Neither 101 nor 102 is recorded locally.
        assertEquals(mapOf(100L to FocusedInbox.Other), factory.messageRepository.focus)
    }

    @Test
    fun shareLinkUploadsUnderAFreeNameInChunks() {
        graph.addFile("report.txt", "taken".toByteArray())
        // The bytes are seeded, so every run gets the same ones. 10 × 320 × 1024 + 1000 =
        // 3,277,800 bytes: ten whole 320 KiB blocks and a 1000-byte rest.
        val bytes = Random(1).nextBytes(10 * 320 * 1024 + 1000)
        val file = File.createTempFile("report", ".txt").apply { writeBytes(bytes); deleteOnExit() }

        val link = GraphCreateLinkOperation(context, account, alarm, factory, null)
            .execute(DriveUploadFile("report.txt", LocalFile(file))) as CloudStorageShareLink

        // report.txt is already taken, so the name gains _1 before the extension.
        assertEquals("report_1.txt", link.name)
        assertArrayEquals(bytes, graph.files.getValue("report_1.txt").bytes)
        // The link is the root with /v1.0 removed, then /share/ and the new item's id.
        assertEquals("${graph.root.removeSuffix("/v1.0")}/share/${graph.files.getValue("report_1.txt").id}", link.webUrl)

        // A drive without room refuses the chunks, and the upload fails instead of passing with no item.
        graph.quota = 0
        assertThrows(MSGraphCommonException::class.java) {
            OneDriveUploadFilesJob(context, notifier, factory, DriveUploadFile("more.txt", LocalFile(file))).run(account, null)
        }
    }

    @Test
    fun inboxMetadataPagesThenFollowsTheDeltaLink() {
        // 55 recent messages, more than the 50 that one page holds in the max-loop test, so the
        // first sync needs two pages.
        val ids = (1..55).map { graph.addMessage("<m$it@example.com>", daysAgo(1)) }
        // This message is 100 days old, outside the range the sync keeps, so no row is made for
        // it.
        graph.addMessage("<old@example.com>", daysAgo(100))
        val inbox = MailboxEntity(1, account.id, 0, "Inbox", 0, 0)
        val rows = factory.graphMetaRepository.rows

        // The set comparison shows the old message left out, and no skip token is left on the
        // mailbox.
        assertEquals(0, GraphMetaEmailOperation(context, account, alarm, factory).execute(inbox, 0))
        assertEquals(ids.toSet(), rows.values.map { it.graphId }.toSet())
        assertNull(inbox.nextPageToken)

        val moved = rows.values.first { it.graphId == ids[0] }
        // ThisMessage moves only this message, so the next delta carries its change.
        GraphChangeFocusedInboxOperation(context, account, alarm, factory)
            .execute(MessageEntity(100, moved.id, null, null), FocusedInbox.Other, FocusedInboxMoveOption.ThisMessage)
        graph.removeMessage(ids[1])

        // The second run follows the stored delta link and brings in the move and the removal.
        assertEquals(0, GraphMetaEmailOperation(context, account, alarm, factory).execute(inbox, 0))
        // 55 rows minus the removed one.
        assertEquals(54, rows.size)
        // The moved row keeps its key; only its focused flag changes.
        assertFalse(rows.getValue(moved.id).focused)
        assertTrue(rows.values.none { it.graphId == ids[1] })
    }

    @Test
    fun inboxMetadataStopsAtMaxLoop() {
        repeat(55) { graph.addMessage("<m$it@example.com>", daysAgo(1)) }
        val inbox = MailboxEntity(1, account.id, 0, "Inbox", 0, 0)

        // With a max loop of 1 the run stops after one page and returns 1 instead of 0.
        assertEquals(1, GraphMetaEmailOperation(context, account, alarm, factory).execute(inbox, 1))
        assertEquals(50, factory.graphMetaRepository.rows.size)
        // The skip token of the unfinished sync is kept on the mailbox.
        assertTrue(inbox.nextPageToken!!.isNotEmpty())

        // The next run resumes from the stored skip token, padding and all.
        assertEquals(0, GraphMetaEmailOperation(context, account, alarm, factory).execute(inbox, 1))
        assertEquals(55, factory.graphMetaRepository.rows.size)
        assertNull(inbox.nextPageToken)
    }

    @Test
    fun meetingsAreCreatedUpdatedAndDeleted() {
        graph.consented = true
        val meetings = GraphOnlineMeetingOperation(context, account, alarm, factory)
        // daysAgo(-1) is one day ahead of now.
        val start = daysAgo(-1).toEpochMilli()

        val created = meetings.createMeeting(OnlineMeetingArg("", start, start + 3_600_000, "Plan & review"))!!
        // The subject goes into the HTML as given, & included, followed by a Join link to the
        // meeting's web URL.
        assertEquals("<p>Plan & review</p><a href=\"${created.joinWebUrl}\">Join</a>", created.joinContent)
        // Same meeting, with the end moved to one minute after the start.
        val updated = meetings.updateMeeting(OnlineMeetingArg(created.meetingId, start, start + 60_000, "Short"))!!
        assertTrue(updated.joinContent.startsWith("<p>Short</p>"))
        assertTrue(meetings.deleteMeeting(created.meetingId))
        // The server holds no meeting after the delete.
        assertTrue(graph.meetings.isEmpty())
    }

    @Test
    fun meetingWithoutConsentAsksForIt() {
        val meetings = GraphOnlineMeetingOperation(context, account, alarm, factory)
        val error = assertThrows(MSGraphRequireConsentException::class.java) {
            meetings.createMeeting(OnlineMeetingArg("", 0, 60_000, "Plan"))
        }
        // Consent is off by default, and the exception names the account's address.
        assertEquals(mail, error.email)
    }

    @Test
    fun messageClassIsSetByInternetMessageId() {
        // The id contains an apostrophe and is still matched.
        val graphId = graph.addMessage("<it's@example.com>", daysAgo(1))
        val operation = GraphUpdateMessageClassOperation(context, account, alarm, factory)

        assertTrue(operation.execute("<it's@example.com>", RubusMessageClass("IPM.Note.Archived")))
        assertEquals("IPM.Note.Archived", graph.messages.getValue(graphId).messageClass)
        // An id with no matching message fails with MSGraphCommonException rather than returning
        // false.
        assertThrows(MSGraphCommonException::class.java) { operation.execute("<none@example.com>", RubusMessageClass("IPM.Note")) }
    }

    @Test
    fun oneDrivePresence() {
        // The job returns 65622 while no drive exists and 0 once one does.
        assertEquals(65622, OneDriveFindList(context, notifier, factory).run(account, null))
        graph.addDrive()
        assertEquals(0, OneDriveFindList(context, notifier, factory).run(account, null))
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetriedOnce() {
        // The token before expiry, read from host auth 1.
        val before = factory.hostAuths.getValue(1).graphToken!!.accessToken.toInsecureString()
        graph.expireTokens()

        assertEquals(0, AliasListJob(context, notifier, factory).run(account, null))
        // The run fills hostAuthRecv and its token now differs, so the refresh happened; the 0
        // shows the retried call passed.
        assertNotEquals(before, account.hostAuthRecv!!.graphToken!!.accessToken.toInsecureString())
    }

    @Test
    fun failuresComeOutAsCommonExceptionsWithTheirStatus() {
        // Host auth 3 carries a token issued for account 1's login but signs in under a login that
        // signIn does not know, so once it expires no refresh can replace it.
        val expired = factory.account(3, "eve@example.com", graph.signIn(mail, emptyList()))
        graph.expireTokens()
        val unauthorized = assertThrows(MSGraphCommonException::class.java) { AliasListJob(context, notifier, factory).run(expired, null) }
        // The refresh brings nothing, so the retry fails as well and the 401 comes out.
        assertEquals(401, unauthorized.statusCode)

        val forbidden = assertThrows(MSGraphCommonException::class.java) {
            // With consent off and the job run directly, the refusal comes out as a 403
            // MSGraphCommonException, whereas the operation raises the consent exception.
            OnlineMeetingCreateJob(context, notifier, factory, OnlineMeetingArg("", 0, 60_000, "Plan")).run(account, null)
        }
        assertEquals(403, forbidden.statusCode)
        // The cause is the SDK's GraphServiceException, which keeps the server's error code.
        assertEquals("Forbidden", (forbidden.cause as com.microsoft.graph.http.GraphServiceException).error.error.code)

        // simpleRun reports the same failure as status 2 instead of throwing.
        assertEquals(2, AliasListJob(context, notifier, factory).simpleRun(expired))
    }
}
