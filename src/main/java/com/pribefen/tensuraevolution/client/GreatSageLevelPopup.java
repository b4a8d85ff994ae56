/*
 * Buffers level-up notices and newly learned skill ids on the client, then hands at most one of
 * them to the Great Sage mod on each tick while it is idle. receive and skill fill the two
 * buffers, tick drains them with skills first, and clear empties both. Great Sage's dialogue,
 * announcement and voice state are read through reflection. A reflective, runtime or linkage
 * failure sets unavailable, which is never reset, so tick returns early from then on, and the
 * warning is logged only once.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.GreatSageLevelQueue;
import com.pribefen.tensuraevolution.core.PredationPolicy;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.LoggerFactory;

/** Keeps RPG level notices and learned skills queued and hands them to Great Sage's native announcements. */
public final class GreatSageLevelPopup {
    /**
     * Level notices waiting for delivery; pending() returning null is treated as empty.
     */
    private static final GreatSageLevelQueue QUEUE = new GreatSageLevelQueue();
    /**
     * Insertion order decides which skill is announced first, and a repeated id is stored once.
     */
    private static final Set<ResourceLocation> SKILLS = new LinkedHashSet<>();
    /**
     * Reflective handles cached by resolve on first use.
     */
    private static Method dialogueActive, announcementBusy, voiceBusy;
    /**
     * unavailable stops all delivery after a failure; warned keeps the failure warning to a single
     * log entry.
     */
    private static boolean unavailable, warned;
    private GreatSageLevelPopup() {}

    public static void receive(long level, long gained) { QUEUE.receive(level, gained); }
    /** Queues a newly learned skill for Great Sage's native announcement. */
    public static void skill(ResourceLocation id) { if (SKILLS.size() < 64) SKILLS.add(id); }
    public static void clear() { QUEUE.clear(); SKILLS.clear(); }

    private static void resolve() throws ReflectiveOperationException {
        // dialogueActive doubles as the resolved flag; a failure later in this method is caught by
        // tick, which disables delivery, so resolve is not retried.
        if (dialogueActive != null) return;
        Class<?> dialogue = Class.forName("dev.dedek.greatsage.client.SageDialogue");
        dialogueActive = dialogue.getDeclaredMethod("active");
        // active is fetched as a declared method and opened for access, while busy is looked up as
        // a public method on both other classes.
        dialogueActive.setAccessible(true);
        announcementBusy = Class.forName("dev.dedek.greatsage.client.AnnouncementManager").getMethod("busy");
        voiceBusy = Class.forName("dev.dedek.greatsage.client.voice.VoiceInput").getMethod("busy");
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world discards everything queued, so notices do not carry over into the next
        // world.
        if (mc.player == null || mc.level == null) {
            clear();
            return;
        }
        if ((QUEUE.pending() == null && SKILLS.isEmpty()) || mc.screen != null || unavailable) return;
        // Without Great Sage installed, queued items are discarded rather than kept.
        if (!PredationPolicy.sageInstalled()) {
            clear();
            return;
        }
        try {
            resolve();
            // Delivers only when all three calls report not busy; a null or non-Boolean result
            // counts as not busy.
            if (!Boolean.TRUE.equals(dialogueActive.invoke(null))
                    && !Boolean.TRUE.equals(announcementBusy.invoke(null))
                    && !Boolean.TRUE.equals(voiceBusy.invoke(null))) {
                // One item per tick, with every pending skill announced before any level notice.
                if (!SKILLS.isEmpty()) {
                    ResourceLocation next = SKILLS.iterator().next();
                    GreatSageNativeAnnouncements.skill(next);
                    SKILLS.remove(next);
                } else {
                    GreatSageLevelQueue.Notice notice = QUEUE.pending();
                    // The notice is marked delivered only when level() accepted it; while Great
                    // Sage's queue is full, the same notice is retried on later ticks.
                    if (GreatSageNativeAnnouncements.level(notice.level(), notice.gained())) QUEUE.delivered();
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            unavailable = true;
            clear();
            if (!warned) {
                warned = true;
                LoggerFactory.getLogger(GreatSageLevelPopup.class)
                        .warn("Great Sage native announcements unavailable; normal RPG messages remain active", error);
            }
        }
    }
}
