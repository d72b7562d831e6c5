// Stand-in of the host (Minecraft 1.21.1): the client; mirrors the local player's level, routes input, and logs what each frame would draw.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import host.Host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Also the receiver of what the server sends the local player (chat, action bar, sounds). */
public class Minecraft implements ServerGamePacketListenerImpl.Receiver {
    /** The window, real or not: 960 x 600 pixels at GUI scale 2, so the GUI is 480 x 300. */
    public static final int WINDOW_WIDTH = 960;
    public static final int WINDOW_HEIGHT = 600;
    public static final int GUI_SCALE = 2;

    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;

    private final ToastComponent toasts = new ToastComponent(this);
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderTarget mainRenderTarget = new RenderTarget(WINDOW_WIDTH, WINDOW_HEIGHT);
    private final Camera camera = new Camera();
    /** The frame being drawn, one line a draw; both buffer sources hand their draws here. */
    private final List<String> frame = new ArrayList<>();
    private final RenderBuffers renderBuffers = new RenderBuffers(frame::add);
    private final MultiBufferSource.BufferSource guiBuffers = new MultiBufferSource.BufferSource(true, frame::add);
    private List<String> lastFrame = List.of();
    private ClientPacketListener connection;
    /** The server side of the local player, whose level the client mirrors. */
    private ServerPlayer serverPlayer;
    private Window window;

    private Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    // --- what the mod calls -----------------------------------------------------------------

    /** Shows the screen (null closes the open one): the old one gets removed(), the new one init(). */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.init(this, guiWidth(), guiHeight());
            Host.log("[screen] opened " + next.getClass().getSimpleName());
        } else if (old != null) {
            Host.log("[screen] closed");
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The real window, or null when there is no display (headless). */
    public Window getWindow() {
        return window;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    // --- what the host calls ----------------------------------------------------------------

    /** Joins as the local player: the client level and player mirror the server's, and the server's messages come here. */
    public void connect(ServerPlayer local) {
        serverPlayer = local;
        connection = new ClientPacketListener();
        local.connection.receiver = this;
        refreshLevel();
    }

    /**
     * One client tick: refresh the level mirror, ClientTickEvent.Pre, the screen's tick, the HUD,
     * ClientTickEvent.Post.
     */
    public void tick() {
        if (serverPlayer != null) {
            refreshLevel();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        gui.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * One frame: the level (RenderLivingEvent.Pre/Post around each living entity but the local player,
     * then RenderLevelStageEvent AFTER_ENTITIES), the HUD, the open screen and the toasts, each draw
     * recorded in the frame log that lastFrame() returns.
     */
    public void renderFrame() {
        frame.clear();
        if (level != null && player != null) {
            renderLevel();
        }
        renderBuffers.bufferSource().endBatch();
        GuiGraphics graphics = new GuiGraphics(this, guiBuffers);
        int mouseX = (int) (mouseHandler.xpos() * guiWidth() / windowWidth());
        int mouseY = (int) (mouseHandler.ypos() * guiHeight() / windowHeight());
        gui.render(graphics);
        Screen shown = screen;
        if (shown != null) {
            shown.render(graphics, mouseX, mouseY, 0.0F);
            checkBalanced(graphics.pose(), shown.getClass().getSimpleName() + ".render");
        }
        toasts.render(graphics);
        graphics.flush();
        lastFrame = List.copyOf(frame);
    }

    /** Logs out: ClientPlayerNetworkEvent.LoggingOut, then the screen, level and player are dropped. */
    public void disconnect() {
        if (screen != null) {
            setScreen(null);
        }
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        if (level != null) {
            clearLevel(level);
        }
        level = null;
        player = null;
        connection = null;
        serverPlayer = null;
    }

    /** What the last frame drew, one line each: texts, fills, blits and entities with their positions. */
    public List<String> lastFrame() {
        return lastFrame;
    }

    /** Opens a real 960 x 600 window with input callbacks, only when DISPLAY is set; else stays headless. */
    public void openWindow() {
        String display = System.getenv("DISPLAY");
        if (window != null || display == null || display.isBlank()) {
            return;
        }
        try {
            window = new Window(WINDOW_WIDTH, WINDOW_HEIGHT, GUI_SCALE, "Minecraft* 1.21.1 (stand-in)");
        } catch (IllegalStateException e) {
            System.err.println("[window] none, running headless: " + e.getMessage());
            return;
        }
        keyboardHandler.setup(window.getWindow());
        mouseHandler.setup(window.getWindow());
    }

    /** Runs the window's pending input callbacks (on this thread). */
    public void pollEvents() {
        if (window != null) {
            GLFW.glfwPollEvents();
        }
    }

    // --- the receiver of the server's messages to the local player ---------------------------

    /** ClientChatReceivedEvent.System first; unless cancelled, the action bar or a "[chat NAME]" line. */
    @Override
    public void system(Component message, boolean overlay) {
        ClientChatReceivedEvent.System event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, overlay));
        if (event.isCanceled()) {
            return;
        }
        if (overlay) {
            gui.setOverlayMessage(event.getMessage(), false);
        } else {
            String name = serverPlayer != null ? serverPlayer.getGameProfile().getName() : Host.LOCAL_NAME;
            Host.log("[chat " + name + "] " + event.getMessage().getString());
        }
    }

    /** A sound the server plays for the local player, heard where the player stands. */
    @Override
    public void sound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        Entity at = player != null ? player : serverPlayer;
        if (at == null) {
            soundManager.play(SimpleSoundInstance.forUI(sound, pitch, volume));
        } else {
            soundManager.play(new SimpleSoundInstance(sound, source, volume, pitch, at.getX(), at.getY(), at.getZ()));
        }
    }

    // --- stand-in internals shared with the GUI classes ---------------------------------------

    public int guiWidth() {
        return window != null ? window.getGuiScaledWidth() : WINDOW_WIDTH / GUI_SCALE;
    }

    public int guiHeight() {
        return window != null ? window.getGuiScaledHeight() : WINDOW_HEIGHT / GUI_SCALE;
    }

    public int windowWidth() {
        return window != null ? window.getWidth() : WINDOW_WIDTH;
    }

    public int windowHeight() {
        return window != null ? window.getHeight() : WINDOW_HEIGHT;
    }

    /** Input from GLFW belongs to our window; headless, any handle (tests pass 0) is taken. */
    public boolean isInputWindow(long handle) {
        return window == null || handle == window.getWindow();
    }

    // --- the level mirror ---------------------------------------------------------------------

    /**
     * Rebuilds the client level from the server level the local player is in: every server entity
     * gets a copy with the same UUID and id (made from its saved data, refreshed from it each tick),
     * players as RemotePlayer and the local one as the LocalPlayer; copies whose entity is gone are
     * removed. A change of dimension makes a new client level.
     */
    private void refreshLevel() {
        // The server may have replaced the player object (a respawn); follow the current one.
        ServerPlayer current = serverPlayer.server.getPlayerList().getPlayer(serverPlayer.getUUID());
        if (current != null && current != serverPlayer) {
            serverPlayer = current;
            current.connection.receiver = this;
        }
        Level source = serverPlayer.level();
        if (level == null || !level.dimension().equals(source.dimension())) {
            if (level != null) {
                clearLevel(level);
            }
            level = new ClientLevel(this, source.dimension());
            player = null;
        }
        Set<UUID> present = new HashSet<>();
        for (Entity entity : source.getAllEntities()) {
            if (!entity.isRemoved()) {
                present.add(entity.getUUID());
                mirror(entity);
            }
        }
        for (Entity copy : level.getAllEntities()) {
            if (!present.contains(copy.getUUID())) {
                copy.discard();
            }
        }
        if (player != null && player.isRemoved()) {
            player = null;
        }
    }

    private void mirror(Entity source) {
        CompoundTag tag = source.saveWithoutId(new CompoundTag());
        Entity copy = level.getEntity(source.getUUID());
        boolean local = source == serverPlayer;
        if (copy != null && !copy.isRemoved() && copy.getType() == source.getType()
                && (!local || copy == player) && (local || !(copy instanceof LocalPlayer))) {
            copy.load(tag);
            copy.setId(source.getId());
            return;
        }
        if (copy != null) {
            copy.discard();
        }
        Entity made;
        if (local) {
            player = new LocalPlayer(this, level, serverPlayer.getGameProfile());
            made = player;
            made.load(tag);
        } else if (source instanceof Player other) {
            made = new RemotePlayer(level, other.getGameProfile());
            made.load(tag);
        } else {
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(source.getType());
            if (type == null) {
                return;
            }
            tag.putString("id", type.toString());
            made = EntityType.create(tag, level).orElse(null);
            if (made == null) {
                return;
            }
        }
        made.setId(source.getId());
        level.addFreshEntity(made);
    }

    /** Every copy leaves the level (EntityLeaveLevelEvent each), as when the client drops it. */
    private static void clearLevel(ClientLevel old) {
        for (Entity entity : old.getAllEntities()) {
            entity.discard();
        }
    }

    // --- the level render ---------------------------------------------------------------------

    private void renderLevel() {
        camera.setup(player);
        Vec3 cam = camera.getPosition();
        // The pose starts at the camera, so what the level draws camera-relative reads in world
        // coordinates in the frame log.
        PoseStack pose = new PoseStack();
        pose.translate(cam.x, cam.y, cam.z);
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        for (Entity entity : level.entitiesForRendering()) {
            // First person: the local player's own body is not drawn.
            if (entity == player || entity.isRemoved()) {
                continue;
            }
            entityRenderDispatcher.render(entity, entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z,
                    entity.getYRot(), 0.0F, pose, buffers, LevelRenderer.getLightColor(level, entity.blockPosition()));
        }
        checkBalanced(pose, "the entity pass");
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, camera));
        checkBalanced(pose, "RenderLevelStageEvent AFTER_ENTITIES");
    }

    /** As the game does, an unbalanced pose stack is a crash. */
    private static void checkBalanced(PoseStack pose, String after) {
        if (!pose.clear()) {
            throw new IllegalStateException("Pose stack not empty after " + after + " (" + pose.depth() + " pushes left)");
        }
    }
}
