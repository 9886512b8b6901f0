package com.priviro.util;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priviro.Main;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builds a PLAYER_HEAD ItemStack with the configured dropbox-url or local
 * skin-file applied.
 *
 * <h3>Pipeline for skin-file (primary path)</h3>
 * <ol>
 *   <li>Read PNG bytes from the configured skin folder (or the plugin's
 *       data folder as a legacy fallback).</li>
 *   <li>SHA-256 hash the bytes; check the on-disk cache at
 *       {@code skin-cache.json} in the plugin's data folder. If the hash
 *       matches, reuse the cached base64 texture value + signature without
 *       any network call.</li>
 *   <li>If not cached: POST the PNG to {@code https://api.mineskin.org/generate/upload}
 *       as multipart. The response contains a signed Mojang-format texture
 *       ({@code value} + {@code signature}).</li>
 *   <li>Apply the signed texture to the skull meta via Bukkit's
 *       {@link PlayerProfile}.</li>
 *   <li>Persist hash→(value, signature) to skin-cache.json so subsequent
 *       spawns (and restarts) are instant and offline.</li>
 * </ol>
 *
 * <h3>Fallback when skin PNG is missing</h3>
 * Falls back to the remote-URL path that puts the URL into an unsigned
 * textures property and {@code getTextures().setSkin(URL)}.
 */
public class SkinUtil {

    private static final String MINESKIN_UPLOAD = System.getProperty("mineskin.upload", "https://api.mineskin.org/generate/upload");
    private static final String CACHE_FILE_NAME = "skin-cache.json";

    /**
     * Shared across all callers. It holds a pristine copy that is never handed out directly.
     */
    private static ItemStack cachedSkull = null;

    /**
     * Build a PLAYER_HEAD with either the local skin file (if configured and
     * verifiable) or the remote-URL fallback. Result is memoized across
     * calls within the same plugin session.
     *
     * @param dropboxUrl  the remote-URL fallback
     * @return a playerhead ItemStack with the profile baked into its meta
     */
    public static ItemStack buildSkullFromDropbox(String dropboxUrl) {
        // Hand out a clone so callers cannot alter the memoized item.
        if (cachedSkull != null) return cachedSkull.clone();

        Main plugin = Main.getInstance();
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta  = (SkullMeta) skull.getItemMeta();
        // Without meta the bare head is returned and nothing is memoized, so the next call tries
        // again.
        if (meta == null) return skull;

        try {
            // Without a loaded plugin the name is empty and the local path is skipped.
            String skinFileName = plugin != null
                    ? plugin.getConfig().getString("skin-file", "").trim()
                    : "";

            // ── 1. Try local skin-file first. ─────────────────────────────
            if (!skinFileName.isEmpty() && plugin != null) {
                File pngFile = resolveSkinFile(plugin, skinFileName);
                if (pngFile.isFile()) {
                    SignedTexture st = obtainSignedTextureFromLocalFile(plugin, pngFile);
                    // A null texture (failed read, hash or upload) falls through to the
                    // dropbox-url path below.
                    if (st != null) {
                        applySignedTexture(meta, st);
                        skull.setItemMeta(meta);
                        cachedSkull = skull.clone();
                        logInfo("SkinUtil: Loaded local skin '" + skinFileName + "' (signed via mineskin.org)");
                        return skull;
                    }
                } else {
                    // pngFile always has a parent here, since resolveSkinFile builds it inside a
                    // folder.
                    logWarn("SkinUtil: skin-file '" + skinFileName
                            + "' not found in " + pngFile.getParentFile().getAbsolutePath()
                            + " — falling back to dropbox-url.");
                }
            }

            // ── 2. Fall back to remote dropbox-url. ───────────────────────
            if (dropboxUrl != null && !dropboxUrl.isBlank()) {
                applyRemoteUrl(meta, convertDropboxUrl(dropboxUrl));
                logInfo("SkinUtil: Using remote URL skin");
            } else {
                logWarn("SkinUtil: No skin-file and no dropbox-url — using default zombie head.");
            }

        } catch (Exception e) {
            logWarn("SkinUtil: Failed to apply skin: " + e.getMessage());
        }

        // Reached on fallback, on no skin, or after an error. The result is still memoized, so it
        // sticks until clearCache.
        skull.setItemMeta(meta);
        cachedSkull = skull.clone();
        return skull;
    }

    /** Force the next build to re-fetch (config reload). Does NOT touch disk cache. */
    public static void clearCache() {
        cachedSkull = null;
    }

    /**
     * Resolve {@code skin-file} to the actual on-disk {@link File}.
     *
     * Convention:
     *   • {@code skin-folder: skins} (default) → file lives in {@code <data folder>/skins/<skin-file>}
     *   • {@code skin-folder: ""} (empty)      → file lives at the plugin root (legacy layout)
     *   • {@code skin-folder: anything}        → file lives under {@code <data folder>/<that>/}
     *
     * If the subfolder doesn't exist it's created automatically.
     */
    private static File resolveSkinFile(Main plugin, String skinFileName) {
        // A missing key means "skins". An explicitly empty value means the data folder itself.
        String folderName = plugin.getConfig()
                .getString("skin-folder", "skins")
                .trim();

        File baseFolder;
        if (folderName.isEmpty()) {
            baseFolder = plugin.getDataFolder();
        } else {
            baseFolder = new File(plugin.getDataFolder(), folderName);
            // A failed mkdirs is not reported. The lookup below then simply misses.
            if (!baseFolder.exists()) {
                if (baseFolder.mkdirs()) {
                    logInfo("SkinUtil: Created skins folder at " + baseFolder.getAbsolutePath());
                }
            }
        }

        // 1) Preferred: configured subfolder
        File primary = new File(baseFolder, skinFileName);
        // The configured folder wins over the legacy root when both hold the file.
        if (primary.isFile()) return primary;

        // 2) Legacy fallback: plugin root
        File legacy = new File(plugin.getDataFolder(), skinFileName);
        if (legacy.isFile()) {
            logInfo("SkinUtil: Using legacy skin location " + legacy.getAbsolutePath()
                    + " — move it into '" + folderName + "/' to silence this notice.");
            return legacy;
        }

        // 3) Nothing found — return the preferred path so the caller's
        //    error message points at the right directory.
        return primary;
    }

    // ══════════════════════════════════════════════════════════════════════
    // Local-file → signed-texture pipeline
    // ══════════════════════════════════════════════════════════════════════

    private static SignedTexture obtainSignedTextureFromLocalFile(Main plugin, File pngFile) {
        try {
            byte[] pngBytes = Files.readAllBytes(pngFile.toPath());
            String hash = sha256Hex(pngBytes);

            // Cache hit?
            File cacheFile = new File(plugin.getDataFolder(), CACHE_FILE_NAME);
            // The cache holds a single entry, so switching PNGs re-uploads and then overwrites it.
            if (cacheFile.isFile()) {
                try {
                    String cached = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8);
                    JsonObject obj = JsonParser.parseString(cached).getAsJsonObject();
                    // All three keys must be present and the hash must match the current bytes.
                    // Otherwise the file is uploaded again.
                    if (obj.has("hash") && hash.equals(obj.get("hash").getAsString())
                            && obj.has("value") && obj.has("signature")) {
                        return new SignedTexture(obj.get("value").getAsString(),
                                                 obj.get("signature").getAsString());
                    }
                } catch (Exception ignored) {
                    // Bad cache → re-upload.
                }
            }

            // Cache miss → upload to mineskin.org.
            logInfo("SkinUtil: Uploading '" + pngFile.getName() + "' to mineskin.org…");
            SignedTexture fresh = uploadToMineskin(pngBytes, pngFile.getName());
            if (fresh == null) return null;

            // Persist to disk cache.
            try (FileWriter fw = new FileWriter(cacheFile, StandardCharsets.UTF_8)) {
                JsonObject out = new JsonObject();
                out.addProperty("hash", hash);
                out.addProperty("value", fresh.value);
                out.addProperty("signature", fresh.signature);
                fw.write(out.toString());
            } catch (Exception ignored) {
                // Not fatal — we already have the data in memory.
            }
            return fresh;

        } catch (Exception e) {
            logWarn("SkinUtil: Local-file pipeline failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * POST the PNG to mineskin.org as multipart/form-data.
     * Returns null on any non-2xx response or failure.
     */
    private static SignedTexture uploadToMineskin(byte[] pngBytes, String fileName) {
        try {
            // The timestamp makes the boundary differ between requests.
            String boundary = "----CustomEntity" + System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) new URL(MINESKIN_UPLOAD).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "CustomEntity/1.5");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Up to 15 s to connect and 45 s to read, blocking the calling thread meanwhile.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(45_000);

            // Closing the stream finishes the request body before the response code is read.
            try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                out.writeBytes("--" + boundary + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
                out.writeBytes("Content-Type: image/png\r\n\r\n");
                out.write(pngBytes);
                // The trailing "--" after the boundary marks the end of the multipart body.
                out.writeBytes("\r\n--" + boundary + "--\r\n");
                out.flush();
            }

            int code = conn.getResponseCode();
            // Non-2xx replies are read from the error stream, which may be null. The body then
            // becomes "".
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String body = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);

            if (code < 200 || code >= 300) {
                logWarn("SkinUtil: mineskin.org returned HTTP " + code + " — " + body);
                return null;
            }

            // Expects data.texture.value and data.texture.signature. A missing field throws and
            // ends in null.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonObject data = root.getAsJsonObject("data");
            JsonObject texture = data.getAsJsonObject("texture");
            String value = texture.get("value").getAsString();
            String signature = texture.get("signature").getAsString();
            return new SignedTexture(value, signature);

        } catch (Exception e) {
            logWarn("SkinUtil: mineskin upload failed: " + e.getMessage());
            return null;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Apply path: Bukkit PlayerProfile + signed textures property
    // ══════════════════════════════════════════════════════════════════════

    private static void applySignedTexture(SkullMeta meta, SignedTexture st) {
        // Stable UUID derived from the texture value keeps the profile
        // deterministic across reloads.
        PlayerProfile profile = Bukkit.createProfile(
                UUID.nameUUIDFromBytes(("stalker:" + st.value).getBytes(StandardCharsets.UTF_8)),
                "StalkerSkin");
        // The property must be named "textures" for the profile to carry the skin.
        profile.setProperty(new ProfileProperty("textures", st.value, st.signature));
        meta.setPlayerProfile(profile);
    }

    // ══════════════════════════════════════════════════════════════════════
    // Remote-URL fallback (unsigned texture)
    // ══════════════════════════════════════════════════════════════════════

    private static void applyRemoteUrl(SkullMeta meta, String directUrl) {
        try {
            // The same URL always yields the same name-based UUID.
            PlayerProfile profile = Bukkit.createProfile(
                    UUID.nameUUIDFromBytes(directUrl.getBytes(StandardCharsets.UTF_8)),
                    "StalkerSkin");

            // This is a textures JSON with only a skin URL. It is base64-encoded below and carries
            // no signature.
            String textureJson = "{\"textures\":{\"SKIN\":{\"url\":\"" + directUrl + "\"}}}";
            String base64 = Base64.getEncoder().encodeToString(textureJson.getBytes(StandardCharsets.UTF_8));
            profile.setProperty(new ProfileProperty("textures", base64));

            try {
                // Any failure here is ignored. The unsigned property set above stays in place.
                profile.getTextures().setSkin(new URL(directUrl));
            } catch (Exception ignored) {}

            meta.setPlayerProfile(profile);
        } catch (Exception e) {
            logWarn("SkinUtil: remote-url path failed: " + e.getMessage());
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Public dropbox-url helpers
    // ══════════════════════════════════════════════════════════════════════

    public static String convertDropboxUrl(String url) {
        // Null or blank input is returned as is.
        if (url == null || url.isBlank()) return url;
        String out = url.trim();
        int q = out.indexOf('?');
        // Drops the query string, such as "?dl=0".
        if (q >= 0) out = out.substring(0, q);
        out = out.replace("www.dropbox.com", "dl.dropboxusercontent.com");
        // The bare host is rewritten only as an https prefix. The dot is escaped because
        // replaceFirst takes a regex.
        if (out.startsWith("https://dropbox.com")) {
            out = out.replaceFirst("https://dropbox\\.com", "https://dl.dropboxusercontent.com");
        }
        return out;
    }

    // ══════════════════════════════════════════════════════════════════════
    // Helpers
    // ══════════════════════════════════════════════════════════════════════

    private static String sha256Hex(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(data);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // "%02x" keeps leading zeros, so 32 digest bytes give 64 lowercase hex characters.
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Info messages are dropped while no plugin instance exists.
     */
    private static void logInfo(String message) {
        if (Main.getInstance() != null) Main.getInstance().getLogger().info(message);
    }

    private static void logWarn(String message) {
        // Without a plugin instance, warnings still reach stderr.
        if (Main.getInstance() != null) Main.getInstance().getLogger().warning(message);
        else System.err.println("[Custom Entity] " + message);
    }

    /** Immutable bundle of a signed Mojang-format texture. */
    private static final class SignedTexture {
        final String value;
        final String signature;
        SignedTexture(String value, String signature) {
            this.value = value;
            this.signature = signature;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Public bridge for Citizens NPC spawn
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Minimal signed-texture holder exposed to Citizens path.
     */
    public static final class SignedTextureBundle {
        public final String value;
        public final String signature;
        public SignedTextureBundle(String value, String signature) {
            this.value = value;
            this.signature = signature;
        }
    }

    /**
     * Returns the signed texture for the currently-configured skin-file,
     * doing the same cache + mineskin.org upload pipeline used for the
     * custom-model skull. Returns null if the plugin isn't loaded, no
     * skin-file is configured, the file is missing, or the upload fails.
     *
     * Used by the Citizens NPC spawn path to apply the same skin as a
     * player-type NPC.
     */
    public static SignedTextureBundle getSignedTextureBundle() {
        // Bypasses cachedSkull: each call rereads and hashes the PNG, and may upload on a
        // disk-cache miss.
        Main plugin = Main.getInstance();
        if (plugin == null) return null;
        String skinFileName = plugin.getConfig().getString("skin-file", "").trim();
        if (skinFileName.isEmpty()) return null;
        File pngFile = resolveSkinFile(plugin, skinFileName);
        if (!pngFile.isFile()) return null;
        SignedTexture st = obtainSignedTextureFromLocalFile(plugin, pngFile);
        if (st == null) return null;
        return new SignedTextureBundle(st.value, st.signature);
    }

}
