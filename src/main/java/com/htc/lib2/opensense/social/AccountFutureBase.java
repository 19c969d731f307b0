/*
 * Lets a plug-in talk to the social host's manager service and wait on its answers. connect
 * resolves and binds the service, and the connection callback stores the ISocialManager proxy in
 * service before telling the listener, so requests belong after onConnected. Each request is a
 * FutureWork: start sends it, and the host answers through the work's SocialPluginResponse, which
 * completes the future. done then runs a CompletionRunnable on the work's handler or in place.
 * compute blocks on that answer and turns failures into the account-style exceptions.
 */
package com.htc.lib2.opensense.social;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Client of the social host's manager service: binds it and sends account requests whose answers
 * come back as futures.
 */
public class AccountFutureBase {
    private static final String TAG = "AccountFutureBase";

    /** The action the host's manager service answers to. */
    public static final String ACTION_SOCIAL_MANAGER = "com.htc.lib2.opensense.social.SOCIAL_MANAGER";

    /** What a client hears about its connection to the host. */
    public interface ConnectionListener {
        void onConnected(AccountFutureBase manager);

        void onDisconnected();

        void onBinderDied();
    }

    final Context context;
    final ConnectionListener listener;
    /**
     * Set when the service connects and cleared on binder death, on an unexpected disconnect or in
     * disconnect(); null between those events.
     */
    ISocialManager service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISocialManager.Stub.asInterface(binder);
            try {
                // Registered before onConnected, so a host that dies later still reaches
                // onBinderDied; if the host is already dead, the failure is only logged and
                // onConnected still follows.
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        service = null;
                        listener.onBinderDied();
                    }
                }, 0);
            } catch (RemoteException e) {
                Log.w(TAG, "host died while connecting", e);
            }
            listener.onConnected(AccountFutureBase.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            listener.onDisconnected();
        }
    };

    /**
     * Private, so instances come only from connect, one per call, each with its own
     * ServiceConnection.
     */
    private AccountFutureBase(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Binds the host's manager service; the listener hears onConnected once it is bound.
     */
    public static void connect(Context context, ConnectionListener listener) {
        // A service intent must name its component, so the action is resolved first.
        Intent intent = new Intent(ACTION_SOCIAL_MANAGER);
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        // With no matching service, the listener hears nothing at all.
        if (info == null) {
            Log.w(TAG, "no social manager service");
            return;
        }
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        AccountFutureBase manager = new AccountFutureBase(context, listener);
        if (!context.bindService(intent, manager.connection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "cannot bind the social manager service");
        }
    }

    /**
     * An explicit unbind does not trigger onServiceDisconnected, so the listener is not told;
     * service is cleared here instead.
     */
    public void disconnect() {
        service = null;
        context.unbindService(connection);
    }

    /**
     * Asks the host to sync the accounts; the launcher gets the work back once the host answers.
     */
    public AccountWork<Bundle> syncAccounts(Account[] accounts, Bundle options,
            TaskLauncher<Bundle> launcher, Handler handler) {
        return new AccountsTask(this, handler, launcher, accounts, options).start();
    }

    /**
     * One request to the host. It completes when the host answers through response; its callable
     * never runs.
     */
    public abstract class FutureWork extends FutureTask<Bundle> implements AccountWork<Bundle> {
        final Handler handler;
        final TaskLauncher launcher;
        final SocialPluginResponse response;

        @SuppressWarnings("unchecked")
        public FutureWork(Handler handler, TaskLauncher launcher) {
            // FutureTask needs a callable, but this work is completed only through set or
            // setException below.
            super(new ThrowingCallable(AccountFutureBase.this));
            this.handler = handler;
            this.launcher = launcher;
            this.response = new SocialPluginResponse(new ISocialPluginResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    set(result);
                }

                @Override
                public void onError(int code, String message) {
                    // An error with code 401 and message "bad token" becomes an
                    // OperationFailedException with message "401: bad token".
                    setException(new OperationFailedException(code + ": " + message));
                }
            });
        }

        /** Sends the request. */
        public abstract void execute() throws RemoteException;

        /** Turns the host's answer into the result. */
        public abstract Object buildResult(Bundle result);

        /**
         * Sends the request on the calling thread; a RemoteException completes the future at once,
         * so done still runs and the launcher hears of the failure.
         */
        FutureWork start() {
            try {
                execute();
            } catch (RemoteException e) {
                setException(e);
            }
            return this;
        }

        @Override
        protected void done() {
            // done runs on whichever thread completed the future, a binder thread when the host
            // answers, so the optional handler moves the completion off it.
            if (launcher == null) return;
            Runnable completion = new CompletionRunnable(this);
            if (handler != null) {
                handler.post(completion);
            } else {
                completion.run();
            }
        }

        @Override
        public Bundle compute() throws OperationCanceledException, OperationFailedException, IOException {
            try {
                // get blocks until the host answers or the work fails, so compute must not run on
                // the main thread.
                return (Bundle) buildResult(get());
            } catch (CancellationException | InterruptedException e) {
                throw new OperationCanceledException(e);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof OperationFailedException) {
                    throw (OperationFailedException) e.getCause();
                }
                // Other causes, such as a RemoteException from start, come out as IOException.
                throw new IOException(e.getCause());
            }
        }
    }
}
