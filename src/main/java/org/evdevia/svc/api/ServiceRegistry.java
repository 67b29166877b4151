package org.evdevia.svc.api;

import java.util.Map;

/**
 * Registered services by type and name.
 */
public interface ServiceRegistry {

    /**
     * @return the services registered for the type by name, an empty map when there are none.
     */
    <T> Map<String, T> getAll(Class<T> type);
}
