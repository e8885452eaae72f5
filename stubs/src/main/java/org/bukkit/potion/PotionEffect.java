// Stand-in for the Bukkit API (see README.md).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {}
