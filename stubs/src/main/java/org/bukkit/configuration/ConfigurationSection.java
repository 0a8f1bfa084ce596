// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Values by dotted path. The getters without a default fall back to the configuration's defaults;
 * those with one return it when the path is not set.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    List<?> getList(String path);
}
