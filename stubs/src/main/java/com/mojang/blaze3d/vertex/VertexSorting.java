// Stand-in for the host: how translucent faces are sorted; named only.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
    };
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
    };
}
