// Stand-in for the host: builds events whose invoker calls every listener in turn.
package dev.architectury.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> of(Function<List<T>, T> function) {
        return new Event<>() {
            private final List<T> listeners = new CopyOnWriteArrayList<>();
            private final T invoker = function.apply(listeners);

            @Override public T invoker() { return invoker; }

            @Override public void register(T listener) { listeners.add(listener); }

            @Override public void unregister(T listener) { listeners.remove(listener); }

            @Override public boolean isRegistered(T listener) { return listeners.contains(listener); }

            @Override public void clearListeners() { listeners.clear(); }
        };
    }

    /** Calls every listener; the invoker returns nothing. */
    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) {
        return createLoop(type(typeGetter));
    }

    public static <T> Event<T> createLoop(Class<T> type) {
        return of(listeners -> proxy(type, (proxy, method, args) -> {
            for (T listener : listeners) call(method, listener, args);
            return null;
        }));
    }

    /** Calls listeners until one returns an interrupting EventResult, which the invoker returns. */
    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) {
        return createEventResult(type(typeGetter));
    }

    public static <T> Event<T> createEventResult(Class<T> type) {
        return of(listeners -> proxy(type, (proxy, method, args) -> {
            for (T listener : listeners) {
                EventResult result = (EventResult) call(method, listener, args);
                if (result != null && result.interruptsFurtherEvaluation()) return result;
            }
            return EventResult.pass();
        }));
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> type(T[] typeGetter) {
        if (typeGetter.length != 0) throw new IllegalStateException("Pass no arguments: the array only carries the type");
        return (Class<T>) typeGetter.getClass().getComponentType();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getName() + " invoker";
                };
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            return handler.invoke(proxy, method, args);
        });
    }

    private static Object call(Method method, Object listener, Object[] args) throws Throwable {
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
