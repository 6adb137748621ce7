/*
 * Plays one session without PacketEvents: staff are warned at join, and Steve places five stones
 * within a few ticks and then quits. His FastPlace count then lands in violations_log.txt under
 * LOGOUT, and spectating him afterwards opens the offline inspection.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerStateTest extends ServerTestBase {

    // Join warns staff that PacketEvents is missing; quit logs the VLs and keeps an offline snapshot.
    @Test
    void joinWarnsStaffAndQuitLogsAndSnapshots() throws Exception {
        start();
        String out = run("join Alex op", "join Steve", "wait 2", "give Steve STONE 64",
                "place Steve 0 64 1 STONE", "place Steve 1 64 1 STONE", "place Steve 2 64 1 STONE",
                "place Steve 0 64 2 STONE", "place Steve 1 64 2 STONE", "wait 2", "quit Steve", "wait 1",
                "as Alex nova spectate Steve");
        assertTrue(out.contains("[to Alex] » [NovaAC] WARNING: PacketEvents was not detected."), out);
        assertTrue(read("violations_log.txt").contains("Steve (LOGOUT) | FastPlace="), read("violations_log.txt"));
        assertTrue(out.contains("Offline: Steve") && out.contains("Opened offline inspect GUI"), out);
    }
}
