/*
 * Accumulates source-frame pixels into a destination sample grid as a weighted running mean,
 * working as a background task over a range of rows. For each source pixel, every nonzero cell of
 * the owner's kernel yields a sub-pixel point. That point is mapped through
 * CoordinateMapper.transform and rounded to the nearest destination texel. There, the value is
 * blended with what earlier contributions left in owner.sampleValues, and the weight total is kept
 * in the byte array owner.sampleCounts. All inputs and outputs live on the FrameStackContext
 * passed in, and doInBackground simply runs accumulateRows.
 */
package unnamed;

import javax.swing.SwingWorker;

/**
 * {@code SwingWorker} that accumulates weighted contributions from a range of
 * rows into the shared sample arrays of the owning
 * {@code FrameStackContext}.
 */
class StackRowAccumulator extends SwingWorker<Void, Void>
{
	/**
	 * When true, channel ch is mapped with owner.transforms[ch]; when false, every channel uses
	 * owner.transforms[0].
	 */
	boolean stripeMode;
	/**
	 * Half-open row range [startRow, endRow). The constructor clamps endRow to owner.rowCount but
	 * does not check startRow.
	 */
	int startRow;
	int endRow;

	final FrameStackContext owner;

	StackRowAccumulator(final FrameStackContext ownerRef, final int from, final int to, final boolean striped)
	{
		owner = ownerRef;
		stripeMode = striped;
		startRow = from;
		endRow = to;
		if (endRow > owner.rowCount)
		{
			endRow = owner.rowCount;
		}
	}

	protected Void accumulateRows()
	{
		if (isCancelled())
		{
			return null;
		}
		// Progress is 5 at the start, moves from 5 towards 65 as rows finish, and is set to 100
		// once all rows are done.
		setProgress(Math.min(5, 100));

		// scratch arrays for coordinate mapping
		double[] inputPt = new double[2];
		double[] outputPt = new double[2];

		if (!stripeMode)
		{
			// single transform applied to all output rows
			for (int y = startRow; y < endRow; y++)
			{
				for (int x = 0; x < owner.columnCount; x++)
				{
					for (int ky = 0; ky < owner.kernelSize; ky++)
					{
						for (int kx = 0; kx < owner.kernelSize; kx++)
						{
							double w = owner.kernelWeights[ky][kx];
							// Zero-weight kernel cells are skipped before the coordinate mapping,
							// so they never touch the counts.
							if (w == 0)
								continue;
							// offset of the sub-pixel cell centre
							double dx = owner.gridOffset + 0.5 * owner.cellSize + kx * owner.cellSize;
							double dy = owner.gridOffset + 0.5 * owner.cellSize + ky * owner.cellSize;
							inputPt[0] = x + dx;
							inputPt[1] = y + dy;
							// The mapped point is read back from outputPt. Points outside [0,
							// width-1] x [0, height-1] are dropped, so the rounded indices below
							// stay inside the sample arrays.
							CoordinateMapper.transform(owner.transforms[0], inputPt, outputPt,
									owner.mapParams, owner.distortion,
									owner.lookupX, owner.lookupY);
							// bounds check against the destination frame
							if (outputPt[0] < 0 || outputPt[0] > owner.width - 1
									|| outputPt[1] < 0 || outputPt[1] > owner.height - 1)
								continue;
							for (int ch = 0; ch < owner.channelCount; ch++)
							{
								double pv = owner.frameData[ch][y][x];
								// Zero source values are skipped, which leaves a stored zero to
								// mean a texel that has received nothing yet.
								if (pv == 0)
									continue;
								int outX = (int) Math.round(outputPt[0]);
								int outY = (int) Math.round(outputPt[1]);
								// weighted accumulation: merge new contribution with existing
								// weighting 'pv' by 'w' and the texel's accumulated sample count
								double stored = owner.sampleValues[ch][outY][outX];
								double merged;
								// Running weighted mean. For example, stored 10 with count 2, and
								// a new pv 16 with w 1, give totalWeight 3 and merged (16 + 20) /
								// 3 = 12.
								if (stored != 0)
								{
									// The count is read as unsigned with & 0xFF, so a byte holding
									// 127 counts as 127 and not as a negative value.
									double totalWeight = (owner.sampleCounts[ch][outY][outX] & 0xFF) + w;
									merged = (w * pv + (owner.sampleCounts[ch][outY][outX] & 0xFF) * stored) / totalWeight;
									owner.sampleCounts[ch][outY][outX] = (byte) Math.round(totalWeight);
									// A rounded total above 127 wraps negative in the byte cast.
									// For example, 200 becomes -56 and is then pinned to 127.
									if (owner.sampleCounts[ch][outY][outX] < 0)
										owner.sampleCounts[ch][outY][outX] = Byte.MAX_VALUE;
								}
								else
								{
									merged = pv;
									owner.sampleCounts[ch][outY][outX] = (byte) Math.round(w);
								}
								owner.sampleValues[ch][outY][outX] = (float) merged;
							}
						}
					}
				}
				// report progress within the accumulation phase (5..65%)
				setProgress(Math.min((int) (((double) y - startRow) / ((double) endRow - startRow) * 60.0 + 5.0), 100));
			}
		}
		else
		{
			// separate transform per channel
			for (int y = startRow; y < endRow; y++)
			{
				for (int x = 0; x < owner.columnCount; x++)
				{
					for (int ch = 0; ch < owner.channelCount; ch++)
					{
						for (int ky = 0; ky < owner.kernelSize; ky++)
						{
							for (int kx = 0; kx < owner.kernelSize; kx++)
							{
								double w = owner.kernelWeights[ky][kx];
								if (w == 0)
									continue;
								double dx = owner.gridOffset + 0.5 * owner.cellSize + kx * owner.cellSize;
								double dy = owner.gridOffset + 0.5 * owner.cellSize + ky * owner.cellSize;
								inputPt[0] = x + dx;
								inputPt[1] = y + dy;
								// Same accumulation as the branch above, except that each channel
								// uses its own transform, so one source pixel can land on
								// different texels per channel.
								CoordinateMapper.transform(owner.transforms[ch], inputPt, outputPt,
										owner.mapParams, owner.distortion,
										owner.lookupX, owner.lookupY);
								if (outputPt[0] < 0 || outputPt[0] > owner.width - 1
										|| outputPt[1] < 0 || outputPt[1] > owner.height - 1)
									continue;
								double pv = owner.frameData[ch][y][x];
								if (pv == 0)
									continue;
								int outX = (int) Math.round(outputPt[0]);
								int outY = (int) Math.round(outputPt[1]);
								double stored = owner.sampleValues[ch][outY][outX];
								double merged;
								if (stored != 0)
								{
									double totalWeight = (owner.sampleCounts[ch][outY][outX] & 0xFF) + w;
									merged = (w * pv + (owner.sampleCounts[ch][outY][outX] & 0xFF) * stored) / totalWeight;
									owner.sampleCounts[ch][outY][outX] = (byte) Math.round(totalWeight);
									if (owner.sampleCounts[ch][outY][outX] < 0)
										owner.sampleCounts[ch][outY][outX] = Byte.MAX_VALUE;
								}
								else
								{
									merged = pv;
									owner.sampleCounts[ch][outY][outX] = (byte) Math.round(w);
								}
								owner.sampleValues[ch][outY][outX] = (float) merged;
							}
						}
					}
				}
				setProgress(Math.min((int) (((double) y - startRow) / ((double) endRow - startRow) * 60.0 + 5.0), 100));
			}
		}
		outputPt = null;
		inputPt = null;
		if (isCancelled())
			return null;
		setProgress(Math.min(100, 100));
		return null;
	}

	@Override
	protected Void doInBackground()
	{
		return accumulateRows();
	}
}
