// Stand-in for the host: a key binding; presses set by the launcher are queued as clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private KeyModifier modifier = KeyModifier.NONE;
    private IKeyConflictContext conflictContext = KeyConflictContext.UNIVERSAL;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /**
     * Only mappings passed here are seen by set and click; in Minecraft the constructor records
     * each mapping itself.
     */
    public static void register(KeyMapping mapping) {
        if (!REGISTERED.contains(mapping)) {
            REGISTERED.add(mapping);
        }
    }

    public static List<KeyMapping> registered() {
        return List.copyOf(REGISTERED);
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : REGISTERED) {
            if (mapping.key == key) {
                mapping.setDown(down);
            }
        }
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : REGISTERED) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.getValue() == -1;
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean value) {
        // A press here also counts one click; in Minecraft setDown only sets the down state, and
        // clicks are counted by click(Key).
        if (value && !down) {
            clickCount++;
        }
        this.down = value;
    }

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
