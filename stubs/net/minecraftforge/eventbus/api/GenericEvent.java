// Stand-in for Forge 1.20.1 (event bus): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event about objects of one type; a listener declared for Event<X> hears only those posted for X. */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
