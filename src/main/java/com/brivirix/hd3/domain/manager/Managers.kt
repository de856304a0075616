package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.oauth.TokenData

// The app's managers, with only the members this library calls.

interface NetworkManager {
    /** Refreshes the account's token and stores it on the host auth with id hostAuthId. */
    fun getTokenUpdate(login: String?, token: CharSequence?, hostAuthId: Long, accountId: Long, emailAddress: String?, tokenData: TokenData, force: Boolean)
}

interface UserAgentManager

interface CrashReportManager

interface FileManager

interface ComplianceManager
