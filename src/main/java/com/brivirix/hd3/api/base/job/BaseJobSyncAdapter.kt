package com.brivirix.hd3.api.base.job

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.MoreAvailable

/** The app's sync adapter for one collection, as AbstractSyncJob drives it. */
interface BaseJobSyncAdapter {
    val collectionName: String
    val moreAvailable: MoreAvailable?
    fun wipeAndInitSyncKey()
    fun reloadFolderList(account: AccountEntity)
    fun cleanup(wipe: Boolean, moreAvailable: Boolean, success: Boolean)
}
