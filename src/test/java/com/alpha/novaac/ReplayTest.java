/*
 * Tests flag replays end to end: when a flagged player's buffer is written as a .replay file (on
 * quit, after a quiet spell, on shutdown), the pruning of old files, playback from the staff panel
 * with hotbar controls, a packet NPC as the actor when PacketEvents is loaded, and the audit and
 * export commands. flagged builds the soup lines that get a player flagged. recordSteve produces a
 * replay along a known path, playFromScreen starts it from the panel, and stand finds the
 * armour-stand actor. Files are checked directly: a .replay header through DataInputStream, and
 * the .arc clip through Java serialization.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Flag replays: recorded by the flag pipeline, listed and played from the staff panel, audited. */
class ReplayTest extends ServerTestBase {

    // Six soups in a row: AutoSoup and AutoEat flag three times each, inside the 4 s streak.
    private static List<String> flagged(String who) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 6; i++) lines.add("eat " + who + " MUSHROOM_STEW");
        return lines;
    }

    private File[] replays(String prefix) {
        // listFiles returns null when the folder is missing or unreadable; that becomes an empty
        // array, so length checks read 0.
        File[] files = dataFile("replays").listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".replay"));
        return files == null ? new File[0] : files;
    }

    // Steve walks z 1..4, is flagged on the way and leaves (his buffer is written on quit).
    private void recordSteve() {
        // Alex gets three bread in slot 5 and stands at 10 64 10, so the test can confirm that
        // leaving playback restores both. Steve steps along z five ticks apart.
        run("join Alex op", "join Steve", "give Alex BREAD 3 5", "tp Alex 10 64 10",
                "move Steve 0 64 1 ground", "wait 5", "move Steve 0 64 2 ground", "wait 5");
        run(flagged("Steve").toArray(new String[0]));
        run("move Steve 0 64 3 ground", "wait 5", "move Steve 0 64 4 ground", "wait 5", "quit Steve", "wait 2");
    }

    // Opens Saved Replays and left-clicks the .replay entry.
    private String playFromScreen() {
        String screen = run("as Alex nova", "click Alex 22", "click Alex 22");
        // Takes the slot of the entry listed as a paper item named Steve_<digits>.replay. For
        // example, a line "  13: PAPER x1 "Steve_1.replay"" gives slot 13.
        Matcher m = Pattern.compile("^  (\\d+): PAPER x1 \"Steve_\\d+\\.replay\"", Pattern.MULTILINE).matcher(screen);
        assertTrue(m.find(), screen);
        return run("click Alex " + m.group(1));
    }

    private ArmorStand stand() {
        // Returns the first armour stand in the first world, or null when there is none, which is
        // how the tests see that the actor is gone.
        for (Entity e : Bukkit.getWorlds().get(0).getEntities()) {
            if (e instanceof ArmorStand a) return a;
        }
        return null;
    }

    @Test
    void flaggedPlayerLeavesReplayAfterIdleOnQuitAndOnShutdown() throws Exception {
        start();
        run("join Alex op", "join Steve", "join Bob", "join Carl", "move Steve 0 64 3 ground", "wait 4");
        // On quit: written at once; the clip ReplayRecorder started on the flag follows (items and all).
        run("give Bob BREAD 2");
        run(flagged("Bob").toArray(new String[0]));
        // Bob quits two ticks after his flags. The .replay exists at once, and the .arc clip
        // appears three ticks later.
        run("wait 2", "quit Bob");
        assertEquals(1, replays("Bob_").length);
        run("wait 3");
        File[] clips = dataFile("replays").listFiles((d, n) -> n.startsWith("Bob_") && n.endsWith(".arc"));
        assertEquals(1, clips.length);
        // The clip is a serialized ReplaySession2 holding Bob's name and at least one frame.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(clips[0]))) {
            ReplaySession2 clip = (ReplaySession2) in.readObject();
            assertEquals("Bob", clip.getPlayerName());
            assertFalse(clip.getFrames().isEmpty());
        }
        // After 3 s without a flag, while the player stays online.
        run(flagged("Steve").toArray(new String[0]));
        // Twenty ticks are short of the quiet spell and leave no file; seventy in all pass it.
        run("wait 20");
        assertEquals(0, replays("Steve_").length);
        run("wait 50");
        File[] steve = replays("Steve_");
        assertEquals(1, steve.length);
        try (DataInputStream in = new DataInputStream(new FileInputStream(steve[0]))) {
            // Header order: a long that is skipped, the player name, a boolean that must be true,
            // a reasons string, and an int that must be positive.
            in.readLong();
            assertEquals("Steve", in.readUTF());
            assertTrue(in.readBoolean());
            assertTrue(in.readUTF().contains("AutoSoup"));
            assertTrue(in.readInt() > 0);
        }
        // On disable: a flagged buffer is written; an unflagged player leaves nothing.
        run(flagged("Carl").toArray(new String[0]));
        server.stop();
        assertEquals(1, replays("Carl_").length);
        // Alex was never flagged, so shutdown writes nothing for him.
        assertEquals(0, replays("Alex_").length);
    }

    @Test
    void pruningPast135KeepsSavedFiles() throws Exception {
        start();
        File dir = dataFile("replays");
        // An hour in the past, with each of the 135 files one second newer than the one before, so
        // Old_0 is the oldest. The saved_ file is older still.
        long old = System.currentTimeMillis() - 3_600_000L;
        for (int i = 0; i < 135; i++) {
            File f = new File(dir, "Old_" + i + ".replay");
            Files.writeString(f.toPath(), "x");
            f.setLastModified(old + i * 1000L);
        }
        File pinned = new File(dir, "saved_Old_x.replay");
        Files.writeString(pinned.toPath(), "x");
        pinned.setLastModified(old - 60_000L);
        // Steve's flagged quit adds a 136th regular file. Pruning then removes only the oldest,
        // Old_0, and spares the saved_ file despite its age.
        run("join Steve");
        run(flagged("Steve").toArray(new String[0]));
        run("quit Steve");
        assertTrue(pinned.isFile());
        assertFalse(new File(dir, "Old_0.replay").exists());
        assertTrue(new File(dir, "Old_1.replay").isFile());
        assertEquals(1, replays("Steve_").length);
        assertEquals(135, dir.listFiles((d, n) -> n.endsWith(".replay") && !n.startsWith("saved_")).length);
    }

    @Test
    void leftClickPlaysWithArmorStandControlsAnswerAndExitRestores() throws Exception {
        start();
        recordSteve();
        String out = playFromScreen();
        assertTrue(out.contains("Started playback for Steve"), out);
        Player alex = Bukkit.getPlayer("Alex");
        // Playback swaps Alex's hotbar for the controls; slot 0 holds the magma cream.
        assertEquals(Material.MAGMA_CREAM, alex.getInventory().getItem(0).getType());
        // The stand walks the recorded path.
        Set<Double> zs = new LinkedHashSet<>();
        StringBuilder ticks = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            ticks.append(run("wait 1"));
            zs.add(stand().getLocation().getZ());
        }
        assertTrue(zs.contains(2.0) && zs.contains(4.0), zs.toString());
        assertTrue(ticks.toString().contains("[actionbar Alex] Replay: Steve | "), ticks.toString());
        // Pause holds the stand; resume, slower, restart, faster answer.
        out = run("interact Alex right", "wait 1");
        assertTrue(out.contains("Replay paused.") && out.contains("| Paused"), out);
        Location held = stand().getLocation().clone();
        run("wait 5");
        assertEquals(held, stand().getLocation());
        // Traced: slot 0 resumes, slot 2 halves the speed to 0.5x, slot 4 restarts, and slot 6
        // pressed twice doubles it to 1.0x and then 2.0x.
        out = run("interact Alex right", "held Alex 2", "interact Alex right", "held Alex 4", "interact Alex right",
                "held Alex 6", "interact Alex right", "interact Alex right", "wait 1");
        assertTrue(out.contains("Replay resumed.") && out.contains("Replay speed: 0.5x") && out.contains("Replay restarted.")
                && out.contains("Replay speed: 1.0x") && out.contains("Replay speed: 2.0x")
                && out.contains("Speed: 2.0x"), out);
        // The inventory is locked: a click or a drop moves nothing.
        out = run("click Alex 38", "click Alex 42 drop");
        assertEquals("Slower Replay", alex.getInventory().getItem(2).getItemMeta().getDisplayName());
        assertEquals(Material.GLOWSTONE_DUST, alex.getInventory().getItem(6).getType());
        assertFalse(out.contains("Alex dropped"), out);
        // Exit: back where Alex stood, with his own items, and the stand gone.
        out = run("held Alex 8", "interact Alex right", "wait 1");
        assertTrue(out.contains("[teleport Alex] 10.00 64.00 10.00") && out.contains("Replay mode closed."), out);
        assertEquals(Material.BREAD, alex.getInventory().getItem(5).getType());
        assertEquals(3, alex.getInventory().getItem(5).getAmount());
        assertNull(alex.getInventory().getItem(0));
        assertNull(stand());
        // No action-bar updates follow once playback has closed.
        assertFalse(run("wait 3").contains("[actionbar Alex]"));
    }

    @Test
    void withPacketEventsTheActorIsAPacketNpc() throws Exception {
        start("PacketEvents");
        recordSteve();
        String out = playFromScreen() + run("wait 40");
        assertTrue(out.contains("[packet-out Alex] PLAYER_INFO_UPDATE"), out);
        // The NPC's entity id is taken from SPAWN_PLAYER. Its teleports follow z 2 and 4, exit
        // destroys that same id, and no armour stand is spawned at all.
        Matcher spawn = Pattern.compile("\\[packet-out Alex\\] SPAWN_PLAYER entityId=(\\d+)").matcher(out);
        assertTrue(spawn.find(), out);
        String id = spawn.group(1);
        assertTrue(out.contains("ENTITY_TELEPORT entityId=" + id + " x=0.0 y=64.0 z=2.0")
                && out.contains("ENTITY_TELEPORT entityId=" + id + " x=0.0 y=64.0 z=4.0"), out);
        assertNull(stand());
        out = run("held Alex 8", "interact Alex right", "wait 1");
        assertTrue(out.contains("[packet-out Alex] DESTROY_ENTITIES entityIds=" + id), out);
        assertTrue(out.contains("[teleport Alex] 10.00 64.00 10.00"), out);
    }

    @Test
    void auditSummarizesSuiteAndExportsWriteReportsAndEscapingNamesAreRefused() throws Exception {
        start();
        recordSteve();
        File dir = dataFile("replays");
        // The recording is copied under three names, one per label source, and its timestamp is
        // pushed a minute ahead so that "latest" picks it over the copies.
        File recorded = replays("Steve_")[0];
        // Labels: in the file name, in <file>.label, in <base>.label; one file left unlabeled.
        Files.copy(recorded.toPath(), new File(dir, "cheat_Steve.replay").toPath());
        Files.copy(recorded.toPath(), new File(dir, "Clean1.replay").toPath());
        Files.writeString(new File(dir, "Clean1.replay.label").toPath(), "legit");
        Files.copy(recorded.toPath(), new File(dir, "Clean2.replay").toPath());
        Files.writeString(new File(dir, "Clean2.label").toPath(), "normal");
        recorded.setLastModified(System.currentTimeMillis() + 60_000L);

        String out = run("as Alex nova replayaudit latest");
        assertTrue(out.contains("File: " + recorded.getName()) && out.contains("Player: Steve")
                && out.contains("Reasons: ") && out.contains("AutoSoup") && out.contains("Prediction: suspicious"), out);
        Matcher frames = Pattern.compile("Frames: (\\d+) \\|").matcher(out);
        assertTrue(frames.find() && Integer.parseInt(frames.group(1)) > 5, out);
        // Each of the six flags (AutoSoup and AutoEat, three each) is an alert of the replay.
        assertTrue(out.contains(" | Alerts: 6"), out);

        // Two names that climb out of the folder: ../config.yml is reported as not found, while
        // the second path, which leads back into replays, is audited as Clean1.replay.
        out = run("as Alex nova replayaudit ../config.yml", "as Alex nova replayaudit ../../NovaAC/replays/Clean1.replay");
        assertTrue(out.contains("Replay file not found."), out);
        assertTrue(out.contains("File: Clean1.replay"), out);

        out = run("as Alex nova replayaudit suite");
        // cheat_Steve is labeled suspicious by its name, Clean1 by its .replay.label and Clean2 by
        // its base .label. The original file is unlabeled. All four are predicted suspicious,
        // giving one true positive and two false positives.
        assertTrue(out.contains("Files: 4 | Labeled: 3 | Unlabeled: 1"), out);
        assertTrue(out.contains("Expected clean: 2 | Expected suspicious: 1"), out);
        assertTrue(out.contains("TP: 1 | FP: 2 | FN: 0 | TN: 0"), out);
        assertTrue(out.contains("- Clean1.replay false-positive") && out.contains("- Clean2.replay false-positive"), out);

        out = run("as Alex nova replayaudit export", "as Alex nova mlexport");
        assertTrue(out.contains("Replay dataset exported: replay_dataset.csv")
                && out.contains("ML training data exported: ml_training_data.csv"), out);
        List<String> dataset = Files.readAllLines(new File(dir, "replay_dataset.csv").toPath());
        // Five lines: a header plus one row for each of the four files.
        assertEquals(5, dataset.size());
        assertTrue(dataset.stream().anyMatch(l -> l.startsWith("\"cheat_Steve.replay\",\"Steve\",suspicious,true,\"true-positive\"")),
                dataset.toString());
        List<String> features = Files.readAllLines(new File(dir, "ml_training_data.csv").toPath());
        // Four lines: a header plus the three labeled files, with the unlabeled recording left
        // out, and each row has 13 columns.
        assertEquals(4, features.size(), features.toString());
        assertTrue(features.stream().noneMatch(l -> l.startsWith("\"" + recorded.getName())), features.toString());
        assertEquals(13, features.get(1).split(",").length);
    }
}
