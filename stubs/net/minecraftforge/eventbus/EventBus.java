// Stand-in for Forge 1.20.1 (event bus): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A working in-process event bus: listeners are kept per priority and called in order. */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        // Like Forge: public methods (inherited ones too), static ones for a Class, instance ones for an object.
        List<Method> methods = new ArrayList<>();
        for (Method m : cls.getMethods())
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == isClass) methods.add(m);
        for (Method m : methods) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes " + params.length
                        + " arguments; it must take one argument whose type is a subtype of Event");
            m.setAccessible(true);
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            Object receiver = isClass ? null : target;
            Type generic = genericFilter(m);
            add(new Listener(params[0], ann.priority(), ann.receiveCanceled(), e -> {
                if (generic != null && ((GenericEvent<?>) e).getGenericType() != generic) return;
                try {
                    m.invoke(receiver, e);
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    Throwable t = ex.getCause();
                    if (t instanceof RuntimeException r) throw r;
                    if (t instanceof Error err) throw err;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }));
        }
    }

    /** For a listener of a generic event (AttachCapabilitiesEvent<Entity>), the type it is declared for. */
    private static Type genericFilter(Method m) {
        if (!GenericEvent.class.isAssignableFrom(m.getParameterTypes()[0])) return null;
        if (!(m.getGenericParameterTypes()[0] instanceof ParameterizedType p)) return null;
        Type arg = p.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType pa) return pa.getRawType();
        return arg instanceof Class<?> ? arg : null;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        // Unlike Forge, a GenericEvent type is accepted here; Forge rejects it and requires
        // addGenericListener.
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        addTyped(type, priority, receiveCancelled, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        addTyped(eventType, priority, receiveCancelled, consumer);
    }

    @SuppressWarnings("unchecked")
    private void addTyped(Class<?> type, EventPriority priority, boolean receiveCancelled, Consumer<?> consumer) {
        Consumer<Event> call = (Consumer<Event>) consumer;
        add(new Listener(type, priority, receiveCancelled, call));
    }

    private synchronized void add(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void unregister(Object object) {
        // Matches only consumers given to addListener, so an object or class passed to register
        // stays registered, whereas Forge's unregister removes those too.
        listeners.removeIf(l -> l.call == object);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (EventPriority priority : EventPriority.values())
            for (Listener l : snapshot)
                if (l.priority == priority && l.type.isInstance(event) && (!event.isCanceled() || l.receiveCanceled))
                    l.call.accept(event);
        return event.isCancelable() && event.isCanceled();
    }
}
