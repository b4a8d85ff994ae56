// Stand-in for the host: a Tensura skill of one type (common, extra, unique, ...).
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;
import java.util.Locale;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;

public class Skill extends TensuraSkill {
    private final SkillType type;

    public Skill(SkillType type) {
        this.type = type;
    }

    public SkillType getType() {
        return type;
    }

    @Override
    public MutableComponent getColoredName() {
        return getName().withStyle(type.getChatFormatting());
    }

    public enum SkillType {
        COMMON(ChatFormatting.GRAY),
        EXTRA(ChatFormatting.GREEN),
        INTRINSIC(ChatFormatting.AQUA),
        RESISTANCE(ChatFormatting.BLUE),
        UNIQUE(ChatFormatting.GOLD),
        ULTIMATE(ChatFormatting.LIGHT_PURPLE);

        private final ChatFormatting formatting;

        SkillType(ChatFormatting formatting) {
            this.formatting = formatting;
        }

        public ChatFormatting getChatFormatting() {
            return formatting;
        }

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
