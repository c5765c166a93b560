// Stand-in for PalladiumCore: an event that listeners register with; it keeps its listeners in order.
package net.threetag.palladiumcore.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        this.listeners.add(listener);
    }

    public List<T> getListeners() {
        return Collections.unmodifiableList(this.listeners);
    }
}
