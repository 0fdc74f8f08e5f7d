package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Paper's API and the server's part: services one plug-in offers to others. */
public class ServicesManager {
    private record Registration(Class<?> service, Object provider, JavaPlugin plugin, ServicePriority priority) { }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) {
        // Fires no ServiceRegisterEvent here, unlike Bukkit's services manager, which calls one
        // after adding the provider.
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    public <T> T load(Class<T> service) {
        return registrations.stream().filter(r -> r.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(r -> service.cast(r.provider())).orElse(null);
    }

    public void unregisterAll(JavaPlugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }
}
