/*
 * Scores how smooth a Bedrock player's yaw and pitch changes are, and builds a violation level
 * that leads to a flag. runCheck rate-limits itself per player, takes up to the first 20 absolute
 * rotation deltas, and computes seven shape features. It compares each feature with a threshold
 * picked by input mode, turning it into a 0 to 1 smoothness term. The weighted sum goes to the
 * DataStore filter, whose result decides whether the violation level rises or decays. The score is
 * also passed to CombatEnsembleScorer, but only when the method runs to the end.
 */
package com.alpha.novaac;

import com.alpha.novaac.bedrock.BedrockInputMode;
import com.alpha.novaac.ensemble.CombatEnsembleScorer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BedrockAimAssistCheck extends Check
{
    private static final long COOLDOWN_MS = 700L;
    private static final double ALERT_SCORE = 7.5;
    private static final double WARN_SCORE = 3.5;
    /**
     * Fetched from the plugin instance when the check is built, so Main.getInstance() must already
     * return a plugin at that point.
     */
    private final DataStore scorer = Main.getInstance().getDataStore();

    @Override
    public String getCheckName()
    {
        return "BedrockAimAssist";
    }

    @Override
    public String getDescription()
    {
        return "bedrock";
    }

    @Override
    public void runCheck(Player p, PlayerData d, Object evt)
    {
        if (d == null) return;
        if (!d.isAimTrackingReady()) return;

        long now = System.currentTimeMillis();
        // Runs at most once per 700 ms per player; the timestamp is stored before any early
        // return, so skipped rounds also use up the cooldown.
        if (now - d.getLastAimCheckTime() < COOLDOWN_MS) return;
        d.setLastAimCheckTime(now);

        List<Float> yawDeltas = d.getYawDeltas();
        List<Float> pitchDeltas = d.getPitchDeltas();
        // Fewer than 16 yaw deltas is too little history; the level decays instead of being
        // judged.
        if (yawDeltas == null || yawDeltas.size() < 16)
        {
            d.decayVl("BedrockAimAssist", 0.5);
            return;
        }

        BedrockInputMode mode = d.getInputMode();
        // Takes values from the start of each list, at most 20, as magnitudes, so direction of
        // turn is ignored.
        List<Double> yaw = firstAbsValues(yawDeltas, 20);
        List<Double> pitch = firstAbsValues(pitchDeltas, 20);
        double yawAvg = Statistics.mean(yaw);
        // A mean yaw change under 0.1 means the player is hardly turning, so smoothness says
        // nothing and the level decays.
        if (yawAvg < 0.1)
        {
            d.decayVl("BedrockAimAssist", 0.5);
            return;
        }

        double yawStd = standardDeviation(yaw);
        double pitchStd = standardDeviation(pitch);
        // Despite the name, this holds the sample standard deviation of the absolute second
        // differences of yaw.
        double accel = secondDifferenceMean(yaw);
        double gcd = gcdOfValues(yaw, 0.001);
        double jerk = meanAbsDelta(yaw);
        double skew = skewness(yaw);
        double kurt = excessKurtosis(yaw);

        // Reference thresholds per input mode; values below them look too smooth
        double yawStdRef = mode == BedrockInputMode.TOUCH ? 0.30 : (mode == BedrockInputMode.CONTROLLER ? 0.22 : 0.18);
        double pitchStdRef = mode == BedrockInputMode.TOUCH ? 0.30 : (mode == BedrockInputMode.CONTROLLER ? 0.22 : 0.20);
        double accelRef = mode == BedrockInputMode.TOUCH ? 0.04 : (mode == BedrockInputMode.CONTROLLER ? 0.020 : 0.010);
        double jerkRef = mode == BedrockInputMode.TOUCH ? 0.45 : (mode == BedrockInputMode.CONTROLLER ? 0.30 : 0.20);
        double skewRef = mode == BedrockInputMode.TOUCH ? 0.45 : (mode == BedrockInputMode.CONTROLLER ? 0.32 : 0.20);
        double kurtRef = mode == BedrockInputMode.TOUCH ? 1.00 : (mode == BedrockInputMode.CONTROLLER ? 0.60 : 0.40);
        double gcdRef = mode == BedrockInputMode.TOUCH ? 0.020 : (mode == BedrockInputMode.CONTROLLER ? 0.016 : 0.010);

        // Each term is how far a feature sits below its threshold as a fraction of it: example,
        // yawStd 0.09 against 0.18 gives 0.5, and anything at or above the threshold gives 0.
        double linearYaw = clamp01((yawStdRef - yawStd) / yawStdRef);
        double linearPitch = clamp01((pitchStdRef - pitchStd) / pitchStdRef);
        double linearAccel = clamp01((accelRef - accel) / accelRef);
        double linearJerk = clamp01((jerkRef - jerk) / jerkRef);
        double linearSkew = clamp01((skewRef - Math.abs(skew)) / skewRef);
        double linearKurt = clamp01((kurtRef - Math.abs(kurt)) / kurtRef);
        // A gcd of 0 means too few usable values, so it adds nothing rather than counting as
        // maximally smooth.
        double linearGcd = gcd > 0.0 ? clamp01((gcdRef - gcd) / gcdRef) : 0.0;

        // The weights add up to 1.0, so the sum already lies between 0 and 1 before clamping.
        double linearScore = (linearYaw * 0.22)
                + (linearPitch * 0.12)
                + (linearAccel * 0.20)
                + (linearJerk * 0.10)
                + (linearSkew * 0.10)
                + (linearKurt * 0.10)
                + (linearGcd * 0.16);

        linearScore = clamp01(linearScore);
        // Less certain modes are penalised: 0.10 off for UNKNOWN and 0.05 off for CONTROLLER,
        // floored at 0.
        if (mode == BedrockInputMode.UNKNOWN) linearScore = Math.max(0.0, linearScore - 0.10);
        if (mode == BedrockInputMode.CONTROLLER) linearScore = Math.max(0.0, linearScore - 0.05);

        FilterResult fr = scorer.evaluate(p, d.getCheckKey("AimAssist"), linearScore, "bedrock-aimassist-features");
        // A filtered result decays the level a little faster than a normal pass and skips the
        // ensemble record.
        if (fr.filtered)
        {
            d.decayVl("BedrockAimAssist", 0.45);
            return;
        }

        double vl = fr.confidence;
        if (linearScore > 0.55 || vl > 0.55)
        {
            // Either signal above 0.55 adds at least 0.9; example: linearScore 0.7 adds 0.9 + 0.2
            // = 1.1, while confidence 0.6 with linearScore 0.3 adds 0.9.
            d.addVl("BedrockAimAssist", 0.9 + Math.max(0.0, linearScore - 0.5));
        }
        else
        {
            d.decayVl("BedrockAimAssist", 0.30);
        }

        double runningVl = d.getVl("BedrockAimAssist");
        if (runningVl > ALERT_SCORE)
        {
            String details = String.format("ml=%.3f conf=%.2f mode=%s std=%.3f pitchStd=%.3f accel=%.3f gcd=%.4f",
                    linearScore,
                    vl,
                    mode.toLowerName(),
                    yawStd,
                    pitchStd,
                    accel,
                    gcd);
            Main pl = Main.getInstance();
            if (pl != null)
            {
                pl.handleFlag(p, "BedrockAimAssist", details, null);
            }
            // Dropping back to 3.5 instead of 0 means that, starting from 3.5, four straight
            // rounds adding 1.1 (7.9) are enough for the next flag.
            d.setVl("BedrockAimAssist", WARN_SCORE);
        }
        else if (runningVl > WARN_SCORE)
        {
            // Between the warn and alert levels an extra small decay applies on top of any change
            // above.
            d.decayVl("BedrockAimAssist", 0.1);
        }

        CombatEnsembleScorer.recordScore(d, "AimAssist", linearScore);
    }

    private static List<Double> firstAbsValues(List<Float> src, int max)
    {
        int n = Math.min(src.size(), max);
        List<Double> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
        {
            out.add((double) Math.abs(src.get(i)));
        }
        return out;
    }

    private static double standardDeviation(List<Double> values)
    {
        // Sample standard deviation with an n - 1 divisor; fewer than two values give 0.
        if (values.size() < 2) return 0.0;
        double mean = Statistics.mean(values);
        double sumSq = 0.0;
        for (double v : values)
        {
            double d = v - mean;
            sumSq += d * d;
        }
        return Math.sqrt(sumSq / (values.size() - 1));
    }

    private static double secondDifferenceMean(List<Double> values)
    {
        if (values.size() < 4) return 0.0;
        List<Double> diffs = new ArrayList<>();
        for (int i = 2; i < values.size(); i++)
        {
            diffs.add(Math.abs(values.get(i) - values.get(i - 1) - (values.get(i - 1) - values.get(i - 2))));
        }
        return standardDeviation(diffs);
    }

    private static double meanAbsDelta(List<Double> values)
    {
        if (values.size() < 2) return 0.0;
        double sum = 0.0;
        for (int i = 1; i < values.size(); i++) sum += Math.abs(values.get(i) - values.get(i - 1));
        return sum / (values.size() - 1);
    }

    /**
     * Third standardised moment: the sample standard deviation is used but the sum is divided by
     * n. Near-constant input gives 0 instead of dividing by almost zero.
     */
    private static double skewness(List<Double> values)
    {
        if (values.size() < 3) return 0.0;
        double mean = Statistics.mean(values);
        double std = standardDeviation(values);
        if (std < 1e-9) return 0.0;
        double sum = 0.0;
        for (double v : values)
        {
            double z = (v - mean) / std;
            sum += z * z * z;
        }
        return sum / values.size();
    }

    private static double excessKurtosis(List<Double> values)
    {
        if (values.size() < 4) return 0.0;
        double mean = Statistics.mean(values);
        double std = standardDeviation(values);
        if (std < 1e-9) return 0.0;
        double sum = 0.0;
        for (double v : values)
        {
            double z = (v - mean) / std;
            sum += z * z * z * z;
        }
        // Subtracting 3 makes a normal distribution score about 0, so kurtRef bounds the distance
        // from normal shape.
        return (sum / values.size()) - 3.0;
    }

    // Common divisor of the significant rotation values; stops once it falls to the tolerance
    private static double gcdOfValues(List<Double> values, double eps)
    {
        // Only deltas above 0.05 take part, and fewer than three such values give 0, which
        // runCheck treats as no gcd signal.
        List<Double> filtered = new ArrayList<>();
        for (double v : values)
        {
            if (v > 0.05) filtered.add(v);
        }
        if (filtered.size() < 3) return 0.0;
        double g = filtered.get(0);
        for (int i = 1; i < filtered.size(); i++)
        {
            g = gcdWithTolerance(g, filtered.get(i), eps);
            if (g <= eps) break;
        }
        return Math.max(0.0, g);
    }

    /**
     * Euclid's algorithm on doubles: the loop ends once the remainder is within eps, which absorbs
     * floating-point error. Example: (0.3, 0.2) goes through remainders of about 0.1 and about 0
     * and returns about 0.1; an input under eps returns 0.
     */
    private static double gcdWithTolerance(double a, double b, double eps)
    {
        double aa = Math.abs(a);
        double bb = Math.abs(b);
        if (aa < eps || bb < eps) return 0.0;
        while (bb > eps)
        {
            double temp = bb;
            bb = aa % bb;
            aa = temp;
        }
        return aa;
    }

    private static double clamp01(double v)
    {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
