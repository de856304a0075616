/*
 * Base for Graph operations that act as both command notifier and interrupt status. It tracks the
 * request in progress under a lock, and arms a CommandAlarm watchdog when a request is prepared
 * and clears it after execution. abort either aborts the in-flight request or marks the operation
 * stopped before the next one. A separate force-stop flag answers isInterrupted. It also maps
 * service status codes to messaging error codes, optionally into a Bundle.
 */
package com.brivirix.hd3.api.graph.ops;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;

public abstract class GraphOperation implements CommandNotifier, CommandInterruptStatus {
    private static final String TAG = "EWSOperations";
    /** The request in progress (if any) */
    private NxCommonRequest mPendingRequest;
    /**
     * Guards mPendingRequest and the stop decision, so abort and request bookkeeping see the same
     * pending request.
     */
    private final Object mLockObject = new Object();
    protected final Context mContext;
    protected final AccountEntity mAccount;
    protected final CommandAlarm mCommandAlarm;
    protected final MailboxEntity mMailbox;
    protected final HostAuthRepository mHostAuthRepository;
    protected final UserAgentManager mUserAgentManager;
    protected final MailboxRepository mMailboxRepository;
    protected final NetworkManager mNetworkManager;

    /**
     * Added to timeouts above 30000 ms; smaller timeouts get a fixed 3000 ms instead.
     */
    private static final int WATCHDOG_TIMEOUT_ALLOWANCE = 30000;

    private static final long PING_TIMEOUT_ADDITIONAL_ALLOWANCE = 30000L;

    public static final int STOPPED_REASON_NONE = 0;
    public static final int STOPPED_REASON_ABORT = 1;
    public static final int STOPPED_REASON_RESTART = 2;

    private int mStoppedReason = STOPPED_REASON_NONE;

    /**
     * Set by stop when no request is pending, or by onRequestExecuted when the finished request
     * reports isStop.
     */
    private boolean mStopped = false;
    /**
     * Independent of mStopped and the pending request: set only by forceStop and read only by
     * isInterrupted.
     */
    private boolean mForceStop;

    /**
     * Basic constructor
     */
    protected GraphOperation(final Context context, final AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        // Operations built this way have a null mMailbox.
        this(context, account, null, commandAlarm, domainFactory);
    }

    protected GraphOperation(final Context context, final AccountEntity account, final MailboxEntity mailbox, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mMailbox = mailbox;
        mDomainFactory = domainFactory;

        mHostAuthRepository = domainFactory.getHostAuthRepository();
        mMailboxRepository = domainFactory.getMailboxRepository();
        mUserAgentManager = domainFactory.getUserAgentManager();
        mNetworkManager = domainFactory.getNetworkManager();
    }

    /**
     * Maps 0 to -1 and 65636 to 9. Every other status maps to 0.
     */
    public int convertToMessagingException(int EmailServiceStatus) {
        int messageExceptionErrorCode = 0;

        switch (EmailServiceStatus) {
            case 0:
                messageExceptionErrorCode = -1;
                break;
            case 65636:
                messageExceptionErrorCode = 9;
                break;
        }

        return messageExceptionErrorCode;
    }

    /**
     * Writes the mapped code under "nx_error_code" into the given bundle and returns that same
     * bundle, so b must be non-null.
     */
    public Bundle convertToMessagingException(Bundle b, int EmailServiceStatus) {
        int code = convertToMessagingException(EmailServiceStatus);

        b.putInt("nx_error_code", code);
        return b;
    }

    public int getStoppedReason() {
        return mStoppedReason;
    }

    public boolean isStopped() {
        return mStopped;
    }

    protected DomainFactory mDomainFactory;

    /**
     * Reasons outside 1..2 are ignored. With a request in flight, that request is aborted and
     * mStopped is left unchanged. Otherwise mStopped is set so the next step can see it.
     */
    private void stop(int reason) {
        if (reason < STOPPED_REASON_ABORT || reason > STOPPED_REASON_RESTART) {
            return;
        }

        synchronized (mLockObject) {
            final boolean isMidPost = (mPendingRequest != null);
            LogTimber.tag(TAG).v("%s with reason %d", (isMidPost ? "Interrupt" : "Stop next"), reason);
            mStoppedReason = reason;
            if (isMidPost) {
                mPendingRequest.abort();
            } else {
                mStopped = true;
            }
        }
    }

    public void abort() {
        stop(STOPPED_REASON_ABORT);
    }

    /**
     * Records req as pending and computes the watchdog time. For example, minRes 60000 gives
     * 90000, minRes 10000 gives 13000, and minRes -1 sets no alarm. The alarm id is the current
     * time in milliseconds.
     */
    public void onRequestPrepared(NxCommonRequest req, int minRes) {
        long minTime;
        synchronized (mLockObject) {
            mPendingRequest = req;
            if (minRes > 30000) {
                minTime = minRes + WATCHDOG_TIMEOUT_ALLOWANCE;
            } else {
                minTime = minRes + 3000;
            }
        }
        long id = System.currentTimeMillis();

        // a timeout of -1 sets no alarm
        if (-1 != minRes && mCommandAlarm != null) {
            mCommandAlarm.setAlarm(id, req, minTime);
        }
    }

    /**
     * Clearing the pending request means a later abort marks the operation stopped instead of
     * aborting a finished request. The alarm is cleared only when an alarm object exists.
     */
    public void onRequestExecuted(NxCommonRequest req, NxConnectionResponseBase res, int minRes) {
        if (req != null) {
            if (req.isStop()) {
                mStoppedReason = STOPPED_REASON_ABORT;
                mStopped = true;
            }
        }
        synchronized (mLockObject) {
            mPendingRequest = null;
        }
        if (mCommandAlarm != null) {
            mCommandAlarm.clearAlarm(req);
        }
    }

    public void onResponsePrepared(NxCommonRequest req, NxCommonResponse res) {
        // Do nothing, as default
    }

    public void forceStop() {
        mForceStop = true;
    }

    public boolean isInterrupted() {
        return mForceStop;
    }

    public boolean isUrgencyStop() {
        return mCommandAlarm.isUrgencyStop();
    }
}
