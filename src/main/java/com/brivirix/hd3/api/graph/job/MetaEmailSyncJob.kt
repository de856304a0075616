/*
 * Fetches one page of inbox changes from the Microsoft Graph message delta query and turns each
 * change into a pending insert, update or delete of local Graph meta rows. A stored eTag is passed
 * to delta() to continue from an earlier point, and a stored nextPageToken resumes paging as
 * $skiptoken. A receivedDateTime filter derived from the sync lookback narrows the range. Results,
 * the next skip token and the delta link are left in public fields for the caller to store. The
 * return value is 1 when another page remains and 0 otherwise, and a mailbox that is not the inbox
 * is rejected with 15.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context
import android.text.format.DateUtils

import com.microsoft.graph.models.generated.InferenceClassificationType
import com.microsoft.graph.options.HeaderOption
import com.microsoft.graph.options.Option
import com.microsoft.graph.options.QueryOption
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.graph.model.FolderType
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.model.BatchType
import com.brivirix.hd3.domain.model.GraphMeta
import com.brivirix.hd3.domain.repository.GraphMetaRepository
import com.brivirix.hd3.domain.repository.MailboxRepository
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MetaEmailSyncJob(context: Context,
                       notifier: CommandNotifier,
                       factory: DomainFactory,
                       val mailbox: MailboxEntity) : AbstractJob(context, notifier, factory) {

    private val graphMetaRepository: GraphMetaRepository = factory.graphMetaRepository
    val mailboxRepo: MailboxRepository = factory.mailboxRepository

    var results: List<Pair<BatchType, GraphMeta>> = emptyList()
    var nextSyncKey: String? = null
    var nextPageLink: String? = null

    override fun runInternal(account: AccountEntity): Int {
        // only the inbox mailbox type is synced
        if (mailbox.type != FolderType.Inbox.mailboxType) {
            LogTimber.e("Does not support this mailboxType = ${mailbox.type}")
            return 15
        }

        // A mailbox lookback of 0 falls back to the account's lookback.
        var graphApiSyncLookback = if (mailbox.syncLookback == 0) {
            account.syncLookback
        } else {
            mailbox.syncLookback
        }

        val graph = createGraph(account)
        val requestBuilder = if (mailbox.eTag.isNullOrEmpty()) {
            graph.me().mailFolders("inbox").messages().delta()
        } else {
            graph.me().mailFolders("inbox").messages().delta(mailbox.eTag)
        }

        val optionList = mutableListOf<Option>()
        val syncRange = mailboxRepo.getEmailSyncRange(graphApiSyncLookback)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        // The filter starts two days before the sync range start: a range of 1,000,000,000,000 ms
        // gives a timestamp 172,800,000 ms earlier, formatted in GMT with a literal Z. A range of
        // 0 or below yields null, which drops the filter.
        val lastSyncTimestamp = if (syncRange <= 0L) null else dateFormat.format(Date(syncRange - 2 * DateUtils.DAY_IN_MILLIS))

        optionList.add(QueryOption("\$orderby", "receivedDateTime desc"))
        if (lastSyncTimestamp.isNullOrEmpty().not()) {
            val queryOption = QueryOption("\$filter", "receivedDateTime ge $lastSyncTimestamp")
            optionList.add(queryOption)
        }

        // The Prefer header caps each page at 50 messages.
        optionList.add(HeaderOption("Prefer", "odata.maxpagesize=50"))
        if (mailbox.nextPageToken.isNullOrEmpty().not()) {
            val queryOption = QueryOption("\$skiptoken", mailbox.nextPageToken)
            optionList.add(queryOption)
        }

        val request = requestBuilder.buildRequest(optionList)
        // Only the three fields read below are requested.
        request.select("id,internetMessageId,inferenceClassification")

        LogTimber.tag("graphApi").v("request = %s", requestBuilder.requestUrl)

        val delta = request.get()
        // A null page returns 0 at once and leaves results, nextSyncKey and nextPageLink as they
        // were.
        val page = delta.currentPage ?: return 0
        val items = mutableListOf<Pair<BatchType, GraphMeta>>()

        page.forEach {
            val entity = graphMetaRepository.findItem(mailbox, it.id)
            // A removed item becomes a Delete only when a local row exists; removed ids that are
            // unknown locally are dropped.
            val metaItem: Pair<BatchType, GraphMeta>? = if (it.rawObject.has("@removed")) {
                LogTimber.tag("graphApi").v(">>>> remove item [%s]", it.id)
                if (entity != null) {
                    Pair(BatchType.Delete, GraphMeta(entity, mailbox.accountKey, mailbox.id, it.id, false, null))
                } else {
                    null
                }
            } else {
                val inferenceClassificationFocused = it.inferenceClassification == InferenceClassificationType.FOCUSED
                val batchType = if (entity == null) BatchType.Insert else BatchType.Update
                LogTimber.tag("graphApi").v(">>>> add or update item [%s, %s]", it.id, batchType)
                // A new item carries -1 as its meta id until it is inserted, while an existing one
                // keeps its row id for the Update.
                val metaGraphId = entity ?: -1L
                Pair(batchType, GraphMeta(metaGraphId, mailbox.accountKey, mailbox.id, it.id, inferenceClassificationFocused, it.internetMessageId))
            }

            if (metaItem != null) {
                items.add(metaItem)
            }
        }

        results = items
        // Keeps the decoded $skiptoken parameter of the next-page link, so "$skiptoken=ab%3D" gives
        // "ab=".
        nextPageLink = delta.nextPage?.requestUrl?.toHttpUrlOrNull()?.queryParameter("\$skiptoken")
        // nextSyncKey takes the delta link of this response, which may be null when more pages
        // follow.
        nextSyncKey = delta.deltaLink()

        LogTimber.tag("graphApi").v(">>>> finished [nextSyncKey:%s, nextPageLink:%s]", nextSyncKey, nextPageLink)


        return if (nextPageLink.isNullOrEmpty()) {
            0
        } else {
            1
        }
    }
}
