/*
 * Tests the packet-level checks by feeding client packets for Steve through PacketEvents and
 * reading the flag lines, packet-out lines and action-bar text the server prints. Most tests begin
 * with startWithPlayers and build their input as one packet then one tick, through ticked or a
 * loop. all reads the whole printed buffer, which the tests use when input is spread over several
 * run calls. Some tests work on real state: config values set through Main, Alex's entity id as
 * the attack target, the packet timeline in PlayerData, and packets sent directly through the
 * PacketEvents API.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The packet checks, driven by client packets through the PacketEvents stand-in. */
class PacketChecksTest extends ServerTestBase {

    /**
     * A bare on-ground movement packet with no position, used as a neutral tick of client traffic.
     */
    private static final String FLYING = "packet Steve PLAYER_FLYING onGround=true";

    /** Starts with PacketEvents, Alex (op) and Steve, and waits past the timer check's join grace. */
    private void startWithPlayers() {
        start("PacketEvents");
        run("join Alex op", "join Steve", "wait 22");
    }

    /**
     * Everything printed since the buffer was last reset, decoded as UTF-8.
     */
    private String all() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** {@code n} times: the line, then one tick. */
    private String ticked(int n, String line) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            lines.add(line);
            lines.add("wait 1");
        }
        return run(lines.toArray(new String[0]));
    }

    /**
     * Finds Alex among the online players by name; orElseThrow fails the test if he is missing.
     * The id is the target of the INTERACT_ENTITY attacks.
     */
    private int alexId() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals("Alex")).findFirst().orElseThrow().getEntityId();
    }

    private void setConfig(String key, String value) throws Exception {
        // The string "false" is stored as Boolean.FALSE so the switch reads as off, and any other
        // value is stored as the string itself. The change goes straight into the live config,
        // with no reload call.
        Main.getInstance().getConfig().set(key, value.equals("false") ? Boolean.FALSE : value);
    }

    @Test
    void ordinaryFlyingPacketsFlagNothing() {
        startWithPlayers();
        List<String> lines = new ArrayList<>();
        // Sixty ticks of smooth movement: z grows by 0.2 and yaw by one degree each tick, at a
        // pitch of 10. No check may flag, and no exception may be printed.
        for (int i = 0; i < 60; i++) {
            lines.add("packet Steve PLAYER_POSITION_AND_ROTATION x=0 y=64 z=" + (i * 0.2) + " yaw=" + i + " pitch=10 onGround=true");
            lines.add("wait 1");
        }
        String out = run(lines.toArray(new String[0]));
        assertFalse(out.contains("[Warn] Steve"), out);
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void pitchPast90FlagsBadPackets() {
        startWithPlayers();
        // A pitch of 95 lies past the ±90 a client can look, and it flags on the first packet.
        String out = run("packet Steve PLAYER_ROTATION yaw=0 pitch=95 onGround=true", "wait 1");
        assertTrue(out.contains("Steve | BadPackets (Rotation)"), out);
    }

    @Test
    void burstOfExtraFlyingPacketsFlagsTimer() throws Exception {
        startWithPlayers();
        // Thirty packets at one per tick is the normal rate and must not flag Timer.
        ticked(30, FLYING);
        assertFalse(all().contains("| Timer"), all());
        // About 32 packets a second (under DuplicatePackets' 35); the console paces only by whole ticks, so the test does.
        for (int i = 0; i < 160; i++) {
            // 160 packets about 30 ms apart take close to five seconds, far above the 20 a second
            // that one packet per tick gives.
            run(FLYING);
            Thread.sleep(30);
        }
        // Two more ticks let the checks run before the buffer is read.
        String out = run("wait 2");
        assertTrue(all().contains("Steve | Timer"), out);
        assertFalse(all().contains("DuplicatePackets"), out);
    }

    @Test
    void samePacketRepeatedFlagsDuplicatePackets() {
        startWithPlayers();
        List<String> lines = new ArrayList<>();
        // The same position packet 30 times within a single tick, with no wait between them.
        for (int i = 0; i < 30; i++) lines.add("packet Steve PLAYER_POSITION x=0 y=64 z=0 onGround=true");
        lines.add("wait 2");
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("Steve | DuplicatePackets"), out);
    }

    @Test
    void attackWithoutSwingOrInWrongOrderFlags() {
        startWithPlayers();
        int alex = alexId();
        String attack = "packet Steve INTERACT_ENTITY entityId=" + alex + " action=ATTACK";
        // A swing, then a long run of attacks (one a tick) with none: Killaura (C) for the unswung
        // attacks, and Killaura (B) NoSwing once its buffer passes 20 (about 60 attacks; 80 leave room).
        run("packet Steve ANIMATION", "wait 12");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 80; i++) {
            lines.add(attack);
            // A rotation each tick keeps the aim moving, and this pattern must trip neither
            // PacketOrder nor BackTrack.
            lines.add("packet Steve PLAYER_ROTATION yaw=" + (i * 3) + " pitch=5 onGround=true");
            lines.add("wait 1");
        }
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("Steve | Killaura (C)"), out);
        // VL=1 shows the NoSwing buffer crossed its threshold exactly once in this run.
        assertTrue(out.contains("Steve | Killaura (B) | VL=1"), out);
        assertFalse(out.contains("PacketOrder"), out);
        assertFalse(out.contains("BackTrack"), out);

        // A held-item change and an attack in the same tick: PacketOrder.
        lines.clear();
        // Nine ticks, each with a held-item switch followed at once by an attack.
        for (int i = 0; i < 9; i++) {
            lines.add("packet Steve HELD_ITEM_CHANGE");
            lines.add(attack);
            lines.add("wait 1");
        }
        out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("Steve | PacketOrder (SwitchAttack)"), out);
    }

    @Test
    void attacksSentAsPacketsAreCountedForMultipleHitCpsAndTheBlocker() {
        startWithPlayers();
        String attack = "packet Steve INTERACT_ENTITY entityId=" + alexId() + " action=ATTACK";
        // The CPS monitor is turned on so that its action-bar readout can be checked below.
        run("as Alex nova cps Steve");
        // Five attacks a tick, twice: Killaura (B) MultipleHit.
        String out = run("packet Steve ANIMATION", attack, attack, attack, attack, attack, "wait 1",
                "packet Steve ANIMATION", attack, attack, attack, attack, attack, "wait 1");
        assertTrue(out.contains("Steve | Killaura (B)"), out);
        // Then 40 CPS, each attack a packet and its hit, for four seconds: the blocker cuts the damage.
        List<String> lines = new ArrayList<>();
        // Each tick holds two pairs of an attack packet and a server-side hit. Eighty ticks make
        // four seconds at 40 attacks a second.
        for (int i = 0; i < 80; i++) lines.addAll(List.of(attack, "attack Steve Alex", attack, "attack Steve Alex", "wait 1"));
        out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("[to Steve] NovaAC Your CPS is too high! Damage reduced to 0."), out);
        // Matches a two-digit reading from 30 to 49 followed by a space.
        assertTrue(Pattern.compile("Steve » CPS: [34]\\d ").matcher(out).find(), out);
        // After 30 idle ticks the rate reads 0, and the peak is still shown.
        out = run("wait 30");
        assertTrue(out.contains("Steve » CPS: 0 | Peak: "), out);
    }

    @Test
    void swingsOneATickFlagTheListenersAutoclickerRules() throws Exception {
        startWithPlayers();
        // Plain is a third player, used as a control that must stay unflagged.
        run("join Plain");
        // Steve swings every tick; Plain at uneven gaps of 1 to 5 ticks.
        List<String> lines = new ArrayList<>();
        // The ticks on which Plain swings; the gaps between them are 2, 3, 2, 5, 1, 5, 4, 1, 4 and
        // 2 ticks.
        List<Integer> plain = List.of(0, 2, 5, 7, 12, 13, 18, 22, 23, 27, 29);
        for (int i = 0; i < 30; i++) {
            if (plain.contains(i)) lines.add("packet Plain ANIMATION");
            lines.addAll(List.of("packet Steve ANIMATION", "wait 1"));
        }
        run(lines.toArray(new String[0]));
        // The server is stopped before violations.txt is read, and the flags are taken from that
        // file rather than from printed text.
        server.stop();
        String flags = read("violations.txt");
        // Any of the three Autoclicker info strings is accepted.
        assertTrue(Pattern.compile("Player: Steve .*Check: Autoclicker .*Info: (blatant-consistency|consistent|pattern-analysis)").matcher(flags).find(), flags);
        assertFalse(flags.contains("Player: Plain"), flags);
    }

    @Test
    void pongWithForgedIdFlagsPingSpoof() {
        startWithPlayers();
        // Answering the pings the plug-in sent is no spoof.
        Matcher ping = Pattern.compile("\\[packet-out Steve\\] PING id=(\\d+)").matcher(all());
        List<String> lines = new ArrayList<>();
        while (ping.find()) lines.add("packet Steve PONG id=" + ping.group(1));
        // Keeps the clean half of the test from passing with no pings answered.
        assertFalse(lines.isEmpty(), all());
        run(lines.toArray(new String[0]));
        ticked(15, FLYING);
        assertFalse(all().contains("PingSpoof"), all());

        // A PONG whose id is not taken from any PING in the buffer; fifteen ticks of movement then
        // let PingSpoof report it.
        run("packet Steve PONG id=77");
        String out = ticked(15, FLYING);
        assertTrue(out.contains("Steve | PingSpoof"), out);
    }

    @Test
    void clientBrandIsShownInInfo() {
        startWithPlayers();
        // The brand plugin message carries the client name, which info shows in place of Vanilla.
        String out = run("packet Steve PLUGIN_MESSAGE channel=minecraft:brand data=fabric",
                "as Alex nova info Steve", "wait 1");
        assertTrue(out.contains("[to Alex] NovaAC Info - Steve (fabric)"), out);
    }

    @Test
    void adminIsToldOfReducedModeWithoutPacketEvents() {
        // Started without PacketEvents, and only the op is told of reduced mode.
        start();
        String out = run("join Alex op", "join Steve", "wait 1");
        assertTrue(out.contains("[to Alex] NovaAC is running in REDUCED MODE"), out);
        assertFalse(out.contains("[to Steve] NovaAC is running"), out);

        // The server is restarted in the same test. The buffer is cleared so the earlier REDUCED
        // MODE line no longer counts, and the plugins folder is created before
        // start("PacketEvents").
        server.stop();
        printed.reset();
        runDir.toPath().resolve("plugins").toFile().mkdirs();
        start("PacketEvents");
        out = run("join Alex op", "wait 1");
        assertFalse(out.contains("REDUCED MODE"), out);
    }

    @Test
    void attackAfterAPauseInMovementFlagsBackTrack() {
        startWithPlayers();
        int alex = alexId();
        List<String> lines = new ArrayList<>();
        // Five rounds of one movement packet, five ticks with no movement, then a swing and an
        // attack. Each attack comes after a pause in movement.
        for (int i = 0; i < 5; i++) {
            lines.add(FLYING);
            lines.add("wait 5");
            lines.add("packet Steve ANIMATION");
            lines.add("packet Steve INTERACT_ENTITY entityId=" + alex + " action=ATTACK");
            lines.add("wait 1");
        }
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("Steve | BackTrack"), out);
    }

    @Test
    void pipelineSwitchesAreHonoured() throws Exception {
        startWithPlayers();
        // With bad-packets off, the pitch of 95 passes.
        setConfig("packet-pipeline.bad-packets.enabled", "false");
        String out = run("packet Steve PLAYER_ROTATION yaw=0 pitch=95 onGround=true", "wait 1");
        assertFalse(out.contains("BadPackets"), out);

        int alex = alexId();
        // With packet-order off, the same switch-then-attack pattern gives no PacketOrder.
        setConfig("packet-pipeline.packet-order.enabled", "false");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            lines.add("packet Steve HELD_ITEM_CHANGE");
            lines.add("packet Steve INTERACT_ENTITY entityId=" + alex + " action=ATTACK");
            lines.add("wait 1");
        }
        out = run(lines.toArray(new String[0]));
        assertFalse(out.contains("PacketOrder"), out);

        // The master switch turns the whole pipeline off.
        setConfig("packet-pipeline.bad-packets.enabled", "true");
        setConfig("packet-pipeline.enabled", "false");
        // The master switch is off while bad-packets is on again, and it still silences the check.
        out = run("packet Steve PLAYER_ROTATION yaw=0 pitch=95 onGround=true", "wait 1");
        assertFalse(out.contains("BadPackets"), out);
        setConfig("packet-pipeline.enabled", "true");
        // With the master switch back on, the bad pitch flags again.
        out = run("packet Steve PLAYER_ROTATION yaw=0 pitch=96 onGround=true", "wait 1");
        assertTrue(out.contains("BadPackets"), out);
    }

    @Test
    void attacksRightAfterATeleportFlagPostTeleportAttack() {
        startWithPlayers();
        String attack = "packet Steve INTERACT_ENTITY entityId=" + alexId() + " action=ATTACK";
        // Attacks a little over half a second after a teleport are clean.
        String out = run("tp Steve 0 64 2", "wait 12", "packet Steve ANIMATION", attack, "wait 10", "packet Steve ANIMATION", attack, "wait 10");
        assertFalse(out.contains("PostTeleportAttack"), out);
        // This time the first attack lands in the tick of the teleport, and three more follow one
        // tick apart.
        out = run("tp Steve 0 64 3", "packet Steve ANIMATION", attack, "wait 1", "packet Steve ANIMATION", attack, "wait 1",
                "packet Steve ANIMATION", attack, "wait 1", "packet Steve ANIMATION", attack, "wait 2");
        assertTrue(out.contains("Steve | PostTeleportAttack"), out);
    }

    @Test
    void standingStillThroughKnockbackFlagsVelocity() {
        startWithPlayers();
        String still = "packet Steve PLAYER_POSITION x=0.5 y=64 z=0.5 onGround=true";
        // Eight still ticks at a fixed spot as a baseline.
        ticked(8, still);
        // Six knockbacks (each a little different, as a repeat is ignored), none of them taken.
        for (int k = 0; k < 6; k++) {
            // Locale.ROOT keeps the decimal point whatever the default locale is. For k=0 the line
            // is "velocity Steve 0.40 0.36 0.40"; for k=5 it is "velocity Steve 0.55 0.36 0.30".
            // Ten still ticks follow each knockback.
            run(String.format(java.util.Locale.ROOT, "velocity Steve %.2f 0.36 %.2f", 0.4 + 0.03 * k, 0.4 - 0.02 * k));
            ticked(10, still);
        }
        assertTrue(all().contains("Steve | Velocity"), all());
    }

    @Test
    void attacksRightAfterDyingFlagKillauraB() {
        startWithPlayers();
        // Alex, given a netherite sword, hits Steve three times, 11 ticks apart, until Steve dies.
        run("give Alex NETHERITE_SWORD 1", "attack Alex Steve", "wait 11", "attack Alex Steve", "wait 11", "attack Alex Steve");
        assertTrue(all().contains("Steve died"), all());
        String attack = "packet Steve INTERACT_ENTITY entityId=" + alexId() + " action=ATTACK";
        List<String> lines = new ArrayList<>();
        // Dead Steve keeps sending movement, a swing and an attack every two ticks.
        for (int i = 0; i < 10; i++) lines.addAll(List.of(FLYING, "packet Steve ANIMATION", attack, "wait 2"));
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("Steve | Killaura (B)"), out);
    }

    @Test
    void holdingSneakWhileGlidingIsNoSneakSprint() {
        startWithPlayers();
        // Past the move checks' two-second join grace; Steve wears an elytra and glides, sneak held.
        run("wait 30", "give Steve ELYTRA 1 38", "tp Steve 0 70 0", "glide Steve on", "sneak Steve on");
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            // Each tick Steve moves 1.5 blocks along z and drops 0.2 in height, off the ground.
            // For example, i=3 gives y 69.4 and z 4.5.
            lines.add("move Steve 0 " + (70 - 0.2 * i) + " " + (1.5 * i) + " 0 10 air");
            lines.add("packet Steve PLAYER_FLYING onGround=false");
            lines.add("wait 1");
        }
        String out = run(lines.toArray(new String[0]));
        // Holding sneak while gliding must not be read as sneaking and sprinting at once.
        assertFalse(all().contains("SneakSprint"), out);
    }

    @Test
    void healthZeroOfAnotherPlayerIsNotMasked() {
        startWithPlayers();
        Player alex = Bukkit.getPlayer("Alex");
        int steve = Bukkit.getPlayer("Steve").getEntityId();
        // Health above zero is masked for other players; health zero (a death) goes through as sent.
        PacketEvents.getAPI().getPlayerManager().sendPacket(alex,
                new WrapperPlayServerEntityMetadata(steve, List.of(new EntityData<>(9, EntityDataTypes.FLOAT, 7.0f))));
        PacketEvents.getAPI().getPlayerManager().sendPacket(alex,
                new WrapperPlayServerEntityMetadata(steve, List.of(new EntityData<>(9, EntityDataTypes.FLOAT, 0.0f))));
        String out = all();
        assertTrue(out.contains("[packet-out Alex] ENTITY_METADATA entityId=" + steve + " metadata=9:FLOAT:20.0"), out);
        assertTrue(out.contains("[packet-out Alex] ENTITY_METADATA entityId=" + steve + " metadata=9:FLOAT:0.0"), out);
    }

    // The packet window's animation time comes from swings: moves alone leave it unset.
    @Test
    void onlyASwingGivesThePacketWindowAnAnimationTime() {
        startWithPlayers();
        // Five ticks of standing still, with no swing.
        ticked(5, "packet Steve PLAYER_POSITION x=0.5 y=64 z=0.5 onGround=true");
        PlayerData steve = Main.getInstance().getPlayerData(Bukkit.getPlayer("Steve"));
        long now = System.currentTimeMillis();
        // The summary of the last 1200 ms is not within 400 ms of now before any swing. Right
        // after one swing it is.
        assertFalse(steve.getPacketTimeline().summarize(now, 1200L).isWithin(now, 400L));
        run("packet Steve ANIMATION", "wait 1");
        now = System.currentTimeMillis();
        assertTrue(steve.getPacketTimeline().summarize(now, 1200L).isWithin(now, 400L));
    }
}
