// Stand-in for Fabric API's net.fabricmc.fabric.api.event.EventFactory: only what the stand-in's events call.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is built by {@code invokerFactory} from the array of listeners. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
