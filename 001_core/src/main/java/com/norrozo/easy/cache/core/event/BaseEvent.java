package com.norrozo.easy.cache.core.event;

import org.springframework.core.ResolvableType;
import org.springframework.core.ResolvableTypeProvider;

/**
 * Wraps an insert, update or delete event under the simple name of its class. It gives Spring its
 * generic type, so the wrapper reaches only the listener methods declared for the wrapped event.
 */
public class BaseEvent<T> implements ResolvableTypeProvider {
    private final String eventType;
    private final T data;

    public BaseEvent(String eventType, T data) {
        this.eventType = eventType;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    @Override
    public ResolvableType getResolvableType() {
        return ResolvableType.forClassWithGenerics(getClass(), ResolvableType.forInstance(data));
    }
}
