// Stand-in for the Bukkit API (see README.md).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

public abstract class JavaPlugin {

    private File dataFolder;

    public void onEnable() {}

    public void onDisable() {}

    /** Called by the host before onEnable: the folder is plugins/NAME. */
    public final void init(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(dataFolder.getName());
    }
}
