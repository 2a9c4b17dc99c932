// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: values under identifiers, with a default for misses.
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class DefaultedRegistry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private final Identifier defaultKey;
    private Supplier<?> bootstrap;

    /** {@code bootstrap} loads the class that fills the registry, before the first lookup. */
    public DefaultedRegistry(String defaultKey, Supplier<?> bootstrap) {
        this.defaultKey = Identifier.parse(defaultKey);
        this.bootstrap = bootstrap;
    }

    public <V extends T> V register(String id, V value) {
        Identifier key = Identifier.parse(id);
        if (byId.putIfAbsent(key, value) != null) {
            throw new IllegalStateException("already registered: " + key);
        }
        byValue.put(value, key);
        return value;
    }

    /** The key of a value; an unregistered value gets the default key. */
    public Identifier getKey(T value) {
        boot();
        return byValue.getOrDefault(value, defaultKey);
    }

    public boolean containsKey(Identifier id) {
        boot();
        return byId.containsKey(id);
    }

    /** The value under an id; an unknown id gets the default value. */
    public T getValue(Identifier id) {
        boot();
        T value = byId.get(id);
        return value != null ? value : byId.get(defaultKey);
    }

    public Collection<T> values() {
        boot();
        return byId.values();
    }

    private void boot() {
        Supplier<?> pending = bootstrap;
        if (pending != null) {
            bootstrap = null;
            pending.get();
        }
    }
}
