package de.datasqill.connectioninfo;

import java.util.Properties;

/**
 * Stand-in for the host framework's connection entry: the parameters of one key in the
 * connection file, such as url, user, password, stageFromDB and cloneFromDB.
 */
public class ConnectionInfo {

    private final Properties params;

    ConnectionInfo(Properties params) {
        this.params = params;
    }

    /**
     * Returns the parameter's value, or null when the entry does not have it.
     */
    public String getParam(String name) {
        return params.getProperty(name);
    }
}
