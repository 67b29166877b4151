package org.evdevia.svc.runner.jdbc.cmd;

import javax.sql.DataSource;

import org.evdevia.svc.api.ServiceRegistry;

/**
 * The registered DataSource of one name, for the time a command uses it.
 */
public class DataSourceContext implements AutoCloseable {

    private final DataSource dataSource;

    /**
     * An unknown name throws here with the message a command reports as its error, so the
     * datasource is never null.
     */
    public DataSourceContext(ServiceRegistry serviceRegistry, String name) {
        dataSource = serviceRegistry.getAll(DataSource.class).get(name);
        if (dataSource == null)
            throw new IllegalArgumentException("No datasource registered under the name [" + name + "].");
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void close() {
        // The datasource stays registered for later commands, so there is nothing to release.
    }
}
