/*
 * Predicts a velocity after a number of ticks, starting from a tracked sample's start vector or a
 * fallback vector. Drag is applied to the horizontal parts, and per-tick gravity and air drag to
 * the vertical part. Options can zero the horizontal parts or keep the vertical part from pointing
 * upward.
 */
package com.alpha.novaac;

import org.bukkit.util.Vector;

public final class VelocityEstimator
{
	private VelocityEstimator()
	{

	}

	public static PredictedMove predictMovement(MovementTrack sample, Vector fallback, int deltaTicks, double drag,
			boolean clearHorizontal, boolean clampDownward)
	{

		// The sample takes precedence over the fallback; with both missing the result is null.
		Vector base = (sample != null) ? sample.start : fallback;
		if(base == null)
		{
			return null;
		}

		// One tick fewer than deltaTicks is simulated, and deltaTicks of 1 or less leaves the base
		// unchanged. For example, deltaTicks 3 with drag 0.91 scales X and Z by 0.8281.
		int steps = Math.max(0, deltaTicks - 1);
		double dragFactor = Math.pow(drag, steps);
		double predictedX = base.getX() * dragFactor;
		double predictedZ = base.getZ() * dragFactor;
		double predictedY = base.getY();

		// Apply gravity and air drag for each elapsed tick
		for(int i = 0; i < steps; i++)
		{
			// One step turns a Y of 0.42 into (0.42 − 0.08) × 0.98 ≈ 0.333.
			predictedY = (predictedY - 0.08D) * 0.98F;
		}

		if(clearHorizontal)
		{
			predictedX = 0.0D;
			predictedZ = 0.0D;
		}

		if(clampDownward)
		{
			// Only upward results are cut: 0.333 becomes 0.0, while −0.2 is kept.
			predictedY = Math.min(0.0D, predictedY);
		}

		Vector predictedVelocity = new Vector(predictedX, predictedY, predictedZ);

		// The horizontal speed is taken after any clearing, and the flagged state is false
		// whenever the fallback was used.
		return new PredictedMove(predictedVelocity, Math.hypot(predictedX, predictedZ), predictedY,
				sample != null && sample.flagged);
	}
}
