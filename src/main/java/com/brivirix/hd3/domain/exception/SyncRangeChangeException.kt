package com.brivirix.hd3.domain.exception

import com.brivirix.hd3.domain.entity.MailboxEntity

/** The sync range of mailbox changed while it was syncing. */
class SyncRangeChangeException(val mailbox: MailboxEntity) : Exception()
