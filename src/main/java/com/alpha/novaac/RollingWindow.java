/*
 * Holds the last 30 ints in a ring with a running sum and sum of squares, so mean and variance
 * cost constant time; each method locks the instance.
 */
package com.alpha.novaac;

final class RollingWindow {
        final int[] samples = new int[30];
        int size = 0;
        int head = 0;
        long sum = 0;
        long sumSq = 0;

        // ring buffer of the last 30 samples with running sum and sum of squares
        synchronized void add(int value) {
            if (size == 30) {
                int evict = samples[head];
                // The oldest sample, at head, is removed from both totals before its slot is
                // overwritten.
                sum -= evict;
                sumSq -= (long) evict * evict;
            } else {
                size++;
            }
            samples[head] = value;
            sum += value;
            sumSq += (long) value * value;
            head = (head + 1) % 30;
        }

        synchronized double mean() {
            return size == 0 ? 0 : (double) sum / size;
        }

        synchronized double variance() {
            if (size == 0) return 0;
            double m = mean();
            // Variance is E[x²] minus the mean squared; rounding below zero is clamped to 0.
            double v = (double) sumSq / size - m * m;
            return v > 0 ? v : 0;
        }
    }
