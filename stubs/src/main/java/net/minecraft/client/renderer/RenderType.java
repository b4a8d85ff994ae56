// Stand-in for the host: a named render type; the entity types are made per texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    /**
     * Gives a new type on each call that carries only the texture shard, and the outline argument
     * of the public entity methods is ignored. Minecraft also sets shader, transparency, lightmap
     * and overlay state, and caches one type per texture.
     */
    private static RenderType entity(String name, ResourceLocation texture) {
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false))
                        .createCompositeState(true));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entityCutoutNoCull(texture, true);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entityTranslucent(texture, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entityTranslucentEmissive(texture, true);
    }

    /**
     * Builds a new type with no shards on each call, unlike Minecraft, which returns one shared
     * solid type with shader, lightmap and block texture state.
     */
    public static RenderType solid() {
        return create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304,
                CompositeState.builder().createCompositeState(true));
    }

    /**
     * Like solid, this builds a fresh, empty-state type on each call instead of returning one
     * shared constant.
     */
    public static RenderType translucent() {
        return create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432,
                CompositeState.builder().createCompositeState(true));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        CompositeState state() {
            return state;
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = List.copyOf(shards);
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public boolean outline() {
            return outline;
        }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private CompositeStateBuilder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public CompositeStateBuilder setTextureState(RenderStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setLightmapState(RenderStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setOverlayState(RenderStateShard state) {
                return add(state);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(shards, outline);
            }
        }
    }
}
