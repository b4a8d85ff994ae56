/*
 * Builds the rows shown when a player previews a point plan: current versus projected values for
 * each attribute bonus, then derived effects that are not attributes. Attribute rows are computed
 * on a copy of the player's attribute instance, so preview modifiers are added only to the copy.
 * Magicule and aura rows use the energy helper and a spiritual cap, and the returned list is
 * unmodifiable.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Current and projected values for a planned point allocation. */
public final class StatusPreview {
    public record Row(int stat,String key,double current,double projected,boolean attribute) {}

    /** Evaluates the bonus modifier on a temporary copy of the attribute. */
    public static double project(AttributeInstance original,StatusBonuses.Bonus bonus,long points){
        // The no-op callback means changes to the copy notify nothing; replaceFrom then brings
        // over the base value and modifiers.
        AttributeInstance copy=new AttributeInstance(original.getAttribute(),ignored->{});
        copy.replaceFrom(original);
        // Removing the existing bonus first makes the projection replace the current bonus instead
        // of stacking with it; a zero amount leaves the attribute without that bonus.
        copy.removeModifier(bonus.modifierId());
        double amount=bonus.amount(points);
        if(amount!=0.0)copy.addTransientModifier(new AttributeModifier(bonus.modifierId(),amount,bonus.operation()));
        return copy.getValue();
    }

    public static List<Row> of(ServerPlayer player,long[] allocated,int[] plan){
        ArrayList<Row> rows=new ArrayList<>();
        for(StatusBonuses.Bonus bonus:StatusBonuses.definitions()){
            AttributeInstance instance=player.getAttribute(bonus.attribute());
            // Bonuses whose attribute the player lacks get no row.
            if(instance==null)continue;
            double current=instance.getValue(),projected=project(instance,bonus,allocated[bonus.stat().ordinal()]+plan[bonus.stat().ordinal()]);
            // For magicule and aura, the current value comes from the energy helper, and the
            // projected value is capped by the player's limited spiritual maximum when that is
            // positive.
            if(bonus.attribute().equals(TensuraAttributes.MAX_MAGICULE)){current=EnergyHelper.getMaxMagicule(player);projected=energyLimit(projected,player.getAttributeValue(TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE));}
            else if(bonus.attribute().equals(TensuraAttributes.MAX_AURA)){current=EnergyHelper.getMaxAura(player);projected=energyLimit(projected,player.getAttributeValue(TensuraAttributes.LIMITED_SPIRITUAL_MAX_AURA));}
            rows.add(new Row(bonus.stat().ordinal(),bonus.id(),current,projected,true));
        }

        // Base 1 gives multiplier rows, base 0 additive ones. Example: healing rate 0.0085 with 10
        // allocated and 5 planned shows 1.085 now and 1.1275 after.
        effect(rows,StatusRules.Stat.VITALITY,"passive_hp",allocated,plan,StatusConfig.VIT_PASSIVE.get(),0);
        effect(rows,StatusRules.Stat.VITALITY,"healing",allocated,plan,StatusConfig.VIT_HEAL.get(),1);
        effect(rows,StatusRules.Stat.INTELLIGENCE,"magic_damage",allocated,plan,StatusConfig.INT_DAMAGE.get(),1);
        effect(rows,StatusRules.Stat.WISDOM,"battlewill_damage",allocated,plan,StatusConfig.WIS_DAMAGE.get(),1);
        // Rate 1.0 with base 0 makes the reflexes row the dexterity point count itself.
        effect(rows,StatusRules.Stat.DEXTERITY,"reflexes",allocated,plan,1.0,0);
        int wis=StatusRules.Stat.WISDOM.ordinal();
        rows.add(new Row(wis,"skill_cost",StatScaling.costMultiplier(allocated[wis]),StatScaling.costMultiplier(allocated[wis]+plan[wis]),false));
        return List.copyOf(rows);
    }

    /** Caps the value by the limit only when a positive limit is set. */
    public static double energyLimit(double value,double limit){return limit>0?Math.min(value,limit):value;}

    /**
     * allocated and plan must each hold an entry at the stat's ordinal.
     */
    private static void effect(List<Row> rows,StatusRules.Stat stat,String key,long[] allocated,int[] plan,double rate,int base){int i=stat.ordinal();rows.add(new Row(i,key,base+allocated[i]*rate,base+(allocated[i]+plan[i])*rate,false));}
    private StatusPreview(){}
}
