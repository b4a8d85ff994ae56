// Stand-in for the host: a frame buffer; binding it does nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public void bindWrite(boolean setViewport) {
    }

    public void unbindWrite() {
    }
}
