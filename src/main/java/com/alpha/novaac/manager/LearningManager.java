/*
 * Learns a small logistic model for each check name from staff verdicts and uses it to decide
 * whether a detection should flag. recordStaffDecision feeds a PlayerData feature vector and the
 * verdict into that check's LearningModel. The model keeps a sliding window of samples and
 * retrains by gradient descent every 50 additions. shouldFlag combines the model's learned
 * confidence threshold with its predicted cheating probability. A check with no recorded decision
 * falls back to a 3.0 threshold and a neutral 0.5 prediction, while per-player profiles separately
 * keep running confidence averages per check.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Machine Learning framework for self-tuning detection parameters
 * Learns from staff decisions on flagged players
 */
public class LearningManager {
    private final Main plugin;
    /**
     * Holds one model per check name, created lazily on the first staff decision for that check.
     */
    private final Map<String, LearningModel> checkModels;
    private final Map<UUID, PlayerLearningProfile> playerProfiles;
    
    public LearningManager(Main plugin) {
        this.plugin = plugin;
        this.checkModels = new ConcurrentHashMap<>();
        this.playerProfiles = new ConcurrentHashMap<>();
    }
    
    public void recordStaffDecision(String checkName, boolean wasCheating, double confidence, PlayerData data) {
        // computeIfAbsent on the ConcurrentHashMap creates the model at most once per key, even
        // with concurrent callers.
        LearningModel model = checkModels.computeIfAbsent(checkName, k -> new LearningModel(k));
        model.addTrainingSample(confidence, wasCheating, extractFeatures(data));
    }
    
    public double predictLikelihood(String checkName, PlayerData data) {
        LearningModel model = checkModels.get(checkName);
        // 0.5 is the sigmoid of zero, the same value an untrained model returns.
        if (model == null) return 0.5;
        
        double[] features = extractFeatures(data);
        return model.predict(features);
    }
    
    public void updatePlayerProfile(Player player, String checkName, double confidence) {
        UUID uuid = player.getUniqueId();
        PlayerLearningProfile profile = playerProfiles.computeIfAbsent(uuid, k -> new PlayerLearningProfile());
        profile.addCheckHistory(checkName, confidence);
    }
    
    public boolean shouldFlag(String checkName, PlayerData data, double confidence) {
        // Check learned model
        double learnedThreshold = getLearnedThreshold(checkName);
        double predictedLikelihood = predictLikelihood(checkName, data);
        
        // Flag when confidence reaches the learned threshold or the model predicts cheating
        if (confidence >= learnedThreshold || predictedLikelihood > 0.7) {
            return true;
        }
        
        return false;
    }
    
    private double getLearnedThreshold(String checkName) {
        LearningModel model = checkModels.get(checkName);
        if (model == null) return 3.0; // Default threshold
        
        return model.getOptimalThreshold();
    }
    
    /**
     * Order matters because LearningModel matches its five weights to these values by index;
     * adding or reordering features changes what the trained weights mean.
     */
    private double[] extractFeatures(PlayerData data) {
        // Extract relevant features for prediction
        return new double[] {
            data.getViolationCount(),
            data.getCombatCorrelationScore(),
            data.getBehavioralRiskScore(),
            data.getRecentViolationCount(),
            data.getPunishmentCount()
        };
    }

    public static class LearningModel {
        private final String checkName;
        private final List<TrainingSample> samples;
        private double[] weights;
        private double bias;
        
        public LearningModel(String checkName) {
            this.checkName = checkName;
            this.samples = new ArrayList<>();
            // Zero weights and zero bias make every prediction 0.5 until the first retrain.
            this.weights = new double[5]; // Match feature vector size
            this.bias = 0.0;
        }
        
        public void addTrainingSample(double confidence, boolean wasCheating, double[] features) {
            samples.add(new TrainingSample(confidence, wasCheating, features));
            
            // Keeps the newest 1000 samples by dropping the oldest. Once the window is full, the
            // size stays at 1000, a multiple of 50, so each further sample triggers a retrain.
            if (samples.size() > 1000) {
                samples.remove(0);
            }
            
            if (samples.size() % 50 == 0) {
                retrain();
            }
        }
        
        public double predict(double[] features) {
            double sum = bias;
            // Bounded by both lengths, so a shorter feature array leaves the later weights unused.
            for (int i = 0; i < weights.length && i < features.length; i++) {
                sum += weights[i] * features[i];
            }
            return sigmoid(sum);
        }
        
        public double getOptimalThreshold() {
            // An empty window gives 3.0. With samples but none marked cheating, the average falls
            // back to 3.0 and the result is 2.4. For example, cheating confidences 4.0 and 6.0
            // average 5.0, giving 4.0.
            if (samples.isEmpty()) return 3.0;
            
            // 80% of the average confidence of confirmed cheating samples
            return samples.stream().filter(sample -> sample.wasCheating).mapToDouble(sample -> sample.confidence)
                    .average().orElse(3.0) * 0.8;
        }
        
        private void retrain() {
            // Simple gradient descent
            double learningRate = 0.01;
            int iterations = 100;
            
            // Each of the 100 passes updates the weights after every sample in the window, so a
            // full window of 1000 costs 100,000 updates.
            for (int iter = 0; iter < iterations; iter++) {
                for (TrainingSample sample : samples) {
                    double prediction = predict(sample.features);
                    double error = (sample.wasCheating ? 1.0 : 0.0) - prediction;
                    
                    for (int i = 0; i < weights.length; i++) {
                        // This is the gradient of squared error through the sigmoid: error times
                        // p(1-p) times the feature, scaled by 0.01. For example, a cheating sample
                        // predicted at 0.5 has error 0.5 and p(1-p)=0.25, so each weight moves by
                        // 0.00125 times its feature.
                        weights[i] += learningRate * error * prediction * (1 - prediction) * sample.features[i];
                    }
                    bias += learningRate * error * prediction * (1 - prediction);
                }
            }
        }
        
        private double sigmoid(double x) {
            return 1.0 / (1.0 + Math.exp(-x));
        }

        static class TrainingSample {
            final double confidence;
            final boolean wasCheating;
            final double[] features;
            
            TrainingSample(double confidence, boolean wasCheating, double[] features) {
                this.confidence = confidence;
                this.wasCheating = wasCheating;
                this.features = features;
            }
        }
    }

    /**
     * Each call adds a confidence to a running total and count per check. Nothing here removes entries.
     */
    public static class PlayerLearningProfile {
        /**
         * Maps each check name to {sum of confidences, count}; compute swaps in a new array rather
         * than changing the old one in place.
         */
        private final Map<String, double[]> checkHistory;
        
        public PlayerLearningProfile() {
            this.checkHistory = new ConcurrentHashMap<>();
        }
        
        public void addCheckHistory(String checkName, double confidence) {
            checkHistory.compute(checkName, (k, v) -> v == null ? new double[] {confidence, 1}
                    : new double[] {v[0] + confidence, v[1] + 1});
        }
        
        public double getAverageConfidence(String checkName) {
            double[] history = checkHistory.get(checkName);
            if (history == null || history[1] == 0) return 0.0;
            // For example, confidences 2.0 and 4.0 store {6.0, 2} and average 3.0; an unknown
            // check returns 0.0.
            return history[0] / history[1];
        }
    }
}
