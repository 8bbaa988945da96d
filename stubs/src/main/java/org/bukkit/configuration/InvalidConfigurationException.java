/* Stand-in for the Spigot 1.21 API class org.bukkit.configuration.InvalidConfigurationException: a file that is not a valid configuration. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
