// Stand-in for the host: the client game object (player, level, open screen, options, window).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window(854, 480, 1);
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager = new ClasspathResourceManager(PackType.CLIENT_RESOURCES);
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private Overlay overlay;
    private boolean paused;
    private boolean windowActive = true;

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void setScreen(Screen next) {
        Screen current = screen;
        ScreenEvent.Opening opening = new ScreenEvent.Opening(current, next);
        // A null screen just closes the current one here; Minecraft instead opens the title screen
        // when no level is loaded.
        if (next != null) {
            NeoForge.EVENT_BUS.post(opening);
            if (opening.isCanceled()) {
                return;
            }
            next = opening.getNewScreen();
        }
        if (current != null && next != current) {
            current.removed();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(current));
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    private void setupCamera() {
        Entity viewer = getCameraEntity();
        if (viewer != null) {
            gameRenderer.getMainCamera().setup(viewer, !options.getCameraType().isFirstPerson());
            entityRenderDispatcher.prepare(gameRenderer.getMainCamera());
        }
    }

    public void tick() {
        // Only these steps run; Minecraft's tick also ticks the level, the player and the game
        // renderer.
        setupCamera();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runTasks();
        if (screen != null) {
            screen.tick();
        }
        soundManager.tick(paused);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the level (only the after-entities stage is posted; nothing is drawn), then the GUI. */
    public void render() {
        setupCamera();
        if (level != null && player != null) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(),
                    new Matrix4f(), new Matrix4f(), 0, DeltaTracker.ONE, gameRenderer.getMainCamera(), new Frustum()));
        }
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (!options.hideGui && player != null) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, DeltaTracker.ONE));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ONE));
        }
        if (screen != null) {
            int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            screen.render(graphics, mouseX, mouseY, 1.0F);
        }
    }

    public void execute(Runnable task) {
        // Always queues until the next tick or runTasks call; Minecraft runs the task at once when
        // called on its own thread outside another task.
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        // Makes a new sprite for any id; Minecraft looks the id up in the loaded atlas.
        return id -> new TextureAtlasSprite(id);
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager manager) {
        this.resourceManager = manager;
    }

    /** The connection set here, else the local player's own (none while no player is in). */
    public ClientPacketListener getConnection() {
        return connection != null ? connection : player == null ? null : player.connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Entity getCameraEntity() {
        // Falls back to the player while none is set; Minecraft returns its stored field as is.
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean active) {
        this.windowActive = active;
    }
}
