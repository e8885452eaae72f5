// Stand-in for the Bukkit API (see README.md).
// What reaches a player is printed with the player's name.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.potion.PotionEffect;

public class Player {

    private final String name;
    private final UUID id;
    private Location location = new Location(0, 0, 0);
    private double health = 20;

    public Player(String name) {
        this.name = name;
        id = UUID.nameUUIDFromBytes(name.getBytes());
    }

    private void show(String what) {
        System.out.println("[" + name + "] " + what);
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        show(message);
    }

    public void addPotionEffect(PotionEffect effect) {
        show(effect.toString());
    }

    /**
     * Ignores the location.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        show("sound " + sound + " " + volume + " " + pitch);
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location to) {
        location = to;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Accepts any value and prints the change, where Bukkit throws for health below zero or above
     * the maximum.
     */
    public void setHealth(double health) {
        show("health " + this.health + " -> " + health);
        this.health = health;
    }
}
