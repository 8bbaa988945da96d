/* Stand-in for the Spigot 1.21 API class org.bukkit.configuration.MemoryConfiguration: the root section of a configuration held in memory. */
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {

    public MemoryConfiguration() {
        super();
    }
}
