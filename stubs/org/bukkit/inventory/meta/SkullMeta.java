// Stand-in for Paper 1.21.1's org.bukkit.inventory.meta.SkullMeta: the profile (skin) of a player head.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public PlayerProfile getPlayerProfile() { return profile; }

    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }

    @Override
    public String toString() { return profile == null ? " (plain)" : " with profile " + profile; }
}
