/*
 * Supplies an EventStore: get() reads a Clock from the provider on every call and passes it to
 * EventStoreModule.createEventStore. Preconditions.checkNotNull rejects a null result with the
 * given message instead of returning it.
 */
package app.transport;

import inject.Provider;

import di.Factory;
import di.Preconditions;

import scheduling.EventStore;

import time.Clock;

public final class EventStoreModuleFactory implements Factory<EventStore> {
  private final Provider<Clock> moduleProvider;

  public EventStoreModuleFactory(Provider<Clock> moduleProvider) {
    this.moduleProvider = moduleProvider;
  }

  @Override
  public EventStore get() {
    return provideEventStore(moduleProvider.get());
  }

  public static EventStoreModuleFactory create(Provider<Clock> moduleProvider) {
    return new EventStoreModuleFactory(moduleProvider);
  }

  public static EventStore provideEventStore(Clock module) {
    return Preconditions.checkNotNull(
            EventStoreModule.createEventStore(
            module),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
