/*
 * Sends statistics events through the API and keeps failed ones in a queue that is shared through
 * the component. Each LOG_EVENT first tries to send its own event; on success it drains the queue
 * from the head until a send fails, and on failure it appends itself to the queue. A send is
 * attempted only when user or anonymous credentials exist, and a failure never throws out of
 * process.
 */
package ru.norlavia.android.app.service;

import app.auth.AuthSession;

import api.ApiService;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.Queue;

import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Sends statistics events, keeping the ones that could not be sent for a later attempt.
 */
public class StatWorker extends BaseWorker {

    public static final String TAG = "StatWorker";

    /**
     * The time is captured at enqueue, so a queued event keeps its original time when it is sent
     * later.
     */
    public static void enqueueLogEvent(Context context, String event, String name, String fromUrl) {
        enqueueWork(context, StatWorker.class,
                actionBuilder("LOG_EVENT")
                        .putString("EVENT", event)
                        .putString("NAME", name)
                        .putString("URL", fromUrl)
                        .putLong("TIME", System.currentTimeMillis())
                        .build());
    }

    public final ApiService apiClient;
    public final AuthSession authSession;
    /**
     * Same queue instance for each worker, so events queued by one run are retried by later runs.
     */
    public final Queue<Data> pendingEvents;

    public StatWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        this.apiClient = component.getApiService();
        this.authSession = component.getAuthSession();
        this.pendingEvents = component.getPendingQueue();
    }

    @Override
    public Data process(Data input) {
        final String action = getAction(input);
        if ("LOG_EVENT".equals(action)) {
            // The queue is drained only after a fresh send succeeds; for example, with queue [A,
            // B], the new event is sent, then A is sent and polled, then B fails and stays at the
            // head.
            if (trySendData(input)) {
                Data data;
                // пробуем отпавить все, что у нас лежит в буфере
                while ((data = pendingEvents.peek()) != null
                        && trySendData(data)) {
                    // Removed only after a successful send, so a head that failed keeps its place
                    // and order is kept.
                    pendingEvents.poll();
                }
            } else {
                // The whole input Data is queued, including its original TIME.
                pendingEvents.add(input);
            }
            return null;
        }
        // Any other action, including null, throws.
        throw new IllegalArgumentException("Unknown action " + action);
    }

    /**
     * A missing TIME is passed on as 0.
     */
    public final boolean trySendData(Data data) {
        return trySendEvent(
                data.getString("EVENT"),
                data.getString("NAME"),
                data.getString("URL"),
                data.getLong("TIME", 0L));
    }

    public final boolean trySendEvent(String event, String name, String fromUrl, long time) {
        // An event without EVENT or NAME counts as sent, so it is dropped rather than queued, and
        // it never blocks the drain.
        if (event == null || name == null) {
            return true;
        }
        try {
            // Without any credentials nothing is sent and false is returned, so the event is kept
            // for a later try.
            if (authSession.getCredentials() != null
                    || authSession.getAnonymousCredentials() != null) {
                apiClient.trackAction(event, name, fromUrl, time);
                return true;
            }
        } catch (ConnectionException ignore) {
            // ignore
        } catch (RuntimeException | ModelException e) {
            // Connection errors are ignored without logging, while other errors are logged; both
            // fall through to return false.
            SysUtils.logError(TAG, "Unable to send statistics event", e);
        }
        return false;
    }

}
