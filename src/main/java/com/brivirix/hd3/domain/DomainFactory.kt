/*
 * Gathers into one interface the eleven repositories and managers that the Graph jobs and
 * operations take from the app, so a caller passes one object instead of eleven. Every member is a
 * read-only property. AppFactory in the example backs them with in-memory maps that share one set
 * of host auths.
 */
package com.brivirix.hd3.domain

import com.brivirix.hd3.domain.manager.ComplianceManager
import com.brivirix.hd3.domain.manager.CrashReportManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.manager.UserAgentManager
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.GraphMetaRepository
import com.brivirix.hd3.domain.repository.HostAuthRepository
import com.brivirix.hd3.domain.repository.MailboxRepository
import com.brivirix.hd3.domain.repository.MessageRepository
import com.brivirix.hd3.domain.repository.PolicyRepository

/**
 * Handed in by the app: the repositories and managers the Graph jobs and operations read.
 */
interface DomainFactory {
    val fileManager: FileManager
    val accountRepository: AccountRepository
    val complianceManager: ComplianceManager
    val userAgentManager: UserAgentManager
    /**
     * Refreshed tokens are stored on host auths by id, which hostAuthRepository then returns.
     */
    val networkManager: NetworkManager
    val hostAuthRepository: HostAuthRepository
    val mailboxRepository: MailboxRepository
    val crashReportManager: CrashReportManager
    val policyRepository: PolicyRepository
    val graphMetaRepository: GraphMetaRepository
    val messageRepository: MessageRepository
}
