// Stand-in server (host side): a plug-in the host itself provides (--with=PacketEvents,AdvancedBan).
package standin.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A host-provided plug-in that always reports itself enabled, with a generated description whose
 * version is fixed.
 */
final class HostPlugin implements Plugin {
    private final String name;
    private final PluginDescriptionFile description;

    HostPlugin(String name) {
        this.name = name;
        String yaml = "name: " + name + "\nversion: stand-in\nmain: standin.server.HostPlugin\n";
        this.description = new PluginDescriptionFile(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
