// Stand-in for the host: a named piece of render state with setup and clear actions.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = new ShaderStateShard("entity_cutout_no_cull");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("entity_translucent");
    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency");
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) {
            super(name, () -> {
            }, () -> {
            });
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, () -> {
            }, () -> {
            });
        }
    }

    /**
     * The cull flag is ignored and setup and clear do nothing, whereas Minecraft turns face
     * culling on or off.
     */
    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> {
            }, () -> {
            });
        }
    }

    /**
     * The depth function is stored but never applied, whereas Minecraft sets it as the depth test
     * in setup and restores the default on clear.
     */
    public static class DepthTestStateShard extends RenderStateShard {
        private final int function;

        public DepthTestStateShard(String name, int function) {
            super("depth_test", () -> {
            }, () -> {
            });
            this.function = function;
        }

        public int function() {
            return function;
        }
    }

    /**
     * Both write flags are ignored here, whereas Minecraft sets the color and depth write masks.
     */
    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {
            }, () -> {
            });
        }
    }

    /**
     * Blur and mipmap are ignored and no texture is bound in setup, unlike Minecraft, which binds
     * the texture and applies those filter settings.
     */
    public static class TextureStateShard extends RenderStateShard {
        private final net.minecraft.resources.ResourceLocation texture;

        public TextureStateShard(net.minecraft.resources.ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> {
            }, () -> {
            });
            this.texture = texture;
        }

        public net.minecraft.resources.ResourceLocation texture() {
            return texture;
        }
    }
}
