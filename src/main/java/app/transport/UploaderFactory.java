/*
 * Supplies an EventUploader by reading a Context, EventWriter, EventStore and Clock from four
 * providers on each get() and passing them to UploaderModule.createUploader. A null result is
 * rejected through Preconditions.checkNotNull rather than returned.
 */
package app.transport;

import inject.Provider;

import android.content.Context;

import di.Factory;
import di.Preconditions;

import scheduling.EventStore;
import scheduling.EventUploader;

import persistence.EventWriter;

import time.Clock;

public final class UploaderFactory implements Factory<EventUploader> {
  private final Provider<Context> contextProvider;
  private final Provider<EventWriter> storeProvider;
  /**
   * Holds the EventStore provider, received as the constructor's clockProvider parameter.
   */
  private final Provider<EventStore> guardProvider;
  /**
   * Holds the Clock provider, received as the constructor's guardProvider parameter; get() passes
   * its value last.
   */
  private final Provider<Clock> eventStoresProvider;

  public UploaderFactory(
      Provider<Context> contextProvider,
      Provider<EventWriter> storeProvider,
      Provider<EventStore> clockProvider,
      Provider<Clock> guardProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.guardProvider = clockProvider;
    this.eventStoresProvider = guardProvider;
  }

  @Override
  public EventUploader get() {
    // The order is Context, EventWriter, EventStore, Clock, matching provideUploader's parameter
    // types.
    return provideUploader(
        contextProvider.get(), storeProvider.get(), guardProvider.get(), eventStoresProvider.get());
  }

  public static UploaderFactory create(
      Provider<Context> contextProvider,
      Provider<EventWriter> storeProvider,
      Provider<EventStore> clockProvider,
      Provider<Clock> guardProvider) {
    return new UploaderFactory(contextProvider, storeProvider, clockProvider, guardProvider);
  }

  public static EventUploader provideUploader(
          Context context,
          EventWriter store,
          EventStore clock,
          Clock guardCallback) {
    return Preconditions.checkNotNull(
        UploaderModule.createUploader(context, store, clock, guardCallback),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
