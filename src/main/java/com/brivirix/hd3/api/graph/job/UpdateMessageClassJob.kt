/*
 * Sets the message class of one mail item through Microsoft Graph. runInternal builds a Message
 * that carries a single extended property holding messageClass.className, then sends it as a PATCH
 * to the message with id graphId under the current user.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context

import com.microsoft.graph.models.extensions.Message
import com.microsoft.graph.models.extensions.SingleValueLegacyExtendedProperty
import com.microsoft.graph.requests.extensions.SingleValueLegacyExtendedPropertyCollectionPage
import com.microsoft.graph.requests.extensions.SingleValueLegacyExtendedPropertyCollectionResponse
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.rubus.RubusMessageClass

class UpdateMessageClassJob(
    context: Context,
    notifier: CommandNotifier,
    factory: DomainFactory,
    val graphId: String,
    val messageClass: RubusMessageClass
): AbstractJob(context, notifier, factory) {

    /**
     * Returns 0 once the patch call returns; this method catches nothing, so an exception from
     * createGraph or the request leaves runInternal.
     */
    override fun runInternal(account: AccountEntity): Int {
        val graph = createGraph(account)

        val message = Message()
        val singleValueExtendedPropertiesList = mutableListOf<SingleValueLegacyExtendedProperty>()

        val singleValueExtendedProperty = SingleValueLegacyExtendedProperty()
        singleValueExtendedProperty.id = "String 0x001A" // PR_MESSAGE_CLASS
        singleValueExtendedProperty.value = messageClass.className
        singleValueExtendedPropertiesList.add(singleValueExtendedProperty)

        val singleValueLegacyExtendedPropertyCollectionResponse = SingleValueLegacyExtendedPropertyCollectionResponse()
        singleValueLegacyExtendedPropertyCollectionResponse.value = singleValueExtendedPropertiesList
        // The page wraps the response with a null next-page builder, since this one-item list has
        // no further pages.
        val singleValueLegacyExtendedPropertyCollectionPage = SingleValueLegacyExtendedPropertyCollectionPage(
            singleValueLegacyExtendedPropertyCollectionResponse,
            null
        )

        // No other Message field is assigned, so the extended property is the only change this job
        // sets.
        message.singleValueExtendedProperties = singleValueLegacyExtendedPropertyCollectionPage
        graph.me().messages(graphId).buildRequest().patch(message)

        return 0
    }
}
