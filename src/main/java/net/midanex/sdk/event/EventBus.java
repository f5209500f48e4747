package net.midanex.sdk.event;

import android.support.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.midanex.sdk.event.util.DeadEvent;

/**
 * Delivers each posted event, synchronously on the posting thread, to the {@link Event} methods of
 * the registered objects whose parameter type the event is an instance of. An event that no
 * handler takes is posted again as a {@link DeadEvent}.
 */
public class EventBus {

	private static class Handler {

		final Object target;
		final Method method;

		Handler(Object target, Method method) {
			this.target = target;
			this.method = method;
		}
	}

	/**
	 * Dispatch iterates over a snapshot, so handlers may register and unregister meanwhile: one
	 * registered during a dispatch gets the next event, one unregistered gets no more.
	 */
	@NonNull
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();

	public void register(@NonNull Object target) {
		// A method counts once per name and parameter type: an override found first in the
		// subclass hides the one it overrides, and invoking it dispatches to the override anyway.
		Set<String> seen = new HashSet<>();
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (!method.isAnnotationPresent(Event.class) || method.getParameterTypes().length != 1) continue;
				if (!seen.add(method.getName() + method.getParameterTypes()[0].getName())) continue;
				method.setAccessible(true);
				handlers.add(new Handler(target, method));
			}
		}
	}

	public void unregister(@NonNull Object target) {
		handlers.removeIf(handler -> handler.target == target);
	}

	public void post(@NonNull Object event) {
		boolean handled = false;
		for (Handler handler : handlers) {
			if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
			handled = true;
			if (!handlers.contains(handler)) continue;
			try {
				handler.method.invoke(handler.target, event);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
				if (e.getCause() instanceof Error) throw (Error) e.getCause();
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		if (!handled && !(event instanceof DeadEvent)) {
			post(new DeadEvent<>(event));
		}
	}
}
