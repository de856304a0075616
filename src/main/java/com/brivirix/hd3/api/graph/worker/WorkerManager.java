/*
 * Holds the shared context, notifier, account, mailbox, job config, sync adapter and domain
 * factory, and leaves it to subclasses to build the up and down sync workers from them.
 */
package com.brivirix.hd3.api.graph.worker;

import android.content.Context;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.graph.job.AbstractSyncJob;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

public abstract class WorkerManager {

    protected final Context context;
    protected final CommandNotifier notifier;
    protected final AccountEntity account;
    protected final BaseJobSyncAdapter adapter;
    protected final MailboxEntity mailbox;
    protected final AbstractSyncJob.Config config;
    protected final DomainFactory domainFactory;

    /**
     * Stores each argument unchanged in a final field; no argument is null-checked here, so
     * subclasses see exactly what the caller passed.
     */
    public WorkerManager(
            Context context,
            CommandNotifier notifier,
            AccountEntity account,
            AbstractSyncJob.Config config,
            MailboxEntity mailbox,
            BaseJobSyncAdapter adapter,
            DomainFactory domainFactory) {
        this.context = context;
        this.notifier = notifier;
        this.account = account;
        this.adapter = adapter;
        this.mailbox = mailbox;
        this.config = config;
        this.domainFactory = domainFactory;
    }

    /**
     * Subclasses return the UpSyncWorker to run, with the protected fields available to configure
     * it.
     */
    public abstract UpSyncWorker createUpSyncWorker();

    public abstract DownSyncWorker createDownSyncWorker();
}
