/*
 * Pairs a profile with its audit label and the predicted suspicious flag, and names the
 * confusion-matrix cell they fall in.
 */
package com.alpha.novaac;

import com.alpha.novaac.manager.ReplayAuditRunner;

public final class ReplayVerdict {
    public final SuspicionProfile profile;
    public final ReplayAuditRunner.ReplayLabel label;
    public final boolean predictedSuspicious;

    public ReplayVerdict(SuspicionProfile profile, ReplayAuditRunner.ReplayLabel label, boolean predictedSuspicious) {
        this.profile = profile;
        this.label = label;
        this.predictedSuspicious = predictedSuspicious;
    }

    /**
     * UNKNOWN is unlabeled whatever was predicted. Any label other than UNKNOWN or SUSPICIOUS
     * counts as negative, so a suspicious prediction on it is a false positive.
     */
    public String outcome() {
        if (label == ReplayAuditRunner.ReplayLabel.UNKNOWN) return "unlabeled";
        if (label == ReplayAuditRunner.ReplayLabel.SUSPICIOUS) {
            return predictedSuspicious ? "true-positive" : "false-negative";
        }
        return predictedSuspicious ? "false-positive" : "true-negative";
    }
}
