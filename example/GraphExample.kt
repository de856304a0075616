// The example: the app's calls into the Graph layer, against the stand-in. Run: mvn -q test -Dtest=GraphExample
package example

import com.brivirix.hd3.api.graph.ops.GraphAliasListOperation
import com.brivirix.hd3.api.graph.ops.GraphChangeFocusedInboxOperation
import com.brivirix.hd3.api.graph.ops.GraphCreateLinkOperation
import com.brivirix.hd3.api.graph.ops.GraphMetaEmailOperation
import com.brivirix.hd3.api.graph.ops.GraphOnlineMeetingOperation
import com.brivirix.hd3.api.graph.ops.GraphUpdateMessageClassOperation
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.FocusedInboxMoveOption
import com.brivirix.hd3.domain.model.OnlineMeetingArg
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.LocalFile
import com.brivirix.hd3.domain.model.rubus.RubusMessageClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GraphStandIn
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Robolectric supplies the Application from RuntimeEnvironment along with android.util.Log and
 * Uri, so the library's Android calls run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class GraphExample {
    /**
     * use closes the GraphStandIn when run ends, whether it returns or throws. Its arguments are
     * the mailbox address and the proxy addresses that the alias call reads back.
     */
    @Test
    fun run() = GraphStandIn("ada@example.com", "SMTP:ada@example.com", "smtp:ada.l@example.com", "SIP:ada@example.com").use { graph ->
        System.setProperty("graph.endpoint", graph.root)
        // The SDK logs every error reply, the expected 404 and 403 of these calls among them.
        Logger.getLogger(Logger.GLOBAL_LOGGER_NAME).level = Level.OFF
        // One instant serves for all dates, so the three messages fall 1, 2 and 3 days before it
        // and the meeting starts exactly a day after it.
        val now = Instant.now()
        listOf("<a1@example.com>", "<a2@example.com>", "<a3@example.com>").forEachIndexed { i, id ->
            graph.addMessage(id, now.minus(i + 1L, ChronoUnit.DAYS))
        }
        // Puts notes.txt on the drive first, so the later upload with that name must go under a
        // free name.
        graph.addFile("notes.txt", "an older upload".toByteArray())
        // Without consent the meeting calls fail with MSGraphRequireConsentException, as the tests
        // show.
        graph.consented = true

        val context = RuntimeEnvironment.getApplication()
        val alarm = AppAlarm()
        // The factory's network manager signs in through graph as well, so token refreshes come
        // from the same server.
        val factory = AppFactory(graph)
        // The host auth starts with a token for these scopes, and id 1 serves as both the account
        // and host auth key.
        val account = factory.account(1, "ada@example.com", graph.signIn("ada@example.com", listOf("Mail.ReadWrite", "Files.ReadWrite")))

        println("aliases: " + GraphAliasListOperation(context, account, alarm, factory).execute())

        // getKindMailbox reads type 0 as mail. The lookbacks are 0, and eTag and nextPageToken
        // start null.
        val inbox = MailboxEntity(1, account.id, 0, "Inbox", 0, 0)
        // A second argument of 0 lets paging run to the end, while the tests show that 1 stops
        // after one page.
        println("inbox sync status: " + GraphMetaEmailOperation(context, account, alarm, factory).execute(inbox, 0))
        factory.graphMetaRepository.rows.forEach { println("  row $it") }

        // The first entry of the linked map is the first row inserted. Its key is what
        // MessageEntity.metaGraphKey must hold.
        val (key, meta) = factory.graphMetaRepository.rows.entries.first()
        val message = MessageEntity(100, key, "news@example.com", "News")
        // ThisMessageAndFuture also adds a sender rule on the server, which shows up in
        // graph.overrides.
        val moved = GraphChangeFocusedInboxOperation(context, account, alarm, factory)
            .execute(message, FocusedInbox.Other, FocusedInboxMoveOption.ThisMessageAndFuture)
        println("move to Other: status $moved, server says ${graph.messages.getValue(meta.graphId).classification}, " +
            "overrides ${graph.overrides}, local ${factory.messageRepository.focus}")

        // Its content differs from the drive's existing notes.txt, so the printed drive list tells
        // the two files apart.
        val file = File.createTempFile("notes", ".txt").apply { writeText("minutes of the meeting"); deleteOnExit() }
        val link = GraphCreateLinkOperation(context, account, alarm, factory, null).execute(DriveUploadFile("notes.txt", LocalFile(file)))
        println("share link: $link")
        println("  drive now holds: " + graph.files.values.map { "${it.name} (${String(it.bytes)})" })

        val meetings = GraphOnlineMeetingOperation(context, account, alarm, factory)
        val start = now.plus(1, ChronoUnit.DAYS).toEpochMilli()
        // An empty meetingId is used for creation, and the end is one hour after the start. The !!
        // is there because createMeeting may return null.
        val created = meetings.createMeeting(OnlineMeetingArg("", start, start + 3_600_000, "Planning"))!!
        println("meeting created: $created")
        // Same meeting id, with the end cut to 30 minutes after the start.
        println("meeting updated: " + meetings.updateMeeting(OnlineMeetingArg(created.meetingId, start, start + 1_800_000, "Short planning")))
        // containsKey shows whether the delete reached the server.
        println("meeting deleted: ${meetings.deleteMeeting(created.meetingId)}, still on server: ${graph.meetings.containsKey(created.meetingId)}")

        // Finds the message by internet message id, not by Graph id, and sets its class.
        val classSet = GraphUpdateMessageClassOperation(context, account, alarm, factory).execute("<a2@example.com>", RubusMessageClass("IPM.Note.Archived"))
        println("message class set: $classSet, server says " + graph.messages.values.first { it.internetMessageId == "<a2@example.com>" }.messageClass)
    }
}
