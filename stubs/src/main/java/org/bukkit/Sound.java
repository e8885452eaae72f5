// Stand-in for the Bukkit API (see README.md).
package org.bukkit;

public enum Sound { AMBIENT_CAVE }
