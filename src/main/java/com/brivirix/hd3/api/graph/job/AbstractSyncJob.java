/*
 * Runs one sync pass for a single mailbox collection. The window settings are fixed first, then a
 * subclass-built WorkerManager supplies an optional up-sync worker and a down-sync worker, which
 * run in that order. An invalid sync key gets one retry with a wiped key. Other failures become
 * result codes, are rethrown, or are wrapped in MSGraphResponseException. Every exit path resets
 * the mailbox sync status. Config carries the window size and flags, and runInternal recomputes
 * them in place before building workers.
 */
package com.brivirix.hd3.api.graph.job;

import android.content.Context;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.graph.exception.MSGraphFolderReloadException;
import com.brivirix.hd3.api.graph.exception.MSGraphInvalidSyncKey;
import com.brivirix.hd3.api.graph.exception.MSGraphResponseException;
import com.brivirix.hd3.api.graph.worker.DownSyncWorker;
import com.brivirix.hd3.api.graph.worker.UpSyncWorker;
import com.brivirix.hd3.api.graph.worker.WorkerManager;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.SyncRangeChangeException;
import com.brivirix.hd3.domain.model.MoreAvailable;

public abstract class AbstractSyncJob extends AbstractJob {
    private static final String TAG = "SyncJob";

    /**
     * Config.build uses this both as the threshold for the scaled increase and as the window it
     * then sets.
     */
    public static final int MAX_WINDOW_SIZE = 512;
    public static final int MAX_SYNC_SIZE_WHEN_EMPTY_CHANGE = 15;
    public static final int MAX_WINDOW_SIZE_VARIABLE = 15;

    private final BaseJobSyncAdapter adapter;
    private final MailboxEntity mailbox;
    /**
     * The collection name from the adapter, passed to Config.build, where "Calendar" gets a
     * smaller window.
     */
    private final String klass;
    private final Config config;

    public AbstractSyncJob(Context context, CommandNotifier commandNotifier, DomainFactory factory, BaseJobSyncAdapter adapter, MailboxEntity mailbox, Config config) {
        super(context, commandNotifier, factory);
        this.mailbox = mailbox;
        this.adapter = adapter;
        this.klass = adapter.getCollectionName();
        this.config = config;
    }

    /**
     * Returns the down-sync result, or the up-sync result when only up-sync is configured. It
     * returns 65693 after a folder reload and 3 after a sync range change.
     */
    protected int runInternal(AccountEntity account) throws MSGraphResponseException, GraphServiceException {
        // 1. Config 수정하고
        config.build(this.klass);

        // 2. worker manager 생성
        WorkerManager workManager = createWorkManager(config, account, mailbox, adapter);

        int result;
        try {
            // 1. up sync를 수행한다.
            UpSyncWorker upSyncWorker = workManager.createUpSyncWorker();
            // A null worker skips up-sync entirely. Otherwise its result is overwritten by the
            // down-sync result unless the config is up-sync only.
            if (upSyncWorker != null) {
                try {
                    result = upSyncWorker.sync();
                } catch (ClientException e) {
                    throw e;
                } catch (Exception e) {
                    throw new MSGraphResponseException(e);
                }

                // Returning here skips adapter.cleanup, but the finally block still resets the
                // sync status.
                if (config.isUpSyncOnly()) {
                    return result;
                }
            }

            // 2. down sync를 수행한다.
            DownSyncWorker downSyncWorker = workManager.createDownSyncWorker();
            try {
                try {
                    result = downSyncWorker.sync();
                } catch (MSGraphInvalidSyncKey e) {
                    adapter.wipeAndInitSyncKey();
                    downSyncWorker = workManager.createDownSyncWorker();
                    result = downSyncWorker.sync();
                }
            } catch (GraphServiceException e) {
                throw e;
            } catch (MSGraphFolderReloadException e) {
                LogTimber.tag(TAG, account.getId()).i("reload folder list : %s", mailbox.getDisplayName());
                adapter.reloadFolderList(account);
                result = 65693;
            } catch (SyncRangeChangeException e) {
                e.printStackTrace();

                result = 3;
                MailboxEntity changedMailbox = e.getMailbox();
                switch (MailboxEntity.getKindMailbox(changedMailbox.getType())) {
                    case 2:
                        changedMailbox.setLastSyncLookback(account.getCalendarInterval());
                        getMailboxRepository().updateLastSyncLookback(changedMailbox, account.getCalendarInterval());
                        break;
                    default:
                        throw NPDebug.shouldNotBeHere();
                }
            } catch (Exception e) {
                throw new MSGraphResponseException(e);
            }

            // Reached only when down-sync ended without an exception escaping. The last argument
            // is true only for result 0.
            adapter.cleanup(false, isMoreAvailable(), result == 0);
        } finally {
            // Runs on every exit, including the up-sync-only return and thrown exceptions, so the
            // mailbox is always left with sync status 0.
            getMailboxRepository().updateSyncStatus(mailbox, 0);
        }

        return result;
    }

    protected abstract WorkerManager createWorkManager(Config config, AccountEntity account, MailboxEntity mailboxEntity, BaseJobSyncAdapter adapter);

    @Override
    public boolean isMoreAvailable() {
        // True only when the adapter gives a non-null MoreAvailable whose flag is set.
        MoreAvailable moreAvailable = adapter.getMoreAvailable();
        if (moreAvailable != null && moreAvailable.getMoreAvailable()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public String getErrorDetails() {
        return null;
    }

    public static class Config {
        private final boolean loadMore;
        private final boolean isLimited;
        private final boolean isUpSyncOnly;
        private final int bodyType;
        private final int increaseWindowSize;
        private int windowSize;
        private final int extraType;

        private final static int WINDOW_SIZE_CONSTANT = 10;
        private final static int DEFAULT_WINDOW_SIZE = 20;

        public Config(int windowSize, int increaseWindowSize, int bodyType, boolean isLimited, boolean loadMore, int extraType, boolean isUpSyncOnly){
            this.windowSize = windowSize;
            // The increase is stored scaled by 10. For example, an argument of 52 becomes 520,
            // which build then treats as at least 512.
            this.increaseWindowSize = increaseWindowSize * WINDOW_SIZE_CONSTANT;
            this.bodyType = bodyType;
            this.isLimited = isLimited;
            this.loadMore = loadMore;
            this.extraType = extraType;
            this.isUpSyncOnly = isUpSyncOnly;
        }

        /**
         * Discards the constructor's window size and recomputes it. It starts at 20, becomes 512
         * when the scaled increase is at least 512, or becomes 10 for "Calendar" in any case.
         * isLimited then forces 1 over all of these. Example: increase 3 gives 30, and klass
         * "calendar" gives 10, or 1 when limited. It mutates and returns this.
         */
        public Config build(final String klass) {
            // windowSize validation
            this.windowSize = DEFAULT_WINDOW_SIZE;
            if (increaseWindowSize >= MAX_WINDOW_SIZE) {
                this.windowSize = MAX_WINDOW_SIZE;
            } else if ("Calendar".equalsIgnoreCase(klass)) {
                this.windowSize = WINDOW_SIZE_CONSTANT;
            }

            if (this.isLimited) {
                this.windowSize = 1;
            }

            return this;
        }

        public boolean isUpSyncOnly() {
            return isUpSyncOnly;
        }

        public int getWindowSize() {
            return windowSize;
        }

        public int getIncreaseWindowSize() { return increaseWindowSize; }

        public int getBodyType() {
            return bodyType;
        }

        public boolean isLimited() {
            return isLimited;
        }

        public boolean isLoadMore() {
            return loadMore;
        }

        public int getExtraType() {
            return extraType;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Config[");
            sb.append("WSZ:").append(windowSize).append(",");
            sb.append("WSZINC:").append(increaseWindowSize).append(",");
            sb.append("BT:").append(bodyType).append(",");
            sb.append("LIMMITED:").append(isLimited);
            sb.append("]");

            return sb.toString();
        }
    }
}
