/*
 * Builds EventScheduler instances from five providers. get() asks every provider for a value on
 * each call and hands the values to newScheduler, so each get() returns a new scheduler; whether
 * its parts are shared depends on the providers. create() is a static equivalent of the
 * constructor, and newScheduler lets code that already holds the objects skip the providers.
 */
package app.transport;

import inject.Provider;

import di.Factory;

import java.util.concurrent.Executor;

import backends.BackendRegistry;
import scheduling.EventUploader;
import persistence.EventWriter;
import synchronization.SynchronizationGuard;

public final class EventSchedulerFactory implements Factory<EventScheduler> {
  /**
   * Supplies the Executor that is passed first to the scheduler and runs its send work.
   */
  private final Provider<Executor> eventStoresProvider;
  private final Provider<BackendRegistry> backendsProvider;
  private final Provider<EventUploader> uploaderProvider;
  private final Provider<EventWriter> storeProvider;
  private final Provider<SynchronizationGuard> guardProvider;

  public EventSchedulerFactory(
      Provider<Executor> eventStoresProvider,
      Provider<BackendRegistry> backendsProvider,
      Provider<EventUploader> uploaderProvider,
      Provider<EventWriter> storeProvider,
      Provider<SynchronizationGuard> guardProvider) {
    this.eventStoresProvider = eventStoresProvider;
    this.backendsProvider = backendsProvider;
    this.uploaderProvider = uploaderProvider;
    this.storeProvider = storeProvider;
    this.guardProvider = guardProvider;
  }

  @Override
  public EventScheduler get() {
    // Each call fetches fresh values, so provider scoping decides whether schedulers share
    // components.
    return newScheduler(
        eventStoresProvider.get(),
        backendsProvider.get(),
        uploaderProvider.get(),
        storeProvider.get(),
        guardProvider.get());
  }

  public static EventSchedulerFactory create(
      Provider<Executor> eventStoresProvider,
      Provider<BackendRegistry> backendsProvider,
      Provider<EventUploader> uploaderProvider,
      Provider<EventWriter> storeProvider,
      Provider<SynchronizationGuard> guardProvider) {
    return new EventSchedulerFactory(eventStoresProvider, backendsProvider, uploaderProvider, storeProvider, guardProvider);
  }

  public static EventScheduler newScheduler(
          Executor eventStores,
          BackendRegistry backends,
          EventUploader uploader,
          EventWriter store,
          SynchronizationGuard guard) {
    // Arguments follow the order the EventScheduler constructor declares: executor, backends,
    // uploader, writer, guard.
    return new EventScheduler(
            eventStores,
            backends,
            uploader,
            store,
            guard);
  }
}
