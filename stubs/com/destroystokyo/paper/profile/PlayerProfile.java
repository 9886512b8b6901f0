// Stand-in for Paper 1.21.1's com.destroystokyo.paper.profile.PlayerProfile: a game profile with its properties.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.profile.PlayerTextures;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();
    private final PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID id, String name) { this.id = id; this.name = name; }

    /** Sets the property, in place of any other of the same name. */
    public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }

    public Set<ProfileProperty> getProperties() { return Set.copyOf(properties.values()); }

    public PlayerTextures getTextures() { return textures; }

    @Override
    public String toString() { return name + " " + id + " " + properties.values() + ", skin " + textures; }
}
