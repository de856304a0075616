/*
 * Declares what the library asks of the app's storage. This covers host auths by account or id,
 * the mailbox sync range and status, GraphMeta rows that tie a mailbox's messages to Graph ids,
 * and focused-inbox flags on messages. The app implements each interface.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.model.BatchType
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.GraphMeta

// The app's repositories, with only the members this library calls.

interface AccountRepository {
    /**
     * The return is non-null, so one must be created when none exists.
     */
    fun getOrCreateHostAuthRecv(account: AccountEntity): HostAuthEntity
}

interface HostAuthRepository {
    fun getHostAuthWithId(id: Long): HostAuthEntity?
}

interface MailboxRepository {
    /** The earliest receive time, in epoch milliseconds, that the lookback keeps; 0 or less for all. */
    fun getEmailSyncRange(syncLookback: Int): Long
    fun updateLastSyncLookback(mailbox: MailboxEntity, lookback: Int)
    fun updateSyncStatus(mailbox: MailboxEntity, status: Int)
}

interface GraphMetaRepository {
    /**
     * Gives the local row key for a Graph id within this mailbox, or null when no row matches.
     */
    fun findItem(mailbox: MailboxEntity, graphId: String): Long?
    fun findGraphIdItem(metaGraphKey: Long): String?
    fun applyBatch(account: AccountEntity, mailbox: MailboxEntity, syncKey: String?, nextPageToken: String?, items: List<Pair<BatchType, GraphMeta>>)
}

interface MessageRepository {
    fun updateFocusInbox(messageIds: List<Long>, change: FocusedInbox)
    fun updateFocusInbox(message: MessageEntity, change: FocusedInbox)
}

interface PolicyRepository
