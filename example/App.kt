// The app's part: what an app hands the library, kept in memory. The example and the tests use it.
package example

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.http.NxCommonRequest
import com.brivirix.hd3.domain.manager.ComplianceManager
import com.brivirix.hd3.domain.manager.CrashReportManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.manager.UserAgentManager
import com.brivirix.hd3.domain.model.BatchType
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.GraphMeta
import com.brivirix.hd3.domain.oauth.GraphToken
import com.brivirix.hd3.domain.oauth.SecureString
import com.brivirix.hd3.domain.oauth.TokenData
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.GraphMetaRepository
import com.brivirix.hd3.domain.repository.HostAuthRepository
import com.brivirix.hd3.domain.repository.MailboxRepository
import com.brivirix.hd3.domain.repository.MessageRepository
import com.brivirix.hd3.domain.repository.PolicyRepository
import stubs.GraphStandIn

/** Asks the stand-in's sign-in part for tokens; a refresh that brings none leaves the old one. */
class AppNetworkManager(private val signIn: GraphStandIn, private val hostAuths: Map<Long, HostAuthEntity>) : NetworkManager {
    /**
     * Every call signs in again through GraphStandIn for the login with the requested scopes,
     * whatever the old token was.
     */
    override fun getTokenUpdate(login: String?, token: CharSequence?, hostAuthId: Long, accountId: Long, emailAddress: String?, tokenData: TokenData, force: Boolean) {
        // With the TokenData shown the cast cannot fail, since Graph is its only subclass.
        val scopes = (tokenData as TokenData.Graph).scopes
        // The token is set on the HostAuthEntity object held in the map, so a reference to that
        // same object, such as AccountEntity.hostAuthRecv, sees it too. An unknown hostAuthId
        // changes nothing.
        signIn.signIn(login, scopes)?.let { hostAuths[hostAuthId]?.graphToken = GraphToken(SecureString(it)) }
    }
}

/**
 * Holds GraphMeta rows in memory, keyed by local row id. The keys handed out on insert count up
 * from 1.
 */
class AppMetaRepository : GraphMetaRepository {
    /**
     * A linked map, so iteration follows insertion order and entries.first() is the oldest row
     * still present. Tests also write rows here directly.
     */
    val rows = linkedMapOf<Long, GraphMeta>()
    private var nextId = 1L

    /**
     * A linear scan for a row of this mailbox with the given Graph id. It returns the row's key,
     * or null if no row matches.
     */
    override fun findItem(mailbox: MailboxEntity, graphId: String): Long? =
        rows.values.firstOrNull { it.mailboxKey == mailbox.id && it.graphId == graphId }?.id

    /**
     * Null when no row has that key.
     */
    override fun findGraphIdItem(metaGraphKey: Long): String? = rows[metaGraphKey]?.graphId

    /**
     * Items are applied one by one in list order, so a later item sees the effect of an earlier
     * one.
     */
    override fun applyBatch(account: AccountEntity, mailbox: MailboxEntity, syncKey: String?, nextPageToken: String?, items: List<Pair<BatchType, GraphMeta>>) {
        items.forEach { (type, meta) ->
            when (type) {
                // Insert ignores meta.id, which is -1 for a new row, and takes the next key. With
                // nextId 1 the row is stored under 1 with id 1, and nextId becomes 2.
                BatchType.Insert -> nextId++.let { rows[it] = meta.copy(id = it) }
                // Update replaces the whole row under meta.id, and adds it if that key was absent.
                BatchType.Update -> rows[meta.id] = meta
                // Removing a key that is absent does nothing.
                BatchType.Delete -> rows.remove(meta.id)
            }
        }
    }
}

/**
 * Keeps mailbox state per mailbox id. The sync range is now minus the lookback in days, in
 * milliseconds. A lookback of 30 gives now − 2,592,000,000, and a lookback of 0 or less gives 0.
 */
class AppMailboxRepository : MailboxRepository {
    /**
     * Holds the last value written for each mailbox id; a later write overwrites it.
     */
    val lookbacks = mutableMapOf<Long, Int>()
    val syncStatus = mutableMapOf<Long, Int>()

    /** The lookback counts days back from now. */
    override fun getEmailSyncRange(syncLookback: Int): Long =
        if (syncLookback <= 0) 0 else System.currentTimeMillis() - syncLookback * 86_400_000L

    override fun updateLastSyncLookback(mailbox: MailboxEntity, lookback: Int) {
        lookbacks[mailbox.id] = lookback
    }

    override fun updateSyncStatus(mailbox: MailboxEntity, status: Int) {
        syncStatus[mailbox.id] = status
    }
}

class AppMessageRepository : MessageRepository {
    /**
     * Latest FocusedInbox per local message id. Both overloads write here, so a repeated id keeps
     * only its last change.
     */
    val focus = mutableMapOf<Long, FocusedInbox>()

    /**
     * An empty list changes nothing.
     */
    override fun updateFocusInbox(messageIds: List<Long>, change: FocusedInbox) = messageIds.forEach { focus[it] = change }

    override fun updateFocusInbox(message: MessageEntity, change: FocusedInbox) {
        focus[message.id] = change
    }
}

/**
 * Builds the factory around one hostAuths map. The network manager, the two repositories that
 * return host auths and account() all read or write it.
 */
class AppFactory(signIn: GraphStandIn) : DomainFactory {
    /**
     * Declared before networkManager because property initializers run top to bottom, and that
     * initializer needs the map already set.
     */
    val hostAuths = mutableMapOf<Long, HostAuthEntity>()

    override val networkManager = AppNetworkManager(signIn, hostAuths)
    override val hostAuthRepository = object : HostAuthRepository {
        // Null for an id that neither account() nor getOrCreateHostAuthRecv has stored.
        override fun getHostAuthWithId(id: Long) = hostAuths[id]
    }
    override val accountRepository = object : AccountRepository {
        // Returns the existing entry, or creates one keyed by hostAuthKeyRecv with the account's
        // address as sign-in name and no token.
        override fun getOrCreateHostAuthRecv(account: AccountEntity) =
            hostAuths.getOrPut(account.hostAuthKeyRecv) { HostAuthEntity(account.hostAuthKeyRecv, account.emailAddress, null) }
    }
    override val mailboxRepository = AppMailboxRepository()
    override val graphMetaRepository = AppMetaRepository()
    override val messageRepository = AppMessageRepository()
    /**
     * These managers and the policy repository implement member-less interfaces, so empty objects
     * are enough.
     */
    override val fileManager = object : FileManager {}
    override val complianceManager = object : ComplianceManager {}
    override val userAgentManager = object : UserAgentManager {}
    override val crashReportManager = object : CrashReportManager {}
    override val policyRepository = object : PolicyRepository {}

    /** An account whose host auth signs in as login, with a token from the sign-in part if it gives one. */
    fun account(id: Long, login: String, token: String?): AccountEntity {
        // Replaces any host auth already stored under id. A null token leaves graphToken null, as
        // for the stranger account in the tests.
        hostAuths[id] = HostAuthEntity(id, login, null, token?.let { GraphToken(SecureString(it)) })
        // The host auth key equals the account id, and every account made here gets syncLookback
        // 30 and calendarInterval 14.
        return AccountEntity(id, login, id, 30, 14)
    }
}

/** Keeps the watchdog alarms that are set. */
class AppAlarm : CommandAlarm {
    /**
     * Keyed by request, so the alarm id is not kept, and a second setAlarm for the same request
     * replaces its timeout. A null request is a key like any other.
     */
    val alarms = mutableMapOf<NxCommonRequest?, Long>()

    override fun setAlarm(id: Long, request: NxCommonRequest?, timeout: Long) {
        alarms[request] = timeout
    }

    override fun clearAlarm(request: NxCommonRequest?) {
        alarms.remove(request)
    }

    /**
     * Never asks a running command to stop.
     */
    override fun isUrgencyStop() = false
}
