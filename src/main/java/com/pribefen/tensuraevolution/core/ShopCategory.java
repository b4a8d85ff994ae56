/*
 * Defines the shop's ability categories and maps abilities onto them. Each constant holds a label,
 * a texture path, at most one skill or magic type, and a frames flag. matches tests an ability
 * against one category. of and ofAbility pick the first fitting category in declaration order,
 * with battlewill first and COMMON as the fallback.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;

import java.util.Locale;

import net.minecraft.network.chat.MutableComponent;

/**
 * Shop categories, each mapped to a Tensura skill type, a magic type or
 * battlewill; ALL matches every ability and unknown abilities fall back to
 * COMMON.
 */
public enum ShopCategory{
 /**
  * ALL and BATTLEWILL carry neither a skill nor a magic type, are the only constants with frames
  * false, and are special-cased in matching.
  */
 ALL("Todas",null,null,"skill/skill_tab_icon",false),
 RESISTANCE("Resistências",Skill.SkillType.RESISTANCE,null,"skill/resistance",true),
 INTRINSIC("Intrínsecas",Skill.SkillType.INTRINSIC,null,"skill/intrinsic",true),
 COMMON("Comuns",Skill.SkillType.COMMON,null,"skill/common",true),
 EXTRA("Extras",Skill.SkillType.EXTRA,null,"skill/extra",true),
 UNIQUE("Unique",Skill.SkillType.UNIQUE,null,"skill/unique",true),
 ULTIMATE("Ultimate",Skill.SkillType.ULTIMATE,null,"skill/ultimate",true),
 ASPECTUAL("Magia aspectual",null,Magic.MagicType.ASPECTUAL,"magic/aspectual_magic_button",true),
 SPIRITUAL("Magia espiritual",null,Magic.MagicType.SPIRITUAL,"magic/spiritual_magic_button",true),
 SUMMONING("Invocação",null,Magic.MagicType.SUMMONING,"magic/summoning_magic_button",true),
 MISC("Outras magias",null,Magic.MagicType.MISC,"magic/misc_magic_button",true),
 BATTLEWILL("Battlewill",null,null,"battlewill/battlewill_tab_icon",false);
 public final String label;public final String texture;public final Skill.SkillType skill;public final Magic.MagicType magic;public final boolean frames;
 /**
  * For example the icon skill/unique becomes tensura:textures/gui/skill/unique.png.
  */
 ShopCategory(String label,Skill.SkillType skill,Magic.MagicType magic,String icon,boolean frames){this.label=label;this.skill=skill;this.magic=magic;this.texture="tensura:textures/gui/"+icon+".png";this.frames=frames;}
 /**
  * The key comes from the constant name, not from label; UNIQUE gives ui.category.unique.
  */
 public MutableComponent displayName(){return UiText.tr("ui.category."+name().toLowerCase(Locale.ROOT));}
  /**
   * A non-Skill ability passes a null skill type and a non-Magic one a null magic type, so it
   * matches only its own kind or ALL.
   */
  public boolean matches(ManasSkill ability){return matchesNativeType(ability instanceof Skill skill?skill.getType():null,(Object)ability instanceof Magic magic?magic.getType():null,(Object)ability instanceof Battlewill);}
  /** True when the given native skill type, magic type or battlewill flag belongs to this category. */
  public boolean matchesNativeType(Skill.SkillType type,Magic.MagicType magicType,boolean battlewill){
   if(this==ALL)return true;
   if(this==BATTLEWILL)return battlewill;
   // Magic categories compare magic types, and skill categories compare skill types; a null type
   // never matches.
   return magic!=null?magic==magicType:skill!=null&&skill==type;
 }
  public static ShopCategory ofAbility(ManasSkill ability){return of(ability instanceof Skill skill?skill.getType():null,(Object)ability instanceof Magic magic?magic.getType():null,(Object)ability instanceof Battlewill);}
  /**
   * ALL maps to SKILL, like every skill-type category.
   */
  public AbilityCategoriesScreen.AbilityType abilityType(){return this==BATTLEWILL?AbilityCategoriesScreen.AbilityType.BATTLEWILL:magic!=null?AbilityCategoriesScreen.AbilityType.MAGIC:AbilityCategoriesScreen.AbilityType.SKILL;}
 /**
  * Battlewill wins first and ALL is skipped. The first constant whose type matches is returned,
  * and anything unmatched, including null types, falls back to COMMON.
  */
 public static ShopCategory of(Skill.SkillType skill,Magic.MagicType magic,boolean battlewill){if(battlewill)return BATTLEWILL;for(ShopCategory c:values())if(c!=ALL&&(magic!=null?c.magic==magic:skill!=null&&c.skill==skill))return c;return COMMON;}
}
