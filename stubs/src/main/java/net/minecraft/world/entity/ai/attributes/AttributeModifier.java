// Stand-in for the host: an attribute modifier (id, amount, operation).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation id) { return this.id.equals(id); }

    public enum Operation {
        ADD_VALUE(0), ADD_MULTIPLIED_BASE(1), ADD_MULTIPLIED_TOTAL(2);

        private final int id;

        Operation(int id) { this.id = id; }

        public int id() { return id; }

        public static Operation byId(int id) {
            for (Operation operation : values()) if (operation.id == id) return operation;
            return ADD_VALUE;
        }
    }
}
