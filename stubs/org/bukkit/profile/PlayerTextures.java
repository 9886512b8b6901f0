// Stand-in for Paper 1.21.1's org.bukkit.profile.PlayerTextures: a profile's skin address.
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
    private URL skin;

    public void setSkin(URL skin) { this.skin = skin; }

    @Override
    public String toString() { return skin == null ? "none" : skin.toString(); }
}
