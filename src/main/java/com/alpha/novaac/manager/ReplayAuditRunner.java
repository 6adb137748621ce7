/*
 * Audits recorded replay files offline. Each binary .replay file is parsed into sessions of
 * movement samples and event records, which are folded into one SuspicionProfile per file. The
 * profile's verdict is then compared with a label taken from the file name or from a .label file
 * beside it. buildReport runs summarizeReplay and resolveLabel for each file, tallies the results
 * in a ReplayConfusionMatrix and searches small integer thresholds on three profile counters.
 * writeSummaryCsv exports that report row by row, while writeFeatureCsv rereads the files to
 * export per-session rotation features for labelled replays. The class holds no fields, so every
 * call works only from the files on disk.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.MlClassifier;
import com.alpha.novaac.ReplayEventRecord;
import com.alpha.novaac.SuspicionProfile;
import com.alpha.novaac.ReplaySession;
import com.alpha.novaac.MovementSample;
import com.alpha.novaac.ReplayVerdict;
import com.alpha.novaac.ReplayConfusionMatrix;
import com.alpha.novaac.ThresholdResult;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ReplayAuditRunner {

    /**
     * UNKNOWN means neither the name nor a label file matched a keyword; such replays still get a
     * report row but are left out of the outcome counters, the threshold search and the feature
     * export.
     */
    public enum ReplayLabel { UNKNOWN, CLEAN, SUSPICIOUS }

    /**
     * Merges every session of the file into one profile: counts add up and maxima keep the largest
     * value across sessions. The note ends up holding the last session's name, and flagged turns
     * on if any session was closed.
     */
    public SuspicionProfile summarizeReplay(File replayFile) throws IOException {
        List<ReplaySession> sessions = readReplays(replayFile);
        SuspicionProfile profile = new SuspicionProfile(replayFile.getName());
        for (ReplaySession s : sessions) {
            profile.note = s.name;
            if (s.closed) profile.flagged = true;
            if (s.source != null && !s.source.isEmpty()) profile.intervals.add(s.source);
            // hitCount totals movement samples and blockCount totals event records; the summary
            // CSV writes them as frames and actions.
            profile.hitCount += s.events.size();
            profile.blockCount += s.alerts.size();
            applyMotionMetrics(s, profile);
            applyAlertMetrics(s, profile);
        }
        return profile;
    }

    public ReplayConfusionMatrix buildReport(File replayDirectory) throws IOException {
        ReplayConfusionMatrix cm = new ReplayConfusionMatrix();
        File[] files = replayDirectory.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".replay"));
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // matrix instead of an exception.
        if (files == null) return cm;
        // Sorting by name fixes the row order, since listFiles guarantees none.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            SuspicionProfile prof = summarizeReplay(f);
            ReplayLabel label = resolveLabel(f);
            boolean pred = prof.isSuspicious();
            ReplayVerdict verdict = new ReplayVerdict(prof, label, pred);
            // Every replay gets a verdict row and bumps trueNegatives, whether labelled or not.
            cm.positiveSamples.add(verdict);
            cm.trueNegatives++;
            // Unlabelled replays stop here after legitCount, so they never reach the outcome
            // counters below.
            if (label == ReplayLabel.UNKNOWN) {
                cm.legitCount++;
                continue;
            }
            cm.suspiciousCount++;
            if (label == ReplayLabel.SUSPICIOUS) {
                cm.ignoredCount++;
                if (pred) cm.truePositives++;
                else cm.falseNegatives++;
            } else if (label == ReplayLabel.CLEAN) {
                cm.unlabeledCount++;
                if (pred) cm.falsePositives++;
                else cm.totalCount++;
            }
        }
        // Each metric is tried with thresholds 1 to 6; bestThreshold gives null when no row is
        // labelled, and those nulls are removed next.
        cm.negativeSamples.add(bestThreshold(cm.positiveSamples, "alerts", 1, 6));
        cm.negativeSamples.add(bestThreshold(cm.positiveSamples, "findings", 1, 6));
        cm.negativeSamples.add(bestThreshold(cm.positiveSamples, "reach-context", 1, 6));
        cm.negativeSamples.removeIf((ThresholdResult t) -> {
            return (t == null);
        });
        return cm;
    }

    public File writeSummaryCsv(File dir, File out) throws IOException {
        ReplayConfusionMatrix report = buildReport(dir);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (BufferedWriter w = new BufferedWriter(new FileWriter(out))) {
            // The header order must match the writes below; ratioA and ratioB fill the
            // max_horizontal and max_vertical columns.
            w.write("file,player,label,predicted,outcome,frames,actions,alerts,reach_context,sharp_turns,airlike_frames,max_horizontal,max_vertical,findings,reasons");
            w.newLine();
            for (ReplayVerdict row : report.positiveSamples) {
                SuspicionProfile p = row.profile;
                w.write(csvQuote(p.name));
                w.write(",");
                w.write(csvQuote(p.note));
                w.write(",");
                w.write(row.label.name().toLowerCase(Locale.ROOT));
                w.write(",");
                w.write(Boolean.toString(row.predictedSuspicious));
                w.write(",");
                w.write(csvQuote(row.outcome()));
                w.write(",");
                w.write(Integer.toString(p.hitCount));
                w.write(",");
                w.write(Integer.toString(p.blockCount));
                w.write(",");
                w.write(Integer.toString(p.violationCount));
                w.write(",");
                w.write(Integer.toString(p.rapidHits));
                w.write(",");
                w.write(Integer.toString(p.lineHits));
                w.write(",");
                w.write(Integer.toString(p.angleHits));
                w.write(",");
                // Locale.US keeps a dot as the decimal separator whatever the default locale, so
                // numbers never add stray commas.
                w.write(String.format(Locale.US, "%.5f", p.ratioA));
                w.write(",");
                w.write(String.format(Locale.US, "%.5f", p.ratioB));
                w.write(",");
                // Lists are joined with '|' inside one quoted field, so a list never spreads
                // across columns.
                w.write(csvQuote(String.join("|", p.samples)));
                w.write(",");
                w.write(csvQuote(String.join("|", p.intervals)));
                w.newLine();
            }
        }
        return out;
    }

    public File writeFeatureCsv(File dir, File out) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".replay"));
        // With no readable directory nothing is written and the path is returned untouched.
        if (files == null) return out;
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (BufferedWriter w = new BufferedWriter(new FileWriter(out))) {
            w.write("file,player,label,fLowYawStd,fLowPitchStd,fLowIqr,fLowAccelStd,fLowGcd,fFlatSkew,fFlatKurt,fLowHighFreqEnergyYaw,fHighAutocorrYaw,fHighPeriodicityYaw");
            w.newLine();
            // Unlike buildReport, these files are not sorted, so row order follows listFiles.
            for (File f : files) {
                List<ReplaySession> sessions = readReplays(f);
                ReplayLabel label = resolveLabel(f);
                if (label == ReplayLabel.UNKNOWN) continue;
                // Each session of a labelled replay becomes its own row.
                for (ReplaySession session : sessions) {
                    List<Float> yawDiffs = new ArrayList<>();
                    List<Float> pitchDiffs = new ArrayList<>();
                    MovementSample prev = null;
                    for (MovementSample s : session.events) {
                        if (prev != null) {
                            // Yaw deltas are wrapped so a turn from 179 to -179 counts as 2
                            // degrees, not 358; pitch is not wrapped.
                            float dy = (float) normalizeAngle(s.yaw - prev.yaw);
                            float dp = s.pitch - prev.pitch;
                            yawDiffs.add(Math.abs(dy));
                            pitchDiffs.add(Math.abs(dp));
                        }
                        prev = s;
                    }
                    // At least 10 deltas, that is 11 samples, are needed; shorter sessions are
                    // skipped.
                    if (yawDiffs.size() < 10 || pitchDiffs.size() < 10) continue;
                    double[] features = MlClassifier.extractFeatures(yawDiffs, pitchDiffs);
                    w.write(csvQuote(f.getName()));
                    w.write(",");
                    w.write(csvQuote(session.name));
                    w.write(",");
                    w.write(label.name().toLowerCase(Locale.ROOT));
                    for (double v : features) {
                        w.write(",");
                        w.write(String.format(Locale.US, "%.6f", v));
                    }
                    w.newLine();
                }
            }
        }
        return out;
    }

    // Reads sessions until the end of the file; an incomplete trailing session is dropped.
    private List<ReplaySession> readReplays(File file) throws IOException {
        List<ReplaySession> out = new ArrayList<>();
        // The reads must follow the writer's layout exactly: per session a start time, name,
        // closed flag and source, then a sample count with that many samples, then an event count
        // with that many records. Any misalignment corrupts everything after it.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The loop ends only through EOFException; other IOExceptions reach the caller.
            while (true) {
                ReplaySession session = new ReplaySession();
                session.startedAt = in.readLong();
                session.name = in.readUTF();
                session.closed = in.readBoolean();
                session.source = in.readUTF();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    MovementSample sample = new MovementSample();
                    sample.timestamp = in.readLong();
                    sample.x = in.readDouble();
                    sample.y = in.readDouble();
                    sample.z = in.readDouble();
                    sample.yaw = in.readFloat();
                    sample.pitch = in.readFloat();
                    sample.speed = in.readDouble();
                    sample.tick = in.readInt();
                    sample.world = in.readUTF();
                    // ReplayManager writes each snapshot's armour and inventory next; they are skipped.
                    skipItems(in);
                    skipItems(in);
                    session.events.add(sample);
                }
                int eventCount = in.readInt();
                for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
                    ReplayEventRecord event = new ReplayEventRecord();
                    event.timestamp = in.readLong();
                    event.kind = in.readUTF();
                    event.payload = in.readUTF();
                    session.alerts.add(event);
                }
                out.add(session);
            }
        } catch (EOFException ignored) {
            return out;
        }
    }

    // A count, then a material name and an amount per slot.
    private void skipItems(DataInputStream in) throws IOException {
        // The values are read and discarded only to move the stream to the next field.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            in.readUTF();
            in.readShort();
        }
    }

    /**
     * Scans consecutive sample pairs of one session, merges maxima with max and counts with +=,
     * then adds a finding for each limit this session alone crosses.
     */
    private void applyMotionMetrics(ReplaySession session, SuspicionProfile profile) {
        MovementSample prev = null;
        double maxSpeed = 0.0;
        double maxVertical = 0.0;
        int sharpTurns = 0;
        int airlike = 0;
        for (MovementSample sample : session.events) {
            if (prev != null) {
                // Speeds are scaled to distance per 50 ms, so 0.3 blocks between samples 100 ms
                // apart gives 0.15. Flooring dtMs at 1 keeps equal or out-of-order timestamps from
                // dividing by zero or going negative.
                long dtMs = Math.max(1L, sample.timestamp - prev.timestamp);
                double dx = sample.x - prev.x;
                double dz = sample.z - prev.z;
                double dy = sample.y - prev.y;
                double hSpeed = Math.sqrt(dx * dx + dz * dz) * 50.0 / dtMs;
                maxSpeed = Math.max(maxSpeed, hSpeed);
                maxVertical = Math.max(maxVertical, Math.abs(dy) * 50.0 / dtMs);
                double yawDelta = Math.abs(normalizeAngle(sample.yaw - prev.yaw));
                double pitchDelta = Math.abs(sample.pitch - prev.pitch);
                // A sharp turn needs both a yaw swing over 120 degrees and a pitch swing over 45.
                if (yawDelta > 120.0 && pitchDelta > 45.0) sharpTurns++;
                if (Math.abs(dy) < 0.002 && hSpeed > 0.22) airlike++;
            }
            prev = sample;
        }
        profile.ratioA = Math.max(profile.ratioA, maxSpeed);
        profile.ratioB = Math.max(profile.ratioB, maxVertical);
        profile.lineHits += sharpTurns;
        profile.angleHits += airlike;
        if (maxSpeed > 0.85) profile.samples.add("high-horizontal-speed");
        if (maxVertical > 1.2) profile.samples.add("high-vertical-motion");
        if (sharpTurns >= 3) profile.samples.add("repeated-sharp-rotations");
        if (airlike >= 8) profile.samples.add("flat-airlike-movement");
    }

    /**
     * Unlike applyMotionMetrics, the finding checks here use the profile's running totals, so
     * earlier sessions of the same file count toward them.
     */
    private void applyAlertMetrics(ReplaySession session, SuspicionProfile profile) {
        for (ReplayEventRecord alert : session.alerts) {
            // Records without a kind are skipped even if their payload mentions reach.
            if (alert.kind == null) continue;
            if (alert.kind.equalsIgnoreCase("alert")) profile.violationCount++;
            if (alert.payload != null && alert.payload.toLowerCase().contains("reach")) profile.rapidHits++;
        }
        if (profile.violationCount >= 3) profile.samples.add("multiple-alert-actions");
        if (profile.rapidHits >= 2) profile.samples.add("repeated-reach-context");
    }

    private double normalizeAngle(double angle) {
        // Java's % keeps the dividend's sign, so a lies in (-360, 360) before the shifts map it to
        // [-180, 180): 350 becomes -10 and -190 becomes 170.
        double a = angle % 360.0;
        if (a >= 180.0) a -= 360.0;
        if (a < -180.0) a += 360.0;
        return a;
    }

    // The label comes from the file name, else from a "<name>.label" or "<base>.label" file beside it.
    private ReplayLabel resolveLabel(File replayFile) throws IOException {
        String name = replayFile.getName();
        // The name is checked first, so a keyword in it wins over any label file.
        ReplayLabel inName = classifyLabel(name.toLowerCase(Locale.ROOT));
        if (inName != ReplayLabel.UNKNOWN) return inName;
        // For match1.replay this tries match1.replay.label first, then match1.label.
        File marker = new File(replayFile.getParentFile(), name + ".label");
        if (!marker.isFile()) {
            int dot = name.lastIndexOf('.');
            String alt = dot > 0 ? name.substring(0, dot) : name;
            marker = new File(replayFile.getParentFile(), alt + ".label");
        }
        if (!marker.isFile()) return ReplayLabel.UNKNOWN;
        byte[] bytes = Files.readAllBytes(marker.toPath());
        // The whole file is matched by substring, so surrounding text or a trailing newline does
        // not matter.
        return classifyLabel(new String(bytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT));
    }

    private ReplayLabel classifyLabel(String value) {
        if (value == null) return ReplayLabel.UNKNOWN;
        // Suspicious keywords are tested first, so a value holding words from both groups, such as
        // bad-clean, counts as SUSPICIOUS.
        if (value.contains("suspicious") || value.contains("cheat") || value.contains("bad") || value.contains("positive"))
            return ReplayLabel.SUSPICIOUS;
        if (value.contains("clean") || value.contains("legit") || value.contains("normal") || value.contains("negative"))
            return ReplayLabel.CLEAN;
        return ReplayLabel.UNKNOWN;
    }

    private String csvQuote(String value) {
        String source = value == null ? "" : value;
        // Inner quotes are doubled, so a"b becomes "a""b", and null becomes an empty quoted field.
        return "\"" + source.replace("\"", "\"\"") + "\"";
    }

    // Picks the threshold with the best F1 score, ties going to fewer false positives.
    private ThresholdResult bestThreshold(List<ReplayVerdict> rows, String metric, int low, int high) {
        ThresholdResult best = null;
        for (int thr = low; thr <= high; thr++) {
            int tp = 0;
            int fp = 0;
            int fn = 0;
            int tn = 0;
            for (ReplayVerdict row : rows) {
                // Only labelled rows are tallied, and that set is the same for every threshold.
                if (row.label == ReplayLabel.UNKNOWN) continue;
                int mv = metricValue(row.profile, metric);
                boolean pred = mv >= thr;
                if (row.label == ReplayLabel.SUSPICIOUS) {
                    if (pred) tp++;
                    else fn++;
                } else if (pred) {
                    fp++;
                } else {
                    tn++;
                }
            }
            int den = tp + fp + fn + tn;
            // Because the set does not change with thr, an empty set returns null on the first
            // pass.
            if (den == 0) return null;
            double p = (tp + fp == 0) ? 0.0 : (double) tp / (tp + fp);
            double r = (tp + fn == 0) ? 0.0 : (double) tp / (tp + fn);
            // Zero denominators give 0. For example, suspicious rows with 3 and 1 alerts and a
            // clean row with 2 give F1 0.8 at thr 1, 0.5 at thr 2 and about 0.667 at thr 3, so thr
            // 1 wins.
            double f1 = (p + r == 0.0) ? 0.0 : (2.0 * p * r / (p + r));
            ThresholdResult c = new ThresholdResult(metric, thr, p, r, f1, fp, fn);
            // Strict comparisons keep the lower threshold when F1 and false positives both tie.
            if (best == null || c.f1 > best.f1 || (c.f1 == best.f1 && c.falsePositives < best.falsePositives))
                best = c;
        }
        return best;
    }

    private int metricValue(SuspicionProfile p, String metric) {
        if (metric.equals("alerts")) return p.violationCount;
        if (metric.equals("findings")) return p.samples.size();
        if (metric.equals("reach-context")) return p.rapidHits;
        // An unrecognised metric name scores 0 for every row.
        return 0;
    }
}
