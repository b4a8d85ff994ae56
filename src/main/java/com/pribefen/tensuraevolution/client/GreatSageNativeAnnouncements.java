/*
 * Builds Great Sage announcement objects through reflection and passes them to its
 * AnnouncementManager. resolve looks up the needed classes, constructors, methods and the
 * manager's queue field once and caches them. level builds a level-up announcement from a title
 * line, a detail line and timed voice steps, then appends it straight to the manager's queue.
 * skill builds an entry for a learned skill and hands it to submit. Every public method can throw
 * ReflectiveOperationException, which GreatSageLevelPopup catches.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.UiText;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Creates Great Sage announcements through reflection and places them in its own queue. */
public final class GreatSageNativeAnnouncements {
    /**
     * Nested Great Sage types resolved by name; lineType supplies the enum constants used by
     * enumValue.
     */
    private static Class<?> announcement, line, lineType, step;
    private static Constructor<?> makeAnnouncement, makeLine, makeStep, makeEntry;
    /**
     * SoundManifest lookups, the NumberSpeech converter and AnnouncementManager.submit.
     */
    private static Method has, duration, numbers, submit;
    /**
     * AnnouncementManager's private static QUEUE, read directly by level.
     */
    private static Field queue;

    private GreatSageNativeAnnouncements() {}

    private static void resolve() throws ReflectiveOperationException {
        // makeAnnouncement is assigned last, so if any lookup fails it stays null and the next
        // call repeats the whole lookup.
        if (makeAnnouncement != null) return;
        announcement = Class.forName("dev.dedek.greatsage.client.Announcement");
        line = Class.forName(announcement.getName() + "$Line");
        lineType = Class.forName(announcement.getName() + "$LineType");
        step = Class.forName(announcement.getName() + "$Step");
        Class<?> entry = Class.forName(announcement.getName() + "$Entry");
        Class<?> ceremony = Class.forName("dev.dedek.greatsage.CeremonyType");
        // The eleven parameter types must match, in order, the arguments passed in
        // levelAnnouncement.
        var ctor = announcement.getDeclaredConstructor(ceremony, Class.forName(announcement.getName() + "$Evolution"),
                Class.forName(announcement.getName() + "$Analysis"), List.class, int.class, List.class, List.class,
                int.class, int.class, String.class, boolean.class);
        ctor.setAccessible(true);
        makeLine = line.getConstructor(lineType, Component.class, String.class, int.class);
        makeStep = step.getConstructor(String.class, int.class);
        makeEntry = entry.getConstructor(ResourceLocation.class, String.class, Component.class);
        Class<?> manifest = Class.forName("dev.dedek.greatsage.SoundManifest");
        has = manifest.getMethod("has", String.class);
        duration = manifest.getMethod("durationMs", String.class);
        numbers = Class.forName("dev.dedek.greatsage.voice.NumberSpeech").getMethod("of", double.class);
        Class<?> manager = Class.forName("dev.dedek.greatsage.client.AnnouncementManager");
        queue = manager.getDeclaredField("QUEUE");
        queue.setAccessible(true);
        submit = manager.getMethod("submit", entry);
        makeAnnouncement = ctor;
    }

    /**
     * Finds a LineType constant by name; orElseThrow raises NoSuchElementException when no
     * constant has that name.
     */
    private static Object enumValue(String name) { return Arrays.stream(lineType.getEnumConstants())
            .filter(v -> ((Enum<?>) v).name().equals(name)).findFirst().orElseThrow(); }

    /**
     * Reads a public static field of GreatSageConfig and calls get() on its value; only a
     * Boolean.TRUE result yields true.
     */
    public static boolean config(String field) throws ReflectiveOperationException {
        Object value = Class.forName("dev.dedek.greatsage.GreatSageConfig").getField(field).get(null);
        return Boolean.TRUE.equals(value.getClass().getMethod("get").invoke(value));
    }

    /**
     * Returns an empty list when voice is disabled. Otherwise it returns the two fixed prefix
     * keys, followed by the keys from NumberSpeech.of for the level, keeping only String keys the
     * SoundManifest has. The returned list is immutable.
     */
    public static List<String> levelClips(long level) throws ReflectiveOperationException {
        resolve();
        if (!config("ENABLE_VOICE")) return List.of();
        ArrayList<String> clips = new ArrayList<>();
        for (String key : List.of("voice.koku", "voice.dankai_joushou")) if (Boolean.TRUE.equals(has.invoke(null, key))) clips.add(key);
        // Levels outside 1 to 9999, including zero and negative values, get only the prefix clips
        // and no spoken number.
        if (level > 0 && level <= 9999) for (Object item : (List<?>) numbers.invoke(null, (double) level))
            if (item instanceof String key && Boolean.TRUE.equals(has.invoke(null, key))) clips.add(key);
        return List.copyOf(clips);
    }

    public static Object levelAnnouncement(long level, long gained) throws ReflectiveOperationException {
        resolve();
        ArrayList<Object> steps = new ArrayList<>();
        // cursor is the start time in milliseconds of the next voice step.
        int cursor = 0;
        for (String clip : levelClips(level)) {
            steps.add(makeStep.newInstance(clip, cursor));
            // Each clip takes at least 300 ms plus a 40 ms gap; clips of 200 ms and 800 ms start
            // at 0 and 340, and cursor ends at 1180.
            cursor += Math.max(300, ((Number) duration.invoke(null, clip)).intValue()) + 40;
        }
        // The title line appears at 0 ms and the gained-levels detail at 500 ms.
        List<Object> lines = List.of(
                makeLine.newInstance(enumValue("CEREMONY"), UiText.tr("compat.level.title", level), "", 0),
                makeLine.newInstance(enumValue("ANALYSED"), UiText.tr("compat.level.detail", gained), "", 500));
        // The duration is cursor plus 1700 ms, but never under 3500 ms; a cursor of 1180 gives
        // 2880, which is raised to 3500. The first three arguments are null and the first list
        // empty.
        return makeAnnouncement.newInstance(null, null, null, List.of(), 0, lines, List.copyOf(steps),
                Math.max(3500, cursor + 1700), 0, "rpg_level", true);
    }

    public static boolean level(long level, long gained) throws ReflectiveOperationException {
        resolve();
        // Unchecked cast: Great Sage's QUEUE field is used as a Deque of announcements.
        @SuppressWarnings("unchecked") Deque<Object> pending = (Deque<Object>) queue.get(null);
        // With 8 or more pending, nothing is built and false tells the caller to retry later.
        if (pending.size() >= 8) return false;
        pending.addLast(levelAnnouncement(level, gained));
        return true;
    }

    public static void skill(ResourceLocation id) throws ReflectiveOperationException {
        resolve();
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // An id missing from the skill registry is skipped without an announcement.
        if (skill == null) return;
        if (Boolean.TRUE.equals(Class.forName("dev.dedek.greatsage.GreatSageConfig")
                .getMethod("blacklisted", String.class).invoke(null, id.toString()))) return;
        // Tensura skills use their type's serialized name as the tier; any other skill uses its
        // SkillCatalog category in lower case.
        String tier = skill instanceof Skill s ? s.getType().getSerializedName()
                : SkillCatalog.categoryOf(skill).toLowerCase(Locale.ROOT);
        submit.invoke(null, makeEntry.newInstance(id, tier, skill.getName()));
    }
}
