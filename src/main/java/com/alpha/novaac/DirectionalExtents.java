/*
 * Keeps six independent extents, one per side of each axis, that are grown by shared or
 * directional amounts and then capped from above.
 */
package com.alpha.novaac;

public final class DirectionalExtents
{
	public double negX;
	public double posX;
	public double negY;
	public double posY;
	public double negZ;
	public double posZ;

	public final void expand(double x, double y, double z)
	{
		negX += x;
		posX += x;
		negY += y;
		posY += y;
		negZ += z;
		posZ += z;
	}

	/**
	 * Only the four horizontal sides grow; negY and posY are left as they are.
	 */
	public final void expandAll(double amount)
	{
		negX += amount;
		posX += amount;
		negZ += amount;
		posZ += amount;
	}

	/**
	 * Zero counts as positive, so deltaX 0.0 grows posX and never negX.
	 */
	public final void expandByDirection(double deltaX, double deltaZ, double amount)
	{
		if(deltaX >= 0.0)
		{
			posX += amount;
		} else
		{
			negX += amount;
		}

		if(deltaZ >= 0.0)
		{
			posZ += amount;
		} else
		{
			negZ += amount;
		}

	}

	/**
	 * Caps from above only; a negative extent stays negative.
	 */
	public final void clampToMax(double max)
	{
		negX = Math.min(max, negX);
		posX = Math.min(max, posX);
		negY = Math.min(max, negY);
		posY = Math.min(max, posY);
		negZ = Math.min(max, negZ);
		posZ = Math.min(max, posZ);
	}
}
