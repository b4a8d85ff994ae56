/*
 * Draws a textured menu panel beside each nearby player who has a gameplay screen open. Every
 * client tick the local screen is mapped to a state, where 0 means closed and 1 to 6 select a
 * page, and any change is sent to the server. View packets from the server fill a map of other
 * players' states, kept only for the current dimension. At the after-entities render stage, each
 * visible player within range with a non-zero state gets a quad and page title. Every entry point
 * calls bind first, so a world or player change discards the cached states.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.WorldMenuNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Draws each player's open menu in the world, client-side. */
public final class WorldMenuDisplay {
    /**
     * State n draws PAGES[n - 1], so the numbers returned by current must stay in step with this
     * order: 1 is inventory and 6 is menu.
     */
    private static final String[] PAGES = { "inventory", "shop", "loadout", "status", "social", "menu" };
    /**
     * Filled in the static block with one texture per page, at the same index as PAGES.
     */
    private static final ResourceLocation[] ART = new ResourceLocation[PAGES.length];

    static {
        for (int i = 0; i < PAGES.length; i++) {
            ART[i] = ResourceLocation.parse("tensurarpg:textures/gui/world_menu/" + PAGES[i] + ".png");
        }
    }

    private static ClientLevel level;
    private static LocalPlayer localPlayer;
    /**
     * Other players' open states by UUID; receive removes an entry when its state becomes 0, so
     * only open menus stay here.
     */
    private static final Map<UUID, Integer> remote = new HashMap<>();
    /**
     * Last state sent to the server; -1 means nothing has been sent since the last reset, which
     * forces the next state out.
     */
    private static int sent = -1;

    /**
     * Returns 0 for screens that MenuMovement.gameplay rejects. Any other screen that matches none
     * of the listed types falls through to 6, the generic menu page.
     */
    static int current(Screen screen) {
        if (!MenuMovement.gameplay(screen)) {
            return 0;
        }
        return screen instanceof AbstractContainerScreen<?> ? 1
                : (screen instanceof TensuraSkillShopScreen || screen instanceof MobSkillShopScreen
                || screen instanceof NativeSkillLearningScreen || screen instanceof SkillCategoryPickerScreen
                || screen instanceof SkillDescriptionScreen || screen instanceof SkillTreeScreen) ? 2
                : (screen instanceof DirectSkillLoadoutScreen || screen instanceof EvolutionSkillLoadoutScreen) ? 3
                : (screen instanceof StatusScreen || screen instanceof PlayerResourcesScreen
                || screen instanceof StatusPlanScreen || screen instanceof MobStatusScreen) ? 4
                : (screen instanceof SocialScreen) ? 5 : 6;
    }

    /**
     * Compares by identity; a new level also drops remote states from the old world, and either
     * change resets sent.
     */
    private static void bind(Minecraft mc) {
        if (level != mc.level) {
            remote.clear();
            level = mc.level;
            sent = -1;
        }
        if (localPlayer != mc.player) {
            localPlayer = mc.player;
            sent = -1;
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        bind(mc);
        ClientPacketListener conn = mc.getConnection();
        if (mc.player == null || conn == null) {
            return;
        }
        // A dead or spectating player always reports 0, as if no menu were open.
        int next = mc.player.isAlive() && !mc.player.isSpectator() ? current(mc.screen) : 0;
        // Without the server channel, sent is not updated, so the check repeats each tick until
        // the channel appears.
        if (next != sent && NetworkRegistry.hasChannel(conn, WorldMenuNetwork.Open.ID.id())) {
            // After a reset, a first state of 0 is recorded but not sent, because no open state
            // was sent before it.
            if (sent != -1 || next != 0) {
                PacketDistributor.sendToServer(new WorldMenuNetwork.Open(next));
            }
            sent = next;
        }
    }

    public static void clear() {
        level = null;
        localPlayer = null;
        remote.clear();
        sent = -1;
    }

    public static void receive(WorldMenuNetwork.View packet) {
        Minecraft mc = Minecraft.getInstance();
        bind(mc);
        // Views for a dimension other than the current level's are ignored.
        if (level == null || !level.dimension().location().equals(packet.dimension())) {
            return;
        }
        if (packet.state() == 0) {
            remote.remove(packet.owner());
        } else {
            remote.put(packet.owner(), packet.state());
        }
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        bind(mc);
        if (level == null || mc.player == null || mc.options.hideGui) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (AbstractClientPlayer player : level.players()) {
            boolean self = player == mc.player;
            // The range check compares squared distance with 1024, which is 32 blocks. The local
            // player is skipped only in first person, where its own panel would sit in front of
            // the camera.
            if (!player.isAlive() || player.isSpectator() || player.isInvisibleTo(mc.player)
                    || player.distanceToSqr(eye) > 32.0 * 32.0 || (self && camera.getEntity() == player && !camera.isDetached())) {
                continue;
            }
            // The local player reads its own screen directly rather than waiting for its state to
            // come back from the server.
            int state = self ? current(mc.screen) : remote.getOrDefault(player.getUUID(), 0);
            if (state == 0) {
                continue;
            }
            int page = state - 1;
            // Made relative to the camera, because the pose stack's origin is the eye.
            Vec3 loc = player.getPosition(partial).subtract(eye);
            pose.pushPose();
            try {
                pose.translate(loc.x, loc.y + player.getEyeHeight() - 0.25D, loc.z);
                pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot)));
                // Shifts the panel sideways and forward along the body-yaw frame, then tilts it;
                // the negative x and y scale makes y point down for the texture and text.
                pose.translate(-0.43D, 0.0D, 0.82D);
                pose.mulPose(Axis.YP.rotationDegrees(-16.0F));
                pose.mulPose(Axis.XP.rotationDegrees(-8.0F));
                pose.scale(-0.0085F, -0.0085F, 0.0085F);
                float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
                Vec3 facing = Vec3.directionFromRotation(0.0F, yaw + 16.0F);
                // When the eye lies more than 0.82 blocks along the panel's facing direction, the
                // panel is turned 180 degrees toward the viewer.
                if (eye.subtract(player.getPosition(partial)).dot(facing) > 0.82D) {
                    pose.mulPose(Axis.YP.rotationDegrees(180.0F));
                }
                // The no-cull type keeps the quad visible from both sides.
                VertexConsumer consumer = buf.getBuffer(RenderType.entityCutoutNoCull(ART[page]));
                PoseStack.Pose entry = pose.last();
                float z = 0.12F;
                // The quad spans 106 by 68 units, about 0.9 by 0.58 blocks after scaling, with UVs
                // covering the whole texture.
                vertex(consumer, entry, -53.0F, -34.0F, z, 0.0F, 0.0F);
                vertex(consumer, entry, -53.0F, 34.0F, z, 0.0F, 1.0F);
                vertex(consumer, entry, 53.0F, 34.0F, z, 1.0F, 1.0F);
                vertex(consumer, entry, 53.0F, -34.0F, z, 1.0F, 0.0F);
                pose.pushPose();
                // Places the title near the top-left corner, offset in depth from the quad.
                pose.translate(-44.0F, -27.0F, z - 0.3F);
                String name = UiText.text("ui.world." + PAGES[page]);
                // Trimmed to 89 units so it ends at x 45, inside the quad's right edge at 53.
                mc.font.drawInBatch(ModernUI.trimPrepared(mc.font, name, 89), 0.0F, 0.0F, 0xFFFFE7B5, false,
                        pose.last().pose(), buf, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
                pose.popPose();
            } finally {
                // The outer pop runs even if drawing throws, so the shared pose stack stays
                // balanced.
                pose.popPose();
            }
        }
    }

    /**
     * Emits a full-bright, untinted vertex whose normal points along -z in the current pose.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose entry, float x, float y, float z, float u, float v) {
        out.addVertex(entry, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(entry, 0.0F, 0.0F, -1.0F);
    }

    private WorldMenuDisplay() {
    }
}
