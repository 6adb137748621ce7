package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The combat checks and the damage mitigation, driven as players would from the console. */
class CombatChecksTest extends ServerTestBase {

    // Flags reach violations.txt from the flag pipeline; its writer is closed on stop.
    // A flag is logged on the tick after it, with the VL the alert manager gave it.
    private String flagsAfterStop() throws Exception {
        run("wait 1");
        server.stop();
        return dataFile("violations.txt").isFile() ? read("violations.txt") : "";
    }

    private static List<String> repeat(int times, String... lines) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < times; i++) out.addAll(List.of(lines));
        return out;
    }

    @Test
    void playerPacedHitsPassWhileFastHitsFlagCooldownAndClickPattern() throws Exception {
        start();
        run("join Alex op", "join Steve", "join Bot", "gamemode Alex creative", "tp Steve 1 64 1", "tp Bot 1 64 -1");
        // Steve hits every 12 ticks (600 ms), slower than the 250 ms cooldown.
        run(repeat(8, "attack Steve Alex", "wait 12").toArray(String[]::new));
        // Bot hits every tick, 45 times.
        run(repeat(45, "attack Bot Alex", "wait 1").toArray(String[]::new));
        String flags = flagsAfterStop();
        assertFalse(flags.contains("Player: Steve"), flags);
        assertTrue(flags.contains("Player: Bot") && flags.contains("Check: AttackCooldown"), flags);
        assertTrue(flags.contains("Check: ClickPattern"), flags);
    }

    @Test
    void backwardsSprintHitsFlagKillAuraAndASteadyTurnFlagsAimAssist() throws Exception {
        start();
        run("join Alex op", "join Back", "join Aimer", "join Plain", "gamemode Alex creative", "tp Alex 0 64 2",
                "tp Back 0 64 4 0 0", "tp Aimer 0 64 0 -27 0", "tp Plain 1 64 0", "wait 45", "sprint Back on");
        List<String> lines = new ArrayList<>();
        float yaw = -27;
        for (int i = 0; i < 45; i++) {
            // Aimer turns 0.6 degrees a move and hits every second move; Back, facing away, hits
            // every 300 ms; Plain hits as often, looking about as a player does.
            for (int k = 0; k < 2; k++) {
                yaw += 0.6F;
                lines.addAll(List.of("move Aimer 0 64 0 " + yaw + " 0 ground", "move Plain 1 64 0 " + (i * 7 % 23) + " " + (i % 5) + " ground", "wait 1"));
            }
            lines.add("attack Aimer Alex");
            if (i % 3 == 0) lines.addAll(List.of("attack Back Alex", "attack Plain Alex"));
        }
        run(lines.toArray(String[]::new));
        String flags = flagsAfterStop();
        assertTrue(flags.contains("Player: Back") && flags.contains("Check: KillAura") && flags.contains("backwards-sprint-hit"), flags);
        assertTrue(flags.contains("Player: Aimer") && flags.contains("Check: AimAssist"), flags);
        assertFalse(flags.contains("Player: Plain"), flags);
    }

    @Test
    void hitsLandedLookingAwayFromTheTargetFlagKillAuraSilentAim() throws Exception {
        start();
        run("join Alex op", "join Away", "join Plain", "gamemode Alex creative", "tp Alex 0 64 2", "tp Away 0 64 4 0 0",
                "tp Plain 0 64 0 0 0", "wait 45");
        // Both glance about and hit every 6 to 8 ticks: Away with Alex behind him, Plain facing Alex.
        Random random = new Random(3);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            int yaw = random.nextInt(17) - 8;
            lines.addAll(List.of("move Away 0 64 4 " + yaw + " 0 ground", "move Plain 0 64 0 " + yaw + " " + random.nextInt(6) + " ground",
                    "wait " + (3 + random.nextInt(2))));
            if (i % 2 == 1) lines.addAll(List.of("attack Away Alex", "attack Plain Alex"));
        }
        run(lines.toArray(String[]::new));
        String flags = flagsAfterStop();
        assertTrue(flags.contains("Player: Away") && flags.contains("Check: KillAura") && flags.contains("silent-aim"), flags);
        assertFalse(flags.contains("Player: Plain"), flags);
    }

    @Test
    void aCriticalOnNearlyEveryHitFlagsCriticalsAbnormalRate() throws Exception {
        start();
        run("join Alex op", "join Crit", "join Plain", "gamemode Alex creative", "tp Alex 0 64 2", "tp Crit 0 64 4 180 0",
                "tp Plain 0 64 0 0 0", "wait 45");
        // Crit lands every hit falling from a hop; Plain hits from the ground; both 6 to 9 ticks apart.
        Random random = new Random(7);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            lines.addAll(List.of("move Crit 0 65 4 air", "move Crit 0 64.8 4 air", "attack Crit Alex", "move Crit 0 64 4 ground",
                    "attack Plain Alex", "wait " + (6 + random.nextInt(4))));
        }
        run(lines.toArray(String[]::new));
        String flags = flagsAfterStop();
        // Each hit is judged once, so the rate buffer passes its mark once in 36 hits.
        assertEquals(2, flags.split("abnormal-rate").length, flags);
        assertTrue(flags.contains("Player: Crit") && flags.contains("Check: Criticals"), flags);
        assertFalse(flags.contains("Player: Plain"), flags);
    }

    @Test
    void aLargeTurnTurnedBackAtOnceFlagsKillauraRotationReset() throws Exception {
        start("PacketEvents");
        run("join Alex op", "join Flick", "join Turner", "wait 45");
        // Rotation packets a tick apart: Flick turns 130 degrees and straight back, six times; Turner turns as far
        // and goes on from there.
        List<String> lines = new ArrayList<>();
        for (String name : new String[] {"Flick", "Turner"}) {
            int yaw = 0;
            for (int i = 0; i < 18; i++) {
                yaw += i % 3 == 1 ? 130 : i % 3 == 2 && name.equals("Flick") ? -129 : 1;
                lines.add("packet " + name + " PLAYER_ROTATION yaw=" + yaw + " pitch=0 onGround=true");
                lines.add("wait 1");
            }
        }
        run(lines.toArray(new String[0]));
        String flags = flagsAfterStop();
        assertTrue(flags.contains("Player: Flick") && flags.contains("Check: Killaura (D)") && flags.contains("rotation-reset"), flags);
        assertFalse(flags.contains("Player: Turner"), flags);
    }

    @Test
    void totemsMovedIntoTheOffHandAtAMacroPaceFlagAutoTotem() throws Exception {
        start();
        run("join Macro", "join Plain", "give Macro TOTEM_OF_UNDYING 12 0", "give Plain TOTEM_OF_UNDYING 12 0",
                "click Macro 36 left", "click Plain 36 left");
        // Macro places a totem in the off hand (raw slot 45) every 100 ms; Plain at uneven gaps.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            lines.add("click Macro 45 right");
            if (i == 0 || i == 3 || i == 8 || i == 9 || i == 11) lines.add("click Plain 45 right");
            lines.add("wait 2");
        }
        run(lines.toArray(String[]::new));
        String flags = flagsAfterStop();
        assertTrue(flags.contains("Player: Macro") && flags.contains("Check: AutoTotem"), flags);
        assertFalse(flags.contains("Player: Plain"), flags);
    }

    @Test
    void aMaceHitHarderThanItsFallAllowsFlagsMaceDamage() throws Exception {
        start();
        run("join Alex op", "join Plain", "join Smasher", "gamemode Alex creative", "give Plain MACE 1 0",
                "give Smasher MACE 1 0", "effect Smasher STRENGTH 2400 3", "tp Plain 1 64 1", "tp Smasher 1 64 -1");
        // Standing hits, no fall: 6 damage from Plain, 18 from Smasher (Strength IV), 600 ms apart.
        run(repeat(6, "attack Plain Alex", "attack Smasher Alex", "wait 12").toArray(String[]::new));
        String flags = flagsAfterStop();
        assertTrue(flags.contains("Player: Smasher") && flags.contains("Check: MaceDMG")
                && flags.contains("excessive-mace-damage damage=18.0"), flags);
        assertFalse(flags.contains("Player: Plain"), flags);
    }

    @Test
    void autoClickerBlockerLowersTheDamageOfSustainedHighCps() throws Exception {
        start();
        run("join Alex op", "join Clicker", "gamemode Alex creative", "tp Clicker 1 64 1");
        // Two hits a tick (40 CPS, past the limit of 20) for five seconds.
        String out = run(repeat(100, "attack Clicker Alex", "attack Clicker Alex", "wait 1").toArray(String[]::new));
        assertTrue(out.contains("[to Alex] NovaAC Clicker has high CPS"), out);
        assertTrue(out.contains("[to Clicker] NovaAC Your CPS is too high! Damage reduced to 0."), out);
    }

    @Test
    void miniHopHitsFromTheGroundFlagCriticals() throws Exception {
        start();
        run("join Alex op", "join Crit", "tp Crit 0 64 2", "spawn ZOMBIE 0 64 3 Zed", "gamemode Alex creative");
        // A hop of 1/16 block before each hit, back on the ground after; hits 300 ms apart.
        run(repeat(7, "move Crit 0 64.0625 2 air", "attack Crit Zed", "move Crit 0 64 2 ground", "wait 6")
                .toArray(String[]::new));
        String flags = flagsAfterStop();
        assertTrue(flags.contains("Player: Crit") && flags.contains("Check: Criticals") && flags.contains("Info: mini-jump"), flags);
        assertFalse(flags.contains("Check: AttackCooldown"), flags);
    }

    @Test
    void eatingAndSwappingAtInhumanSpeedFlagsTheConsumeAndToolChecks() throws Exception {
        start();
        run("join Eater", "join Souper", "join Tooler", "give Eater BREAD 64 1", "give Eater IRON_AXE 1 0");
        // Swapping to bread and eating 250 ms later, four times (a meal takes 1.4 s).
        run(repeat(4, "held Eater 1", "wait 5", "eat Eater BREAD", "held Eater 0").toArray(String[]::new));
        // Four soups eaten in the same tick.
        run("give Souper MUSHROOM_STEW 1 1", "give Souper MUSHROOM_STEW 1 2", "give Souper MUSHROOM_STEW 1 3",
                "give Souper MUSHROOM_STEW 1 4", "held Souper 1", "eat Souper MUSHROOM_STEW", "held Souper 2",
                "eat Souper MUSHROOM_STEW", "held Souper 3", "eat Souper MUSHROOM_STEW", "held Souper 4",
                "eat Souper MUSHROOM_STEW");
        // Standing on a stone slab (moves count after the join grace), breaking stone, then
        // flicking between two pickaxes.
        run("wait 40", "setblock 10 64 10 STONE_SLAB", "tp Tooler 10 64.5 10", "move Tooler 10 64.5 10.2 ground",
                "move Tooler 10 64.5 10.3 ground", "give Tooler DIAMOND_PICKAXE 1 1", "give Tooler IRON_PICKAXE 1 2",
                "setblock 11 64 10 STONE", "break Tooler 11 64 10");
        run(repeat(5, "held Tooler 1", "held Tooler 2").toArray(String[]::new));
        String flags = flagsAfterStop();
        assertTrue(flags.contains("Player: Eater") && flags.contains("Check: FastEat"), flags);
        assertTrue(flags.contains("Check: AutoSoup"), flags);
        assertTrue(flags.contains("Check: AutoEat"), flags);
        assertTrue(flags.contains("Player: Tooler") && flags.contains("Check: AutoTool"), flags);
    }

    @Test
    void crystalAnchorTrapAndBedPlacementsAtBotSpeedFlag() throws Exception {
        start();
        run("join Cryst", "join Anch", "join Trap", "join Victim", "join Bed");
        run("tp Cryst 30 64 30", "give Cryst END_CRYSTAL 64 0", "setblock 31 64 30 OBSIDIAN");
        run(repeat(12, "interact Cryst right 31 64 30").toArray(String[]::new));
        run("tp Anch 40 64 40", "give Anch GLOWSTONE 64 0");
        run(repeat(3, "place Anch 41 65 40 RESPAWN_ANCHOR", "interact Anch right 41 65 40", "interact Anch right 41 65 40",
                "place Anch 41 65 41 RESPAWN_ANCHOR", "interact Anch right 41 65 40", "interact Anch right 41 65 40")
                .toArray(String[]::new));
        // Four obsidian blocks around Victim, placed in one tick, four times over.
        run("tp Trap 50 64 50", "tp Victim 52 64 50");
        run(repeat(4, "setblock 53 65 50 AIR", "setblock 51 65 50 AIR", "setblock 52 65 51 AIR", "setblock 52 65 49 AIR",
                "place Trap 53 65 50 OBSIDIAN", "place Trap 51 65 50 OBSIDIAN", "place Trap 52 65 51 OBSIDIAN",
                "place Trap 52 65 49 OBSIDIAN", "wait 2").toArray(String[]::new));
        // Blocks around a bed, three a tick.
        run("tp Bed 60 64 60", "setblock 61 64 60 RED_BED");
        run(repeat(5, "setblock 62 64 60 AIR", "place Bed 62 64 60 OBSIDIAN", "setblock 61 64 61 AIR",
                "place Bed 61 64 61 OBSIDIAN", "setblock 61 64 59 AIR", "place Bed 61 64 59 OBSIDIAN", "wait 1")
                .toArray(String[]::new));
        String flags = flagsAfterStop();
        for (String check : new String[] {"CrystalAura", "AnchorAura", "AutoTrap", "BedDefender"}) {
            assertTrue(flags.contains("Check: " + check), check + " in " + flags);
        }
    }

    @Test
    void refillingTheOffhandTheMomentATotemPopsFlagsAutoTotem() {
        start();
        run("join Alex op", "join Steve", "tp Alex 200 64 200", "give Steve TOTEM_OF_UNDYING 1 40", "give Steve TOTEM_OF_UNDYING 6 9",
                "click Steve 9");
        // A crystal blast that would kill Steve pops his totem; at a player's pace the next one goes in a few ticks later.
        String pop = "explode 0.5 66 3.5";
        String out = run(pop, "wait 4", "click Steve 45 right", pop, "wait 4", "click Steve 45 right", pop, "wait 4", "click Steve 45 right");
        assertEquals(3, NovaCommandTest.count(out, "[server] Steve was saved by a totem of undying"), out);
        assertFalse(out.contains("AutoTotem"), out);
        out = run(pop, "click Steve 45 right", pop, "click Steve 45 right", pop, "click Steve 45 right", "wait 2");
        assertTrue(out.contains("[Warn] Steve | AutoTotem"), out);
    }

    @Test
    void driedKelpEatenAtTheGamesPaceDoesNotFlagFastEat() throws Exception {
        start();
        run("join Kelper", "give Kelper DRIED_KELP 64 1");
        // Swapping to dried kelp and eating it 900 ms later, six times (kelp takes 0.8 s).
        run(repeat(6, "held Kelper 1", "wait 18", "eat Kelper DRIED_KELP", "held Kelper 0").toArray(String[]::new));
        String flags = flagsAfterStop();
        assertFalse(flags.contains("Check: FastEat"), flags);
    }

    @Test
    void blocksPlacedAroundABedAtAHeldUseKeysPaceDoNotFlagBedDefender() throws Exception {
        start();
        run("join Bed", "tp Bed 59 64 62", "setblock 61 64 60 RED_BED");
        // A held use key places a block every 4 ticks; the four sides of the bed, three times over.
        run(repeat(3, "setblock 62 64 60 AIR", "place Bed 62 64 60 OBSIDIAN", "wait 4", "setblock 61 64 61 AIR",
                "place Bed 61 64 61 OBSIDIAN", "wait 4", "setblock 60 64 60 AIR", "place Bed 60 64 60 OBSIDIAN", "wait 4",
                "setblock 61 64 59 AIR", "place Bed 61 64 59 OBSIDIAN", "wait 4").toArray(String[]::new));
        String flags = flagsAfterStop();
        assertFalse(flags.contains("Check: BedDefender"), flags);
    }

    @Test
    void aMobKilledInAFightLeavesTheMapOfHitEntities() throws Exception {
        start();
        run("join Steve", "tp Steve 0 64 2", "give Steve DIAMOND_SWORD 1 0", "spawn ZOMBIE 0 64 3 Zed", "spawn ZOMBIE 1 64 3 Zod");
        // Three sword hits of 7 kill the 20-health zombie; then Steve hits the next one.
        String out = run(repeat(3, "attack Steve Zed", "wait 12").toArray(String[]::new));
        assertTrue(out.contains("Zed died"), out);
        run("attack Steve Zod");
        assertTrue(Main.entitiesById.values().stream().allMatch(e -> e.isValid()), Main.entitiesById.toString());
    }

    @Test
    void fullyChargedShotsInQuickSuccessionFlagFastBow() throws Exception {
        start();
        run("join Alex op", "join Steve", "tp Steve 1 64 1");
        org.bukkit.entity.Player steve = server.getPlayerExact("Steve");
        PlayerData data = Main.getInstance().getPlayerData(steve);
        // Four full draws with no time between them: the fourth takes the buffer past its limit.
        com.alpha.novaac.combat.FastBowCheck check = new com.alpha.novaac.combat.FastBowCheck();
        for (int i = 0; i < 4; i++) check.handleCheck(steve, data, new org.bukkit.event.entity.EntityShootBowEvent(steve, 1.0F));
        String flags = flagsAfterStop();
        assertTrue(flags.contains("Check: FastBow"), flags);
    }
}
