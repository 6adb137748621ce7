/*
 * Static scoring helpers that turn a player's violation levels, aim metrics, decay rate and
 * network state into risk scores between 0 and 1. Most scorers take the highest of several
 * violation levels, each divided by a per-check scale, mix the signals with fixed weights and then
 * shrink the result for uncertainty, recent velocity, ping, jitter or lag. Some event ids set a
 * minimum score. Nothing is stored between calls.
 */
package com.alpha.novaac;

public final class ThreatScores {
    /**
     * The four shared weights add up to 1.0, so a weighted mix of clamped signals stays within
     * 0..1 before any modifiers are applied.
     */
    private static final double SIMULATION_WEIGHT = 0.38;
    private static final double MOVEMENT_WEIGHT = 0.32;
    private static final double ROTATION_WEIGHT = 0.18;
    private static final double CONSISTENCY_WEIGHT = 0.12;

    private ThreatScores() {
    }

    public static double movementScore(PlayerData data, double traceError, double dragError, double iceError,
                                       double prevTraceError, double simDistance, int violationCount,
                                       double uncertainty) {
        double simulationRisk = scaledRisk(data, "Simulation", 6.0);
        double simulationDrift = scaledRisk(data, "SimulationDrift", 4.0);
        double simulationSignal = Math.max(simulationRisk, simulationDrift);
        // Uncertainty cuts the simulation signal by up to 55%, so an uncertainty of 0.3 keeps 70%
        // of it.
        simulationSignal = clamp(simulationSignal * (1.0 - Math.min(0.55, uncertainty)));

        double residual = traceError;
        double unexplained = 0.0D;
        double base = Math.max(dragError, iceError);
        if (base > 1.0E-6D) {
            // The larger of the drag and ice errors decides which value is compared against it,
            // and unexplained is the share of that error the value does not cover. With drag 0.2,
            // ice 0.1 and prevTraceError 0.05, unexplained is 0.75, and the trace error is then
            // scaled by 0.45 + 0.55 × 0.75 ≈ 0.86.
            double consistency = dragError >= iceError ? prevTraceError : simDistance;
            unexplained = clamp(1.0D - (consistency / Math.max(base, 1.0E-6D)));
        }
        residual *= 0.45D + (0.55D * unexplained);
        double residualSignal = clamp(residual);

        double rotationSignal = Math.max(clamp(data.getAimAnomaly() / 14.0), clamp(data.getAimSmoothness() / 0.12D));

        // Above 120 violations the consistency signal is reduced by (count − 120)/400, at most
        // 25%; 220 violations keep 75% of it.
        double vlSignal = clamp(1.0D - data.getDecayRate()) * (1.0D - (violationCount > 120 ? Math.min(0.25D, (violationCount - 120) / 400.0D) : 0.0D));

        double score = (simulationSignal * SIMULATION_WEIGHT)
                + (residualSignal * MOVEMENT_WEIGHT)
                + (rotationSignal * ROTATION_WEIGHT)
                + (vlSignal * CONSISTENCY_WEIGHT);

        if (uncertainty > 0.45D) {
            // Uncertainty above 0.45 trims the score by 0.7 per unit of excess, at most 35%; an
            // uncertainty of 0.8 trims 24.5%.
            score *= (1.0D - Math.min(0.35D, (uncertainty - 0.45D) * 0.7D));
        }
        if (data.getPingJitter() > 40.0D) {
            score *= (1.0D - Math.min(0.22D, (data.getPingJitter() - 40.0D) / 200.0D));
        }
        if (data.isLagging()) {
            score *= 0.72D;
        }
        return clamp(score);
    }

    public static double speedScore(PlayerData data, double speedPercent, double baseline, double uncertainty) {
        double baseExcess = Math.max(0.0D, speedPercent - baseline);
        // The excess over baseline is divided by 2.5 × baseline, with a floor of 0.04 on the
        // divisor: speed 0.35 against baseline 0.2 gives 0.15 / 0.5 = 0.3.
        double excessSignal = clamp(baseExcess / Math.max(0.04D, baseline * 2.5D));
        double consistencySignal = clamp(data.getAimSmoothness() / 0.10D);
        double timingSignal = clamp(data.getAimAnomaly() / 12.0D);
        double decaySignal = clamp(1.0D - data.getDecayRate());

        double score = (excessSignal * 0.38D) + (consistencySignal * 0.32D) + (timingSignal * 0.18D) + (decaySignal * 0.12D);
        // The score loses 55% of the uncertainty value as a fraction, capped at 40%, a cap reached
        // at an uncertainty of about 0.73.
        score *= (1.0D - Math.min(0.40D, uncertainty * 0.55D));
        if (data.isLagging()) {
            score *= 0.70D;
        }
        return clamp(score);
    }

    public static double checkScore(PlayerData data, String checkName, String eventId, double confidence) {
        // Check names are matched by lower-case substring, and a null name matches none of them.
        String check = checkName == null ? "" : checkName.toLowerCase();
        double simulation = clamp(Math.max(scaledRisk(data, "Simulation", 5.5D), scaledRisk(data, "SimulationDrift", 4.0D)));
        double movement = clamp(Math.max(scaledRisk(data, "Speed", 8.0D), speedHopError(data)));
        movement = Math.max(movement, clamp(Math.max(scaledRisk(data, "Fly", 8.0D), scaledRisk(data, "HoverFly", 6.0D))));
        movement = Math.max(movement, clamp(Math.max(scaledRisk(data, "Timer", 20.0D), scaledRisk(data, "TimerDrift", 16.0D))));
        if (check.contains("jesus")) {
            movement = Math.max(movement, clamp(scaledRisk(data, "Jesus", 7.0D)));
        }
        if (check.contains("nofall") || check.contains("ground")) {
            movement = Math.max(movement, clamp(scaledRisk(data, "NoFall", 6.0D)));
        }
        double rotation = clamp(Math.max(data.getAimAnomaly() / 12.0D, data.getAimSmoothness() / 0.11D));
        double consistency = clamp(1.0D - data.getDecayRate());

        // Only the first matching branch runs, so a name containing both "speed" and "fly" takes
        // the speed branch, and any name containing "simulation", SimulationDrift included, takes
        // the first branch; names that match nothing add 75% of confidence to movement.
        if (check.contains("simulation")) {
            simulation = Math.max(simulation, clamp(confidence));
        } else if (check.contains("speed") || check.contains("hop") || check.contains("bhop")) {
            movement = Math.max(movement, clamp(confidence));
        } else if (check.contains("fly") || check.contains("hover") || check.contains("air")) {
            movement = Math.max(movement, clamp(confidence * 0.9D));
        } else if (check.contains("timer")) {
            movement = Math.max(movement, clamp(confidence));
            rotation = Math.max(rotation, clamp(confidence * 0.8D));
        } else {
            movement = Math.max(movement, clamp(confidence * 0.75D));
        }

        double score = (simulation * SIMULATION_WEIGHT) + (movement * MOVEMENT_WEIGHT) + (rotation * ROTATION_WEIGHT) + (consistency * CONSISTENCY_WEIGHT);
        score = applyModifiers(data, score);
        // The blatant minimum of 0.72 is applied after the modifiers, so lag or jitter cannot pull
        // such events below it.
        if (eventId != null && eventId.toLowerCase().contains("blatant")) {
            score = Math.max(score, 0.72D);
        }
        return clamp(score);
    }

    public static double bedrockScore(PlayerData data, String checkName, String eventId, double confidence) {
        String check = checkName == null ? "" : checkName.toLowerCase();
        double movement = Math.max(scaledRisk(data, "BedrockSpeed", 14.0D),
                Math.max(scaledRisk(data, "BedrockJump", 9.0D),
                        Math.max(scaledRisk(data, "BedrockFly", 8.0D), scaledRisk(data, "BedrockReach", 15.0D))));
        movement = Math.max(movement, clamp(confidence * 0.85D));
        double rotation = clamp(data.getAimAnomaly() / 16.0D);
        double consistency = clamp(1.0D - data.getDecayRate());
        double simulation = clamp(scaledRisk(data, "Simulation", 7.0D));

        double score = (simulation * 0.22D) + (movement * 0.40D) + (rotation * 0.18D) + (consistency * 0.20D);
        score = applyModifiers(data, score);
        // Bedrock scores are always scaled by 0.85 after the modifiers and drop further for ping
        // over 140 or for speed and jump checks, so even maximal input tops out at 0.85 × 0.88 ×
        // 0.90 ≈ 0.67.
        score *= 0.85D;
        if (data.getPingEstimate() > 140) {
            score *= 0.88D;
        }
        if (check.contains("speed") || check.contains("jump")) {
            score *= 0.90D;
        }
        return clamp(score);
    }

    public static double scaffoldScore(PlayerData data, String checkName, String eventId, double confidence) {
        String check = checkName == null ? "" : checkName.toLowerCase();
        double movement = Math.max(scaledRisk(data, "Scaffold", 8.0D),
                Math.max(scaledRisk(data, "Nuker", 7.0D),
                        Math.max(scaledRisk(data, "Inventory", 6.0D),
                                clamp(Math.max(scaledRisk(data, "Baritone", 6.0D), scaledRisk(data, "BaritonePattern", 6.0D))))));
        movement = Math.max(movement, clamp(confidence * 0.80D));
        double consistency = clamp(1.0D - data.getDecayRate());
        double rotation = clamp(scaledRisk(data, "Simulation", 8.0D));

        double score = (movement * 0.55D) + (consistency * 0.25D) + (rotation * 0.20D);
        // Unlike in checkScore, this minimum is set before applyModifiers, so the modifiers can
        // still lower it; eventId is matched case-sensitively here.
        if (check.contains("scaffold") && eventId != null && eventId.contains("invalid-rotation")) {
            score = Math.max(score, 0.60D);
        }
        return clamp(applyModifiers(data, score));
    }

    public static double packetScore(PlayerData data, String checkName, String eventId, double confidence) {
        double packets = Math.max(scaledRisk(data, "BadPackets", 10.0D),
                Math.max(clamp(Math.max(scaledRisk(data, "PacketOrder", 8.0D),
                                Math.max(scaledRisk(data, "PacketOrder-Place", 8.0D),
                                        Math.max(scaledRisk(data, "PacketOrder-MultiAction", 8.0D),
                                                Math.max(scaledRisk(data, "PacketOrder-Inventory", 8.0D),
                                                        Math.max(scaledRisk(data, "PacketOrder-SwitchAttack", 8.0D),
                                                                scaledRisk(data, "PacketOrder-UseAttack", 8.0D))))))),
                        scaledRisk(data, "Timer", 22.0D)));
        packets = Math.max(packets, clamp(confidence * 0.85D));
        double consistency = clamp(1.0D - data.getDecayRate());

        // Packet scores skip applyModifiers, so lag and ping never lower them.
        double score = (packets * 0.7D) + (consistency * 0.3D);
        if (eventId != null && (eventId.toLowerCase().contains("nan")
                || eventId.toLowerCase().contains("world-border")
                || eventId.toLowerCase().contains("duplicate"))) {
            score = Math.max(score, 0.70D);
        }
        return clamp(score);
    }

    /**
     * Each modifier multiplies the score: a SimUncertainty level of 0.8 trims 26%, recent velocity
     * trims 20%, jitter above 45 trims up to 20%, a ping estimate of 300 trims the capped 15%, and
     * lag trims 22%.
     */
    private static double applyModifiers(PlayerData data, double baseScore) {
        double score = baseScore;
        double uncertainty = data.getViolation("SimUncertainty");
        if (uncertainty > 0.40D) {
            score *= (1.0D - Math.min(0.32D, (uncertainty - 0.40D) * 0.65D));
        }
        if (data.hasRecentVelocity()) {
            score *= 0.80D;
        }
        if (data.getPingJitter() > 45.0D) {
            score *= (1.0D - Math.min(0.20D, (data.getPingJitter() - 45.0D) / 220.0D));
        }
        if (data.getPingEstimate() > 150) {
            score *= (1.0D - Math.min(0.15D, (data.getPingEstimate() - 150) / 450.0D));
        }
        if (data.isLagging()) {
            score *= 0.78D;
        }
        return clamp(score);
    }

    private static double speedHopError(PlayerData data) {
        // Takes the highest SpeedHopTickBias level across the listed lags; a level of 6 gives the
        // full signal of 1.
        int[] lags = new int[]{1, 2, 3, 4, 7, 9, 11};
        double best = 0.0D;
        for (int lag : lags) {
            best = Math.max(best, data.getViolation("SpeedHopTickBias_" + lag));
        }
        return clamp(best / 6.0D);
    }

    private static double scaledRisk(PlayerData data, String checkName, double scale) {
        // A level equal to scale maps to 1, so Simulation at 3.0 with scale 6.0 gives 0.5.
        return clamp(data.getViolation(checkName) / scale);
    }

    private static double clamp(double value) {
        // NaN fails both comparisons and is returned unchanged.
        return value < 0.0D ? 0.0D : (value > 1.0D ? 1.0D : value);
    }
}
