package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BedrockTest extends ServerTestBase {

    // A Floodgate player (UUID 00000000-0000-0000-0009-..., name ".Bob") is recognised; 1.2 blocks
    // a move is past the Bedrock ceiling (0.75), and a Java player moving alike gets no Bedrock flag.
    @Test
    void bedrockPlayerMovingTooFastFlagsBedrockSpeed() {
        start();
        List<String> lines = new ArrayList<>(List.of("join Alex op", "join Bob bedrock", "join Carl", "wait 2"));
        for (int i = 1; i <= 40; i++) {
            lines.add("move Bob 0 64 " + (i * 1.2) + " ground");
            lines.add("move Carl 5 64 " + (i * 1.2) + " ground");
            lines.add("wait 1");
        }
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("[Warn] .Bob | BedrockSpeed"), out);
        assertTrue(out.contains("BEDROCKSPEED HACK") && out.contains("Click to spectate .Bob (Bedrock)"), out);
        assertFalse(out.contains("Carl | Bedrock"), out);
    }
}
