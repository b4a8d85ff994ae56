package com.pribefen.tensuraevolution.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J3: logging in migrates, grants the starting SP budget and reminds of the starter Unique. */
class StartJobsTest {
    @Test
    void loginGrantsStartingBudgetAndReminder() {
        Host.get();
        assertTrue(Host.startup.contains("You start with 20 Skill Points"), Host.startup);
        assertTrue(Host.startup.contains("Choose your starter Unique"), Host.startup);
        assertTrue(Host.run("/trpg sp").contains("Skill Points: 25"));
    }
}
