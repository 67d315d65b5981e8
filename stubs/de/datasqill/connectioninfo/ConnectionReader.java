package de.datasqill.connectioninfo;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Stand-in for the host framework's reader of connection entries. It reads, at each call, the
 * properties file that -DconnectionFile names, where the entry KEY holds the lines KEY.name=value.
 */
public class ConnectionReader {

    private static final ConnectionReader INSTANCE = new ConnectionReader();

    public static ConnectionReader getInstance() {
        return INSTANCE;
    }

    public ConnectionInfo readConnectionInfo(String key) throws IOException {
        Properties file = new Properties();
        try (Reader reader = new FileReader(System.getProperty("connectionFile"))) {
            file.load(reader);
        }
        Properties params = new Properties();
        for (String name : file.stringPropertyNames()) {
            if (name.startsWith(key + ".")) {
                params.setProperty(name.substring(key.length() + 1), file.getProperty(name));
            }
        }
        if (params.isEmpty()) {
            throw new IOException("No connection entry " + key + " in " + System.getProperty("connectionFile"));
        }
        return new ConnectionInfo(params);
    }
}
