package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.alpha.novaac.api.NovaACAPI;

/** The movement checks, driven by moves on the stand-in server's flat world (solid below y = 64). */
class MovementCheckTest extends ServerTestBase {

    private final List<String> lines = new ArrayList<>();
    private double x = 0.5;
    private double y = 64.0;
    private double z = 0.5;
    private int moves;

    /** Joins Steve and walks him back and forth past the join grace of the checks. */
    private void joinAndWalk() {
        start();
        run("join Alex op", "join Steve", "wait 45");
        for (int i = 0; i < 64; i++) {
            x += (i / 10) % 2 == 0 ? 0.2 : -0.2;
            move(true);
        }
    }

    // One move a line; the yaw and pitch wander a little, as a player's do.
    private void move(boolean ground) {
        moves++;
        lines.add(String.format(Locale.ROOT, "move Steve %.5f %.5f %.5f %.2f %.2f %s", x, y, z,
                (moves * 37 % 23) * 0.35, (moves * 13 % 7) * 0.5, ground ? "ground" : "air"));
    }

    private String flush(String... more) {
        lines.addAll(List.of(more));
        lines.add("wait 5");
        String out = server.run(lines);
        lines.clear();
        return out;
    }

    /** The flags that passed to the logs, as violations.txt holds them. */
    private String flags() throws Exception {
        Thread.sleep(300); // the violation log is written on its own thread
        return dataFile("violations.txt").isFile() ? read("violations.txt") : "";
    }

    // Falls from the current height to the ground, vanilla gravity, claiming ground or not.
    private void fall(boolean claimGround) {
        double vy = 0.0;
        while (y > 64.0) {
            vy = (vy - 0.08) * 0.98;
            y = Math.max(64.0, y + vy);
            z += 0.1;
            move(claimGround || y == 64.0);
        }
    }

    private void fastGroundMoves() {
        for (int i = 0; i < 6; i++) {
            z += 3.0;
            move(true);
        }
    }

    private void rise(int ticks) {
        for (int i = 0; i < ticks; i++) {
            y += 0.2;
            move(false);
        }
    }

    @Test
    void walkingSprintingJumpingStandingAndFallingAreNotFlagged() throws Exception {
        joinAndWalk();
        for (int i = 0; i < 20; i++) {
            z += 0.2158;
            move(true);
            lines.add("wait 1");
        }
        lines.add("sprint Steve on");
        for (int i = 0; i < 20; i++) {
            z += 0.2806;
            move(true);
            lines.add("wait 1");
        }
        for (int j = 0; j < 3; j++) {
            double vy = 0.42;
            boolean first = true;
            while (true) {
                y += vy;
                vy = (vy - 0.08) * 0.98;
                if (y <= 64.0) {
                    y = 64.0;
                    z += 0.3;
                    move(true);
                    break;
                }
                z += first ? 0.5 : 0.32;
                first = false;
                move(false);
                lines.add("wait 1");
            }
            for (int i = 0; i < 3; i++) {
                z += 0.28;
                move(true);
                lines.add("wait 1");
            }
        }
        lines.add("sprint Steve off");
        for (int i = 0; i < 30; i++) {
            move(true);
            lines.add("wait 1");
        }
        // Off a three-block pillar.
        flush("setblock 20 64 20 STONE", "setblock 20 65 20 STONE", "setblock 20 66 20 STONE",
                "tp Steve 20.5 67 20.5", "wait 10");
        x = 20.5;
        y = 67.0;
        z = 20.5;
        for (int i = 0; i < 3; i++) {
            z += 0.22;
            move(true);
        }
        fall(false);
        for (int i = 0; i < 20; i++) {
            z += 0.2;
            move(true);
        }
        String out = flush();
        assertFalse(out.contains("Exception"), out);
        assertTrue(flags().isEmpty(), flags());
    }

    @Test
    void severalBlocksATickOnTheGroundFlagsSpeed() throws Exception {
        joinAndWalk();
        fastGroundMoves();
        String out = flush();
        assertTrue(flags().contains("Check: Speed"), flags());
        assertTrue(out.contains("[Warn] Steve | Speed"), out);
    }

    @Test
    void risingWithNoSupportFlagsFly() throws Exception {
        joinAndWalk();
        // The check judges a rise once the player has been 35 moves off the ground (about 2 s).
        rise(46);
        flush();
        assertTrue(flags().contains("Check: Fly"), flags());
    }

    @Test
    void aSlowRiseDriftingSidewaysFlagsFlyFromTheMotionHistory() throws Exception {
        joinAndWalk();
        for (int i = 0; i < 60; i++) {
            y += 0.1;
            z += 0.12;
            move(false);
        }
        flush();
        assertTrue(flags().contains("jetpack-pulse"), flags());
    }

    // Ned walks a straight line in even steps with a steady yaw, then a circle: once the newest moves are the circle's, no flag.
    @Test
    void aStraightEvenWalkFlagsBaritonePatternAndACircleAfterItDoesNot() throws Exception {
        start();
        run("join Ned", "tp Ned 0.5 64 0.5 0 0", "wait 45");
        for (int i = 1; i <= 90; i++) {
            lines.add(String.format(Locale.ROOT, "move Ned 0.5 64 %.2f %.1f 0 ground", 0.5 + 0.28 * i, i % 2 * 0.5));
            lines.add("wait 1");
        }
        flush();
        int straight = flags().split("Check: BaritonePattern", -1).length - 1;
        assertTrue(straight > 0, flags());
        double radius = 0.28 * 60 / (2 * Math.PI);
        for (int i = 1; i <= 60; i++) {
            double angle = 2 * Math.PI * i / 60;
            lines.add(String.format(Locale.ROOT, "move Ned %.4f 64 %.4f %.1f 0 ground", 0.5 - radius + radius * Math.cos(angle),
                    25.7 + radius * Math.sin(angle), 6.0 * i));
            lines.add("wait 1");
            // The newest 48 moves still hold most of the line for a few moves of the circle.
            if (i == 12) {
                flush();
                straight = flags().split("Check: BaritonePattern", -1).length - 1;
            }
        }
        flush();
        assertEquals(straight, flags().split("Check: BaritonePattern", -1).length - 1, flags());
    }

    @Test
    void hoveringPastTheTeleportGraceFlagsHoverFly() throws Exception {
        joinAndWalk();
        rise(8);
        // Several seconds, a move a tick: the rule judges from 35 moves in the air.
        for (int i = 0; i < 100; i++) {
            z += 0.1;
            move(false);
            lines.add("wait 1");
        }
        flush();
        assertTrue(flags().contains("Check: HoverFly"), flags());
    }

    // The stand-in server's boat carries Steve: a calm ride is clean, 3 blocks a tick and a climb with nothing below are not.
    @Test
    void aBoatRideIsCleanUntilItSpeedsOrRises() throws Exception {
        joinAndWalk();
        lines.add("spawn BOAT " + x + " 64 " + z);
        lines.add("mount Steve boat");
        for (int i = 0; i < 40; i++) {
            z += 0.35;
            move(true);
        }
        flush();
        assertTrue(flags().isEmpty(), flags());
        for (int i = 0; i < 10; i++) {
            z += 3.0;
            move(true);
        }
        for (int i = 0; i < 20; i++) {
            y += 0.1;
            move(false);
        }
        flush("dismount Steve");
        assertTrue(flags().contains("Check: BoatSpeed") && flags().contains("Check: BoatFly"), flags());
    }

    @Test
    void fallingWhileClaimingGroundFlagsGroundSpoof() throws Exception {
        joinAndWalk();
        flush("tp Steve 0.5 80 0.5", "wait 5");
        x = 0.5;
        y = 80.0;
        z = 0.5;
        fall(true);
        flush();
        assertTrue(flags().contains("Check: GroundSpoof"), flags());
    }

    @Test
    void movingIntoASolidBlockFlagsNoClip() throws Exception {
        joinAndWalk();
        int wall = (int) Math.floor(x) + 1;
        lines.add("setblock " + wall + " 64 0 STONE");
        lines.add("setblock " + wall + " 65 0 STONE");
        for (int i = 0; i < 24; i++) {
            x = Math.min(x + 0.2, wall + 0.3 + 0.02 * (i % 5));
            move(true);
        }
        String out = flush();
        assertTrue(flags().contains("Check: NoClip"), flags());
        // A flag sends the player back out of the block.
        assertTrue(out.contains("[setback Steve]"), out);
    }

    @Test
    void knockbackAndTeleportAreNotFlagged() throws Exception {
        joinAndWalk();
        lines.add("velocity Steve 0.4 0.4 0");
        double vy = 0.4;
        while (true) {
            y += vy;
            vy = (vy - 0.08) * 0.98;
            x += 0.35;
            if (y <= 64.0) {
                y = 64.0;
                move(true);
                break;
            }
            move(false);
        }
        flush("tp Steve 40.5 64 40.5", "wait 2");
        x = 40.5;
        z = 40.5;
        for (int i = 0; i < 10; i++) {
            z += 0.2;
            move(true);
        }
        String out = flush();
        assertFalse(out.contains("Exception"), out);
        assertTrue(flags().isEmpty(), flags());
    }

    /** Another author's plug-in in plugins/: its /pad exempts a player from the movement checks for 2.5 s. */
    private void installLaunchPad() throws Exception {
        File src = new File(runDir, "pad/pad/Pad.java");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), "package pad; import org.bukkit.command.*; import com.alpha.novaac.api.NovaACAPI;"
                + " public class Pad extends org.bukkit.plugin.java.JavaPlugin implements CommandExecutor {"
                + " public void onEnable() { getCommand(\"pad\").setExecutor(this); }"
                + " public boolean onCommand(CommandSender s, Command c, String l, String[] a) { NovaACAPI.exempt("
                + "org.bukkit.Bukkit.getPlayer(a[0]), 2500L, \"launch pad\", NovaACAPI.ExemptionType.MOVEMENT); return true; } }");
        String cp = new File(Bukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator + "target/classes";
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, src.getPath()));
        new File(runDir, "plugins").mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(runDir, "plugins/pad.jar")))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write("name: Pad\nversion: 1\nmain: pad.Pad\ncommands:\n  pad: {}\n".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new ZipEntry("pad/Pad.class"));
            jar.write(Files.readAllBytes(new File(src.getParentFile(), "Pad.class").toPath()));
        }
    }

    @Test
    void aMovementExemptionFromAnotherPluginHoldsOnlyForMovementAndItsTime() throws Exception {
        installLaunchPad();
        joinAndWalk();
        flush("pad Steve");
        Player steve = server.getPlayerExact("Steve");
        fastGroundMoves();
        rise(46);
        y = 64.0;
        flush("tp Steve 0.5 80 0.5", "wait 5");
        x = 0.5;
        y = 80.0;
        z = 0.5;
        fall(true);
        flush();
        assertTrue(flags().isEmpty(), flags());

        // A BLOCK exemption leaves movement checked; so does an expired one (once the teleport's 3 s have passed).
        NovaACAPI.exempt(steve, 60_000L, "test", NovaACAPI.ExemptionType.BLOCK);
        flush("wait 60");
        assertFalse(NovaACAPI.hasExemption(steve, NovaACAPI.ExemptionType.MOVEMENT));
        fastGroundMoves();
        flush();
        assertTrue(flags().contains("Check: Speed"), flags());
    }

    @Test
    void joinGraceAndWallContactAreNotFlagged() throws Exception {
        start();
        // Moves in the first two seconds after a join are not judged.
        run("join Steve");
        fastGroundMoves();
        flush();
        assertTrue(flags().isEmpty(), flags());

        // Walking up flush against a wall is contact, not a move into the block.
        flush("wait 45");
        x = 0.5;
        y = 64.0;
        z = 40.5;
        flush("tp Steve 0.5 64 40.5", "setblock 2 64 40 STONE", "setblock 2 65 40 STONE", "wait 2");
        for (int i = 0; i < 70; i++) {
            x = Math.min(x + 0.2, 1.7);
            move(true);
        }
        flush();
        assertTrue(flags().isEmpty(), flags());
    }

    @Test
    void sneakingAgainEveryTickFlagsAutoShift() {
        start();
        run("join Alex op", "join Steve", "wait 22");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < 9; i++) l.addAll(List.of("sneak Steve on", "wait 4", "sneak Steve off", "wait 5"));
        String out = run(l.toArray(new String[0]));
        assertFalse(out.contains("AutoShift"), out);
        l.clear();
        for (int i = 0; i < 14; i++) l.addAll(List.of("sneak Steve off", "sneak Steve on", "wait 1"));
        out = run(l.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | AutoShift"), out);
    }

    // Ordinary ice is as slippery as packed ice: a boat gliding over it at 0.7 blocks a tick is clean.
    @Test
    void aBoatRideOverOrdinaryIceIsClean() throws Exception {
        joinAndWalk();
        for (int i = 0; i <= 30; i++) {
            lines.add("setblock " + (int) Math.floor(x) + " 63 " + ((int) Math.floor(z) + i) + " ICE");
        }
        lines.add("spawn BOAT " + x + " 64 " + z);
        lines.add("mount Steve boat");
        for (int i = 0; i < 40; i++) {
            z += 0.7;
            move(true);
        }
        flush("dismount Steve");
        assertTrue(flags().isEmpty(), flags());
    }

    // Without PacketEvents the moves time the client's ticks: one 100 ms after the last reads as a slow tick.
    @Test
    void withoutPacketEventsMovesRecordTheirIntervals() {
        start();
        run("join Steve", "wait 45", "move Steve 0.5 64 0.7 0 0 ground", "wait 2", "move Steve 0.5 64 0.9 0 0 ground");
        PlayerData steve = Main.getInstance().getPlayerData(server.getPlayerExact("Steve"));
        assertTrue(PacketIntervalTracker.getTimerMultiplier(steve) > 1.0);
    }
}
