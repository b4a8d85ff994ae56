// Stand-in for the host: hands out a vertex sink per render type; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return VertexConsumer.NONE;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }

        public void endLastBatch() {
        }
    }
}
