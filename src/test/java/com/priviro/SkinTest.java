/*
 * JUnit tests of the stalker's head skin. A PNG named by skin-file is looked up under skins/, or
 * in the data folder itself, and uploaded for signing. The signed value and signature are cached
 * in skin-cache.json with the SHA-256 of the file, so the same file is not uploaded again. When
 * signing fails, dropbox-url supplies an unsigned textures property, and with neither setting the
 * head stays plain. The last test boots with Citizens and expects a skinned player NPC.
 */
package com.priviro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

/** Skins: skin-file signed through the mineskin stand-in, its cache, the dropbox-url fallback, and Citizens. */
class SkinTest extends StandInTest {

    /**
     * A file in the CustomEntity data folder of this run.
     */
    private Path data(String file) {
        return run.resolve("plugins/CustomEntity").resolve(file);
    }

    /**
     * Writes a blank 64×64 ARGB PNG at the path and returns its bytes, so the test can compute the
     * hash the cache should hold.
     */
    private byte[] png(String file) throws Exception {
        Files.createDirectories(data(file).getParent());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", data(file).toFile());
        return Files.readAllBytes(data(file));
    }

    /** Sets the keys in config.yml, as an admin would, and reloads it. */
    private void configure(String... keysAndValues) {
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) set(keysAndValues[i], keysAndValues[i + 1]);
        // Saving before the reload writes the in-memory values to disk, so the reload reads them
        // back instead of dropping them.
        plugin.saveConfig();
        run("ce reload");
    }

    private JsonObject cache() throws Exception {
        return JsonParser.parseString(Files.readString(data("skin-cache.json"))).getAsJsonObject();
    }

    /** The textures property on the newest stalker's head, or null for a plain head. */
    private ProfileProperty headTextures() {
        // The last entity in the list is taken as the newest stalker.
        LivingEntity stalker = stalkers().get(stalkers().size() - 1);
        PlayerProfile profile = ((SkullMeta) stalker.getEquipment().getHelmet().getItemMeta()).getPlayerProfile();
        return profile == null ? null : profile.getProperties().iterator().next();
    }

    @Test
    void aSkinFileIsSignedOnceThenServedFromTheCache() throws Exception {
        byte[] png = png("skins/stalker.png");
        configure("skin-file", "stalker.png");
        // MINESKIN is static and shared by every test in the run, so uploads are counted from a
        // snapshot.
        int uploads = MINESKIN.uploads.get();
        run("join Alex", "op Alex", "Alex: /ce spawn");
        assertEquals(uploads + 1, MINESKIN.uploads.get());
        JsonObject cache = cache();
        // The cache key is the lower-case hex SHA-256 of the PNG bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)), cache.get("hash").getAsString());
        assertEquals("textures", headTextures().getName());
        assertEquals(cache.get("value").getAsString(), headTextures().getValue());
        assertEquals(cache.get("signature").getAsString(), headTextures().getSignature());

        // After a reload, the same file is served with the cached signature and no new upload.
        run("ce reload", "Alex: /ce spawn");
        assertEquals(uploads + 1, MINESKIN.uploads.get());
        assertEquals(cache.get("signature").getAsString(), headTextures().getSignature());

        // The PNG moves to the data folder root and the cache is deleted, so the next spawn must
        // find the file there and upload again.
        Files.move(data("skins/stalker.png"), data("stalker.png"));
        Files.delete(data("skin-cache.json"));
        run("ce reload", "Alex: /ce spawn");
        assertEquals(uploads + 2, MINESKIN.uploads.get(), "found at the legacy place");
        assertEquals(cache().get("signature").getAsString(), headTextures().getSignature());
    }

    @Test
    void aMissingOrRefusedSkinFileFallsBackToTheDropboxUrlThenToAPlainHead() throws Exception {
        // The share link with ?dl=0 is expected on the head as this direct-download address: the
        // host becomes dl.dropboxusercontent.com and the query is dropped.
        String dropbox = "https://dl.dropboxusercontent.com/s/abc/skin.png";
        configure("skin-file", "missing.png", "dropbox-url", "https://www.dropbox.com/s/abc/skin.png?dl=0");
        run("join Alex", "op Alex", "Alex: /ce spawn");
        assertEquals(1, logged("skin-file 'missing.png' not found in"));
        assertNull(headTextures().getSignature());
        // The unsigned value is Base64 of a JSON object that holds only the skin URL.
        String json = new String(Base64.getDecoder().decode(headTextures().getValue()), StandardCharsets.UTF_8);
        assertEquals("{\"textures\":{\"SKIN\":{\"url\":\"" + dropbox + "\"}}}", json);

        // A text file with a .png name is refused with HTTP 400, and the dropbox-url still set
        // from before gives the fallback.
        Files.writeString(data("skins/notes.png"), "not a picture");
        configure("skin-file", "notes.png");
        run("Alex: /ce spawn");
        assertEquals(1, logged("mineskin.org returned HTTP 400"));
        assertNull(headTextures().getSignature());

        // With both settings empty, the helmet has no profile at all.
        configure("skin-file", "", "dropbox-url", "");
        run("Alex: /ce spawn");
        assertNull(headTextures());
    }

    @Test
    void withCitizensTheStalkerIsASkinnedPlayerNpc() throws Exception {
        png("skins/stalker.png");
        // Citizens is absent on this boot, so use-citizens still yields a zombie.
        configure("use-citizens", "true", "skin-file", "stalker.png");
        run("join Alex", "op Alex", "Alex: /ce spawn");
        assertEquals(EntityType.ZOMBIE, stalkers().get(0).getType(), "no Citizens: a zombie as before");
        server.stop();

        // A second server on the same run directory keeps config.yml and skin-cache.json, and this
        // time Citizens is present.
        boot(true);
        set("use-citizens", true);
        run("join Alex", "op Alex", "Alex: /ce spawn");
        LivingEntity npc = stalkers().get(0);
        assertEquals(EntityType.PLAYER, npc.getType());
        assertEquals(1, logged("[citizens] NPC '<dark_red>The Stalker</dark_red>' of type PLAYER created"));
        JsonObject cache = cache();
        // The NPC skin takes its value and signature from the cached entry.
        assertEquals(1, logged("[citizens] NPC skin 'StalkerSkin': signature " + cache.get("signature").getAsString()
                + " value " + cache.get("value").getAsString()));
        // A player NPC carries neither the head nor the sword that the zombie wears.
        assertNull(npc.getEquipment().getHelmet());
        assertNull(npc.getEquipment().getItemInMainHand());
        // removeall destroys the NPC through Citizens.
        run("ce removeall");
        assertEquals(1, logged("[citizens] NPC '<dark_red>The Stalker</dark_red>' destroyed"));
        assertTrue(stalkers().isEmpty());
    }
}
