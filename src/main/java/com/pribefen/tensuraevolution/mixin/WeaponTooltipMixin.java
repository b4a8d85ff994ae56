/*
 * Rewrites the attack damage lines of item attribute tooltips so they preview the holding player's
 * strength bonus. Both methods wrap formatter calls inside NeoForge's AttributeUtil.applyTextFor.
 * For attack damage, with a player present and a nonzero bonus, they pass a scaled value and a
 * flag stripped of native debug text to the original formatter, then hand the text to
 * WeaponTooltipRules.decorate.
 */
package com.pribefen.tensuraevolution.mixin;

import com.google.common.collect.Multimap;
import com.pribefen.tensuraevolution.core.WeaponTooltipRules;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.util.AttributeTooltipContext;
import net.neoforged.neoforge.common.util.AttributeUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AttributeUtil.class)
public abstract class WeaponTooltipMixin {
    @WrapOperation(method = "applyTextFor", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/attributes/Attribute;toBaseComponent(DDZLnet/minecraft/world/item/TooltipFlag;)Lnet/minecraft/network/chat/MutableComponent;"))
    private static MutableComponent tensuraevolution$baseAttack(Attribute attribute, double value, double entityBase, boolean merged, TooltipFlag flag, Operation<MutableComponent> original, ItemStack stack, Consumer<Component> tooltip, Multimap<Holder<Attribute>, AttributeModifier> modifiers, AttributeTooltipContext ctx) {
        // Identity check against the registered attack damage attribute; other attributes, or a
        // context with no player, get the unchanged call.
        if (attribute != Attributes.ATTACK_DAMAGE.value() || ctx.player() == null) return original.call(attribute, value, entityBase, merged, flag);
        double bonus = WeaponTooltipRules.strengthBonus(ctx.player().getAttribute(Attributes.ATTACK_DAMAGE));
        // A zero bonus would change nothing, so the native line is kept as is.
        if (bonus == 0D) return original.call(attribute, value, entityBase, merged, flag);
        double shown = WeaponTooltipRules.basePreview(attribute, value, bonus);
        MutableComponent text = original.call(attribute, shown, entityBase, merged, WeaponTooltipRules.withoutNativeDebug(flag));
        // The fourth argument tells decorate whether the preview fell short of full scaling, e.g.
        // value 4 and bonus 0.5 give 6, so any shown value below 6 passes true.
        return WeaponTooltipRules.decorate(text, value, bonus, shown < value * (1D + bonus), flag);
    }

    @WrapOperation(method = "applyTextFor", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/attributes/Attribute;toComponent(Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;Lnet/minecraft/world/item/TooltipFlag;)Lnet/minecraft/network/chat/MutableComponent;"))
    private static MutableComponent tensuraevolution$addedAttack(Attribute attribute, AttributeModifier modifier, TooltipFlag flag, Operation<MutableComponent> original, ItemStack stack, Consumer<Component> tooltip, Multimap<Holder<Attribute>, AttributeModifier> modifiers, AttributeTooltipContext ctx) {
        // Only flat ADD_VALUE modifiers with a nonzero amount are scaled; multiplying operations
        // and zero amounts keep their native text.
        if (attribute != Attributes.ATTACK_DAMAGE.value() || ctx.player() == null || modifier.operation() != AttributeModifier.Operation.ADD_VALUE || modifier.amount() == 0D) return original.call(attribute, modifier, flag);
        double bonus = WeaponTooltipRules.strengthBonus(ctx.player().getAttribute(Attributes.ATTACK_DAMAGE));
        if (bonus == 0D) return original.call(attribute, modifier, flag);
        // The copy keeps the id and operation and scales only the amount, e.g. 3 with bonus 0.5
        // becomes 4.5.
        AttributeModifier preview = new AttributeModifier(modifier.id(), modifier.amount() * (1D + bonus), modifier.operation());
        MutableComponent text = original.call(attribute, preview, WeaponTooltipRules.withoutNativeDebug(flag));
        // Decorate gets the unscaled amount, and false because this preview is exactly amount
        // times one plus bonus.
        return WeaponTooltipRules.decorate(text, modifier.amount(), bonus, false, flag);
    }
}
