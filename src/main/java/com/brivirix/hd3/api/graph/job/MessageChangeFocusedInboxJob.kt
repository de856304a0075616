/*
 * Moves one message to Focused or Other through Microsoft Graph and, when asked, adds a sender
 * rule so that later mail from that address is classified the same way. The message's meta key is
 * first resolved to a stored Graph id; a key of 0 or below, or no stored id, returns 2 before any
 * request is sent. After the PATCH, the option ThisMessageAndFuture also posts an inference
 * classification override for the sender.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.microsoft.graph.models.extensions.EmailAddress
import com.microsoft.graph.models.extensions.InferenceClassificationOverride
import com.microsoft.graph.models.extensions.Message
import com.microsoft.graph.models.generated.InferenceClassificationType
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.model.FocusedInbox
import com.brivirix.hd3.domain.model.FocusedInboxMoveOption
import com.brivirix.hd3.domain.repository.GraphMetaRepository

class MessageChangeFocusedInboxJob(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory,
        val message: MessageEntity,
        val change: FocusedInbox,
        val option: FocusedInboxMoveOption) : AbstractJob(context, notifier, factory) {

    private val graphMetaRepository: GraphMetaRepository = factory.graphMetaRepository

    override fun runInternal(account: AccountEntity): Int {
        val graph = createGraph(account)
        val updateMessage = Message()
        if (change == FocusedInbox.Focused) {
            updateMessage.inferenceClassification = InferenceClassificationType.FOCUSED
        } else {
            updateMessage.inferenceClassification = InferenceClassificationType.OTHER
        }

        // Keys of 0 or below have no Graph mapping, so the warning names the local message id
        // instead.
        if (message.metaGraphKey <= 0L) {
            LogTimber.w("Invalid metaGraphKey [messageId:${message.id}]")
            return 2
        }
        val graphId = graphMetaRepository.findGraphIdItem(message.metaGraphKey) ?: return 2
        graph.me().messages(graphId)
                .buildRequest()
                .patch(updateMessage)

        // The override is posted only after the message PATCH has gone out; with no sender address
        // it is skipped, and the job still returns 0 because the message itself was already
        // changed.
        if (option == FocusedInboxMoveOption.ThisMessageAndFuture) {
            if (message.fromAddress.isNullOrEmpty()) {
                return 0
            }
            val inferenceClassificationOverride = InferenceClassificationOverride()
            inferenceClassificationOverride.classifyAs = if (change == FocusedInbox.Focused) {
                InferenceClassificationType.FOCUSED
            } else {
                InferenceClassificationType.OTHER
            }

            val emailAddress = EmailAddress()
            // The display name is optional and set only when present; the address alone is always
            // set.
            if (message.displayName.isNullOrEmpty().not()) {
                emailAddress.name = message.displayName
            }
            emailAddress.address = message.fromAddress
            inferenceClassificationOverride.senderEmailAddress = emailAddress

            graph.me().inferenceClassification()
                    .overrides()
                    .buildRequest()
                    .post(inferenceClassificationOverride)
        }

        return 0
    }
}
