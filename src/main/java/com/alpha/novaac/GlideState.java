/*
 * Per-player glide record; a startTime of -1 means no active glide.
 */
package com.alpha.novaac;

class GlideState {
    long startTime = -1;
    int tickWindow = 16;
    double expectedSpeed = 0.0;
    int ticks = 0;
    boolean boosted = false;
    double score = 0.0;
}
