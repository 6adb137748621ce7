/*
 * Immutable holder for two double values, first and second.
 */
package com.alpha.novaac;

final class DoublePair {
    final double first, second;
    DoublePair(double first, double second) { this.first = first; this.second = second; }
}
