/*
 * Sets the Focused Inbox class of many messages in one Microsoft Graph JSON batch call and records
 * which messages the server confirmed. Each message's stored meta key is resolved to a Graph id.
 * One PATCH step is added per resolved id, and the generated step id is mapped back to its
 * message. The whole batch is posted through the separate batch HTTP client, and each step's
 * response body is parsed in turn. A message joins successItems only when its body holds both id
 * and inferenceClassification; runInternal always returns 0, so callers read successItems for the
 * outcome.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.microsoft.graph.content.MSBatchRequestContent
import com.microsoft.graph.content.MSBatchResponseContent
import com.microsoft.graph.http.HttpMethod
import com.microsoft.graph.models.extensions.Message
import com.microsoft.graph.models.generated.InferenceClassificationType
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.repository.GraphMetaRepository

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

class BatchMessageChangeFocusedInboxJob(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory,
        private val messages: List<MessageEntity>,
        private val change: FocusedInbox) : AbstractJob(context, notifier, factory) {

    private val graphMetaRepository: GraphMetaRepository = factory.graphMetaRepository

    /**
     * Exposed as a read-only list but filled through a cast to MutableList in runInternal, and
     * never cleared, so repeated runs of the same job add to it.
     */
    val successItems: List<MessageEntity> = mutableListOf()

    override fun runInternal(account: AccountEntity): Int {
        val graph = createGraph(account)
        val batchGraph = createBatchGraph(account)

        val updateMessage = Message()
        if (change == FocusedInbox.Focused) {
            updateMessage.inferenceClassification = InferenceClassificationType.FOCUSED
        } else {
            updateMessage.inferenceClassification = InferenceClassificationType.OTHER
        }

        val msBatchRequestContent = MSBatchRequestContent()

        // A LinkedHashMap keeps the steps in insertion order, so successItems follows the order of
        // messages.
        val requestMap = LinkedHashMap<String, MessageEntity>()

        messages.forEach {
            val graphMessageId = findGraphId(it)
            // Messages with no usable meta key or no stored Graph id are left out of the batch and
            // so never appear in successItems.
            if (graphMessageId != null) {
                // The select keeps the PATCH response down to the two fields the success check
                // below looks for.
                val request = graph.me().messages(graphMessageId)
                        .buildRequest()
                        .select("id,inferenceClassification")

                val id = msBatchRequestContent.addBatchRequestStep(request.withHttpMethod(HttpMethod.PATCH).getHttpRequest(updateMessage))
                requestMap[id] = it
            }
        }

        val jsonContent = msBatchRequestContent.batchRequestContent
        // The dollar sign is escaped so Kotlin does not read it as a string template.
        val graphRequestUrl = graph.serviceRoot + "/\$batch"
        val requestBuilder = Request
                .Builder()
                .url(graphRequestUrl)

        val mediaType = "application/json".toMediaTypeOrNull()
        val requestBody = RequestBody.create(mediaType, jsonContent!!)
        val httpRequestToExecute = requestBuilder.post(requestBody).build()

        val response = batchGraph.newCall(httpRequestToExecute).execute()
        val batchResponse = MSBatchResponseContent(response)

        for (entry in requestMap.entries) {
            // A step with no response, no body or empty text is skipped; a body that fails to
            // parse is caught and printed, so one bad step does not stop the rest.
            val resp = batchResponse.getResponseById(entry.key) ?: continue
            val body = resp.body ?: continue
            val text = body.string() ?: continue
            if (text.isNotEmpty()) {
                try {
                    val json = JSONObject(text)
                    if (json.has("id") && json.has("inferenceClassification")) {
                        (successItems as MutableList<MessageEntity>).add(entry.value)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return 0
    }

    private fun findGraphId(message: MessageEntity): String? {
        return if (message.metaGraphKey <= 0L) {
            null
        } else {
            graphMetaRepository.findGraphIdItem(message.metaGraphKey)
        }
    }
}
