/*
 * Maps Graph folder kinds to the numeric mailbox type that toEas returns, and resolves well-known
 * folder names back to a type.
 */
package com.brivirix.hd3.api.graph.model

enum class FolderType(val mailboxType: Int, val wellknownName: String?) {
    Inbox(0, "inbox"),
    Sent(5, "sentitems"),
    Trash(6, "deleteditems"),
    Junk(7, "junkemail"),
    Archive(13, "archive"),
    Outbox(4, "outbox"),
    Drafts(3, "drafts"),
    MailFolder(1, null),
    Calendar(65, null),
    UserCalendar(70, null),
    Tasks(67, null),
    UserTasks(71, null),
    Contacts(66, null),
    UserContacts(80, null);

    fun toEas(): Int = mailboxType

    companion object {
        /**
         * Names match case-insensitively, so "SentItems" gives Sent; null or unknown names fall
         * back to MailFolder.
         */
        fun of(wellknownName: String?): FolderType {
            if (wellknownName == null) {
                return MailFolder
            }

            return FolderType.values().firstOrNull { type ->
                type.wellknownName.equals(wellknownName, true)
            } ?: MailFolder
        }
    }
}
