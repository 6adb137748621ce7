package com.alpha.novaac.packet;

/**
 * summarize counts only MOVE, ANIMATION and ATTACK; other kinds still fill slots.
 */
public enum PacketCorrelationTimeline$Kind {
    MOVE,
    ANIMATION,
    ATTACK,
    DIG,
    PLACE,
    USE_ITEM,
    WINDOW_CLICK,
    ENTITY_ACTION
}
