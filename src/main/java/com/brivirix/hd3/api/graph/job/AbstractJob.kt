/*
 * Base for Graph jobs: subclasses implement runInternal, and run wraps it with token recovery and
 * at most one extra attempt. Helpers build a Graph SDK client or a raw OkHttp client authenticated
 * by MSALAuthProvider from the account's receive host auth, loading it from the repository when
 * the account has none cached. On AuthenticationFailedException, or a 401, or a 403 when
 * canTokenUpdateForbidden is true, run asks the network manager for a token update, reloads the
 * host auth into the account and calls runInternal again. Any exception leaving run is wrapped in
 * MSGraphCommonException.
 */
package com.brivirix.hd3.api.graph.job

import android.content.Context
import android.util.Log
import com.microsoft.graph.http.GraphServiceException
import com.microsoft.graph.httpcore.HttpClients
import com.microsoft.graph.httpcore.ICoreAuthenticationProvider
import com.microsoft.graph.logger.ILogger
import com.microsoft.graph.logger.LoggerLevel
import com.microsoft.graph.models.extensions.IGraphServiceClient
import com.microsoft.graph.requests.extensions.GraphServiceClient
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.JobExecutor
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.graph.auth.MSALAuthProvider
import com.brivirix.hd3.api.graph.exception.MSGraphCommonException
import com.brivirix.hd3.api.graph.exception.MSGraphResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.exception.JobCommonException
import com.brivirix.hd3.domain.manager.CrashReportManager
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.manager.UserAgentManager
import com.brivirix.hd3.domain.oauth.TokenData
import com.brivirix.hd3.domain.repository.HostAuthRepository
import com.brivirix.hd3.domain.repository.MailboxRepository
import com.brivirix.hd3.domain.repository.PolicyRepository
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import okhttp3.OkHttpClient
import so.rework.app.desktop.BuildConfig
import java.io.IOException
import java.util.Properties

abstract class AbstractJob constructor(
    val context: Context,
    val notifier: CommandNotifier,
    val factory: DomainFactory
) : JobExecutor {
    /**
     * These are read from the factory once, at construction, so the factory has to supply them by
     * then.
     */
    protected val fileManager = factory.fileManager
    protected val accountRepository = factory.accountRepository
    protected val complianceManager = factory.complianceManager
    protected val userAgentManager: UserAgentManager = factory.userAgentManager
    protected val networkManager: NetworkManager = factory.networkManager
    protected val hostAuthRepository: HostAuthRepository = factory.hostAuthRepository
    protected val mailboxRepository: MailboxRepository = factory.mailboxRepository
    protected val crashReporterManager: CrashReportManager = factory.crashReportManager
    protected val policyRepository: PolicyRepository = factory.policyRepository
    /**
     * Set by setTrySyncAtException; the default isTrySyncAtException returns it, which together
     * with isRetry() allows a second runInternal after a failure.
     */
    private var retry = false

    /**
     * Scopes passed to the token update; empty unless a subclass overrides this.
     */
    protected open val essentialScopes: List<String>
        get() {
           return emptyList()
        }

    /**
     * No token check here, unlike the client builders, so a missing token only surfaces when
     * MSALAuthProvider authenticates a request.
     */
    protected fun createAuth(account: AccountEntity): ICoreAuthenticationProvider {
        val hostAuth = account.hostAuthRecv ?: loadHostAuth(account)

        return MSALAuthProvider(hostAuth)
    }

    /**
     * Returns an OkHttp client whose requests get the bearer header from MSALAuthProvider.
     */
    protected fun createBatchGraph(account: AccountEntity): OkHttpClient {
        val hostAuth = account.hostAuthRecv ?: loadHostAuth(account)

        if (hostAuth.graphToken == null) {
            throw AuthenticationFailedException("graphToken should not be null")
        }

        return HttpClients.createDefault(MSALAuthProvider(hostAuth))
    }

    protected fun createGraph(account: AccountEntity): IGraphServiceClient {
        val hostAuth = account.hostAuthRecv ?: loadHostAuth(account)

        // Failing before any request with AuthenticationFailedException lets run fetch a token and
        // try again.
        if (hostAuth.graphToken == null) {
            throw AuthenticationFailedException("graphToken should not be null")
        }

        val builder = GraphServiceClient.builder().authenticationProvider(MSALAuthProvider(hostAuth))

        // SDK logging is attached only in debug builds.
        if (BuildConfig.DEBUG) {
            builder.logger(debugLogger)
        }

        // The system property graph.endpoint, when given, points the client at another Graph service.
        return builder.buildClient().apply { serviceRoot = System.getProperty("graph.endpoint", serviceRoot) }
    }

    /**
     * With nothing cached it loads by hostAuthKeyRecv, which must be positive; with a record
     * cached it re-reads the same id, so after a token update the account holds the fresh record.
     * A missing record throws the exception from NPDebug.shouldNotBeHere().
     */
    private fun loadHostAuth(account: AccountEntity) : HostAuthEntity {
        if (account.hostAuthRecv == null) {
            val hostAuthId = account.hostAuthKeyRecv
            if (hostAuthId > 0) {
                account.hostAuthRecv = hostAuthRepository.getHostAuthWithId(hostAuthId) ?: throw NPDebug.shouldNotBeHere()
                return account.hostAuthRecv!!
            }

            throw NPDebug.shouldNotBeHere()
        } else {
            // refresh
            account.hostAuthRecv = hostAuthRepository.getHostAuthWithId(account.hostAuthRecv!!.id) ?: throw NPDebug.shouldNotBeHere()
                return account.hostAuthRecv!!
        }
    }

    @Throws(JobCommonException::class)
    open fun run(account: AccountEntity, prop: Properties?): Int {
        // The outer try wraps everything thrown from the handlers below, including a failed second
        // runInternal.
        return try {
            try {
                runInternal(account)
            } catch (e: AuthenticationFailedException) {
                // Sends the current access token, or extra2 when no token is stored, with the ids,
                // address and this job's scopes.
                val hostAuth = accountRepository.getOrCreateHostAuthRecv(account)
                networkManager.getTokenUpdate(hostAuth.extra1,
                    hostAuth.graphToken?.accessToken ?: hostAuth.extra2,
                    hostAuth.id,
                    account.id,
                    account.emailAddress,
                    TokenData.Graph(essentialScopes),
                    true)
                // Reloading replaces account.hostAuthRecv so the next runInternal builds its
                // client from the updated record; a failure there is not retried again.
                loadHostAuth(account)
                runInternal(account)
            } catch (e: GraphServiceException) {
                LogTimber.tag(TAG).w("exception %s", e.responseMessage)
                var forceRetry = false

                // Example: 401 always triggers a token update; 403 only when a subclass returns
                // true from canTokenUpdateForbidden; a 500 skips it and goes to the retry check.
                if (e.responseCode == 401 || (e.responseCode == 403 && canTokenUpdateForbidden())) {
                    val hostAuth = accountRepository.getOrCreateHostAuthRecv(account)
                    networkManager.getTokenUpdate(hostAuth.extra1,
                        hostAuth.graphToken?.accessToken ?: hostAuth.extra2,
                        hostAuth.id,
                        account.id,
                        account.emailAddress,
                        TokenData.Graph(essentialScopes),
                        true)
                    loadHostAuth(account)
                    forceRetry = true
                }
                // After a token update the retry is unconditional; otherwise both isRetry() and
                // isTrySyncAtException(e) must be true.
                if (forceRetry || (isRetry() && isTrySyncAtException(e))) {
                    runInternal(account)
                } else {
                    throw e
                }
            } catch (e: Exception) {
                // Catches only what runInternal threw, not exceptions from the two handlers above,
                // and gives it one retry under the same conditions.
                e.printStackTrace()
                LogTimber.tag(TAG).wtf(e, "Exception occurred in MSGraph #1.\n")
                if (isRetry() && isTrySyncAtException(e)) {
                    runInternal(account)
                } else {
                    throw e
                }
            }

        } catch (e: Exception) {
            LogTimber.tag(TAG).wtf(e, "Exception occurred in MSGraph #2.\n ")
            // Callers of run only see MSGraphCommonException with the original as cause, which is
            // what simpleRun's catch receives.
            throw MSGraphCommonException(context, "MSGraph", e)
        }
    }

    /**
     * Does the job's Graph work and returns its result code; run may call it twice, so its side
     * effects can happen twice.
     */
    @Throws(MSGraphResponseException::class, AuthenticationFailedException::class, IOException::class)
    protected abstract fun runInternal(account: AccountEntity): Int

    /**
     * Empty hook that subclasses may override.
     */
    open fun interrupted() {
    }

    /**
     * Default false, so a 403 does not trigger a token update.
     */
    protected open fun canTokenUpdateForbidden(): Boolean = false

    /**
     * The default ignores the exception and returns the flag set by setTrySyncAtException.
     */
    protected open fun isTrySyncAtException(exception: Exception?): Boolean = retry

    fun setTrySyncAtException(value: Boolean) {
        retry = value
    }

    companion object {
        private const val APP_NAME = "OfficeMail"
        private const val TAG = "MSGraph"
    }

    /**
     * Sends SDK debug and error text to the Android log at info level under tag graphApi, with
     * null messages shown as -empty-; the level setter is ignored and DEBUG is always reported.
     */
    private val debugLogger: ILogger = object : ILogger {
        override fun setLoggingLevel(level: LoggerLevel) {
            //no-op
        }

        override fun getLoggingLevel(): LoggerLevel {
            return LoggerLevel.DEBUG
        }

        override fun logDebug(message: String?) {
            val logMessage = message ?: "-empty-"
            Log.i("graphApi", logMessage)
        }

        override fun logError(message: String?, throwable: Throwable?) {
            val logMessage = message ?: "-empty-"
            Log.i("graphApi", logMessage, throwable)
        }
    }
}
