/*
 * Accepts an event for a named backend and finishes the work asynchronously on the supplied
 * executor. On that thread the backend is looked up and transforms the event, and then the result
 * is persisted and an upload is requested inside the synchronization guard. The caller learns the
 * outcome only through the callback, which gets null on success or the error.
 */
package app.transport;

import callbacks.TransportCallback;

import runtime.EventPayload;
import runtime.TransportContext;
import runtime.TransportRuntime;

import backends.BackendRegistry;
import backends.TransportBackend;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import scheduling.EventUploader;

import persistence.EventWriter;

import synchronization.SynchronizationGuard;

public class EventScheduler implements EventTransport {

    /**
     * Records go under the logger named for TransportRuntime, not this class.
     */
    private final static Logger logger = Logger.getLogger(TransportRuntime.class.getName());

    private final Executor executor;
    private final EventUploader uploader;
    private final EventWriter store;
    private final BackendRegistry backends;
    private final SynchronizationGuard guard;

    public EventScheduler(
            Executor executor,
            BackendRegistry backends,
            EventUploader uploader,
            EventWriter store,
            SynchronizationGuard guard) {
        this.executor = executor;
        this.backends = backends;
        this.uploader = uploader;
        this.store = store;
        this.guard = guard;
    }

    @Override
    public void send(
            final TransportContext transportContext,
            final EventPayload event,
            final TransportCallback callback) {

        executor.execute(() -> {
            try {
                TransportBackend backend = backends.get(transportContext.getBackendName());
                // An unknown backend name ends the task early with an IllegalArgumentException
                // passed to the callback, and nothing is stored.
                if (backend == null) {
                    String error = String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                    logger.warning(error);
                    callback.onComplete(new IllegalArgumentException(error));
                    return;
                }
                final EventPayload transformedEvent = backend.transform(event);
                // persist comes before upload in one guarded block; if persist throws, upload is
                // skipped and the catch below reports the error.
                guard.execute(
                        () -> {
                            store.persist(transportContext, transformedEvent);
                            uploader.upload(transportContext, 1);
                            return null;
                        });

                callback.onComplete(null);
            } catch (Exception ex) {
                logger.warning("Error scheduling event " + ex.getMessage());
                callback.onComplete(ex);
            }
        });
    }
}
