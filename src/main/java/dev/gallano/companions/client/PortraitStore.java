package dev.gallano.companions.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.gallano.companions.ModdedTogetherCompanions;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Per-pet journal portraits: a crop of the rendered frame saved as a small png under the config
 * folder, loaded back as a dynamic texture when the journal asks for it.
 */
final class PortraitStore {

    record Portrait(ResourceLocation texture, int width, int height) {
    }

    /**
     * Registered textures per pet; MISSING is a negative cache that spares a disk check on every
     * request.
     */
    private static final Map<UUID, Portrait> LOADED = new HashMap<>();
    /** Ids already checked on disk and found absent (re-checked whenever a capture lands). */
    private static final Set<UUID> MISSING = new HashSet<>();

    private PortraitStore() {
    }

    static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("modded_together_companions").resolve("portraits");
    }

    static Path file(UUID id) {
        // Lower-case names, so a given UUID always maps to the same file.
        return dir().resolve(id.toString().toLowerCase(Locale.ROOT) + ".png");
    }

    /** The portrait texture for a pet, loading it from disk on first request; null when none exists. */
    static Portrait get(UUID id) {
        Portrait cached = LOADED.get(id);
        // Returns null for ids already known to be missing.
        if (cached != null || MISSING.contains(id)) {
            return cached;
        }
        Path path = file(id);
        if (!Files.isRegularFile(path)) {
            MISSING.add(id);
            return null;
        }
        try (InputStream in = Files.newInputStream(path)) {
            NativeImage image = NativeImage.read(in);
            // The image is handed to the dynamic texture, which owns it from here.
            return register(id, image);
        } catch (Exception e) {
            // An unreadable file counts as missing and is not read again until a capture for that
            // id succeeds.
            MISSING.add(id);
            ModdedTogetherCompanions.LOGGER.warn("Pet Journal: could not read the portrait {}", path, e);
            return null;
        }
    }

    private static Portrait register(UUID id, NativeImage image) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "modded_together_companions", "portrait/" + id.toString().toLowerCase(Locale.ROOT));
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
        Portrait portrait = new Portrait(location, image.getWidth(), image.getHeight());
        LOADED.put(id, portrait);
        MISSING.remove(id);
        return portrait;
    }

    /**
     * Crops the last rendered frame to the given rect and stores it. Returns false (nothing
     * saved) when the visible part of the rect is smaller than 8 pixels either way, or saving
     * fails.
     */
    static boolean capture(UUID id, int x0, int y0, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        NativeImage shot = null;
        NativeImage crop = null;
        try {
            shot = Screenshot.takeScreenshot(mc.getMainRenderTarget());
            // Origin clamped into the frame and size cut to what of the rect remains; on a
            // 1920-wide frame, x0 = 1900 with width 64 gives w = 20, and x0 = -10 gives w = 54.
            int x = Math.max(0, x0);
            int y = Math.max(0, y0);
            int w = Math.min(x0 + width, shot.getWidth()) - x;
            int h = Math.min(y0 + height, shot.getHeight()) - y;
            if (w < 8 || h < 8) {
                return false;
            }
            crop = new NativeImage(w, h, false);
            shot.copyRect(crop, x, y, 0, 0, w, h, false, false);
            Files.createDirectories(dir());
            Path target = file(id);
            // Written to a .tmp sibling first, so a failed write never leaves a partial png under
            // the target name.
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            crop.writeToFile(temp);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            // Release the previous texture before registering the new one.
            Portrait old = LOADED.remove(id);
            if (old != null) {
                mc.getTextureManager().release(old.texture());
            }
            // register also clears the id from MISSING.
            register(id, crop);
            crop = null; // ownership moved into the dynamic texture
            return true;
        } catch (Exception e) {
            ModdedTogetherCompanions.LOGGER.warn("Pet Journal: could not save the portrait of {}", id, e);
            return false;
        } finally {
            // The screenshot is always closed; the crop is closed only when it was not handed to a
            // texture.
            if (shot != null) {
                shot.close();
            }
            if (crop != null) {
                crop.close();
            }
        }
    }
}
