/*
 * Stand-in server: the ServicesManager, where a plugin (here the stand-in "Vault") provides a
 * service such as the economy to the others.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class HostServices implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Only stores the provider; Bukkit's manager also calls a ServiceRegisterEvent for each
        // registration.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> registration : providers) {
            if (registration.getService() == service && (best == null || registration.compareTo(best) < 0)) {
                best = (RegisteredServiceProvider<T>) registration;
            }
        }
        return best;
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        // Removes the plugin's providers without a ServiceUnregisterEvent, which Bukkit's manager
        // calls for each one it removes.
        providers.removeIf(registration -> registration.getPlugin() == plugin);
    }
}
