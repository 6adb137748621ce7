package com.alpha.novaac.bedrock;

import java.util.Locale;

/**
 * How a Bedrock player plays, as Floodgate reports it. UNKNOWN when nothing reported one.
 */
public enum BedrockInputMode {
    KEYBOARD_MOUSE,
    TOUCH,
    CONTROLLER,
    UNKNOWN;

    public String toLowerName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
