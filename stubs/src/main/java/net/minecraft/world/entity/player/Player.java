// Stand-in for the host: a player with a game profile, abilities and menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Abilities getAbilities() { return abilities; }

    public void onUpdateAbilities() { }

    public boolean isCreative() { return abilities.instabuild; }

    @Override
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    public boolean mayBuild() { return abilities.mayBuild; }

    public boolean isScoping() { return false; }

    public boolean isModelPartShown(PlayerModelPart part) { return true; }

    /**
     * Fixed; the game's changes when crouching or swimming.
     */
    @Override
    public float getEyeHeight() { return 1.62F; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    public void displayClientMessage(Component message, boolean actionBar) { }

    /** How fast the player digs the block: 1 bare-handed, as break-speed listeners change it; -1 if one cancels. */
    public float getDigSpeed(BlockState state, BlockPos pos) {
        // Base 1 ignores tool, effects and water, unlike the game's.
        PlayerEvent.BreakSpeed event = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(this, state, 1.0F, pos));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }

    /** Whether the block drops for the player: pickaxe blocks need a tool, unless harvest-check listeners allow it. */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        // Judged by the pickaxe tag alone; the game checks whether the block needs a tool against
        // the held item.
        return NeoForge.EVENT_BUS.post(new PlayerEvent.HarvestCheck(this, state, pos,
                !state.is(BlockTags.MINEABLE_WITH_PICKAXE))).canHarvest();
    }
}
