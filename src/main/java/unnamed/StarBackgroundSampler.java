/*
 * Measures one star candidate in the owner's image and writes the results into that star's row of
 * owner.starTable. Local background and noise are first estimated by a polynomial fit over a box
 * around the star. Pixels above a noise threshold are then walked outward from the centre to sum
 * the star's flux and build a profile. From the centre row and column of that profile, the widths
 * at half maximum are interpolated. Stars that are too small are flagged by zeroing column 0. For
 * multi-channel images, per-channel backgrounds and fluxes are added. The helpers must run in this
 * order because each later step reads the columns written by the earlier ones.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class StarBackgroundSampler extends SwingWorker<Void,Void> 
{
	private int batchSlot;
	/**
	 * Row of owner.starTable that this worker reads and updates.
	 */
	private int starIndex;
	final AnalysisState owner;

	StarBackgroundSampler(final AnalysisState ownerRef, final int analysisStarIndex,final int boxIndex) 
	{
		owner = ownerRef;
		starIndex = analysisStarIndex;
		batchSlot = boxIndex;
	}

	protected Void sampleBackground() 
	{
		int x, y, x_off, y_off;
		int x_min, y_min;
		int x_max, y_max;
		int x_in_min, y_in_min;
		int x_in_max, y_in_max;
		int i,j,idx;
		int flux_area;
		double bckGndVal;
		double fluxSum;
		int search_r, scan_r;
		double[][] lumProf;
		double bckGnd_noise;
		// luminance profile of a square window with edge = 2xsearch_r+1 centered on the star
     	search_r = 24;
		scan_r = 48;
     	lumProf = new double[search_r*2+1][search_r*2+1];
		fluxSum = 0d;
		flux_area = 0;
		// Star centre taken from columns 1 and 2, truncated to whole pixels.
		x_off = (int)owner.starTable[starIndex][1];
		y_off = (int)owner.starTable[starIndex][2];
     	/* determine the outer sampling rectangle and the inner rectangle around the star */
		x_min = x_off - scan_r; x_max = x_off + scan_r; y_min = y_off - scan_r; y_max = y_off + scan_r;
		x_in_min = x_off - search_r; x_in_max = x_off + search_r; y_in_min = y_off - search_r; y_in_max = y_off + search_r;
     	// Both boxes are clipped to the image, so a star near a border gets a smaller sampling
     	// area.
     	if (y_min < 0) y_min = 0;
     	if (y_max > owner.height - 1) y_max = owner.height - 1;
     	if (x_min < 0) x_min = 0;
     	if (x_max > owner.width - 1) x_max = owner.width - 1;
     	if (x_in_min < 0) x_in_min = 0;
     	if (y_in_max > owner.height - 1) y_in_max = owner.height - 1;
     	if (y_in_min < 0) y_in_min = 0;
     	if (x_in_max > owner.width - 1) x_in_max = owner.width - 1;
		// Writes the background (column 6) and noise (column 8), which the threshold below depends
		// on.
		fitBackground(x_min,x_max,x_in_min,x_in_max,y_min,y_max,y_in_min,y_in_max,starIndex,owner.channel, batchSlot);
     	if (owner.multiChannel)
     	{
     		fitChannelBackgrounds(x_min,x_max,x_in_min,x_in_max,y_min,y_max,y_in_min,y_in_max,starIndex);
     	}
     	// The threshold is the larger of 5% of peak-above-background and 3 times the noise. For
     	// example, a peak of 1000, a background of 200 and a noise of 10 give max(40, 30) = 40.
     	double lumThreshold = 0.05*(owner.starTable[starIndex][3]-owner.starTable[starIndex][6]);
     	double noiseThreshold = 3*owner.starTable[starIndex][8];
     	if (lumThreshold > noiseThreshold)
     	{
     		bckGnd_noise = lumThreshold;
     	} else {
     		bckGnd_noise = noiseThreshold;
     	}
     	// walk the rows from the star centre upwards; in each row walk left (from the centre) and right
     	// while the pixels stay above the threshold, stop when the first pixel of a side already fails
     	rows_up:
     	for (i = 0; i <= search_r; i ++)
     	{
     		// Rows beyond the top edge are clamped to row 0, so near the border the edge row is
     		// read again rather than indexing out of range.
     		if ((y_off-i) < 0)
     		{
     			y = 0;
     		} else {
     			y = (y_off-i);
     		}
     		idx = owner.width*y;
     		for (j = 0; j <= search_r; j ++)
     		{
     			if ((x_off-j) < 0)
     			{
     				x = 0;
     			} else {
     				x = (x_off-j);
     			}
     			bckGndVal = owner.imageData[x+idx]-owner.starTable[starIndex][6];
     			if (bckGndVal < bckGnd_noise)
     			{
     				// If the centre column itself (j = 0) falls below the threshold, the whole
     				// upward walk ends; a later failure only ends the left side of this row.
     				if (j == 0) break rows_up;
     				break;
     			}
     			flux_area ++;
     			fluxSum += bckGndVal;
     			// lumProf is indexed [column][row] with the star centre at [search_r][search_r].
     			// Cells the walk never reaches keep 0, which the half-maximum scans below treat as
     			// below the level.
     			lumProf[search_r-j][search_r-i] = bckGndVal;
     		}
     		for (j = 1; j <= search_r; j ++)
     		{
     			if ((x_off+j) > owner.width-1)
     			{
     				x = owner.width-1;
     			} else {
     				x = (x_off+j);
     			}
     			bckGndVal = owner.imageData[x+idx]-owner.starTable[starIndex][6];
     			if (bckGndVal < bckGnd_noise)
     			{
     				// The right side starts at j = 1 because the centre column was already counted
     				// on the left side.
     				if (j == 1) break rows_up;
     				break;
     			}
     			lumProf[search_r+j][search_r-i] = bckGndVal;
     			fluxSum += bckGndVal;
     			flux_area ++;
     		}
     	}
     	// same walk for the rows below the star centre
     	rows_down:
     	for (i = 1; i <= search_r; i ++)
     	{
     		// The downward walk starts at i = 1 because the centre row was handled by the upward
     		// walk.
     		if ((y_off+i) > owner.height-1)
     		{
     			y = owner.height-1;
     		} else {
     			y = (y_off+i);
     		}
     		idx = owner.width*y;
     		for (j = 0; j <= search_r; j ++)
     		{
     			if ((x_off-j) < 0)
     			{
     				x = 0;
     			} else {
     				x = (x_off-j);
     			}
     			bckGndVal = owner.imageData[x+idx]-owner.starTable[starIndex][6];
     			if (bckGndVal < bckGnd_noise)
     			{
     				if (j == 0) break rows_down;
     				break;
     			}
     			lumProf[search_r-j][search_r+i] = bckGndVal;
     			fluxSum += bckGndVal;
     			flux_area ++;
     		}
     		for (j = 1; j <= search_r; j ++)
     		{
     			if ((x_off+j) > owner.width-1)
     			{
     				x = owner.width-1;
     			} else {
     				x = (x_off+j);
     			}
     			bckGndVal = owner.imageData[x+idx]-owner.starTable[starIndex][6];
     			if (bckGndVal < bckGnd_noise)
     			{
     				if (j == 1) break rows_down;
     				break;
     			}
     			lumProf[search_r+j][search_r+i] = bckGndVal;
     			fluxSum += bckGndVal;
     			flux_area ++;
     		}
     	}
     	if (fluxSum != 0)
     	{
     		// Column 7 must hold the half-maximum level before the four scans below compare
     		// against it.
     		starTableHalfMax();
     		// A side that never falls below half maximum ends at the window's edge (array positions).
     		double x_lo = 0;
     		double x_hi = 2*search_r;
     		double y_lo = 0;
     		double y_hi = 2*search_r;
     		for (i = 0; i < search_r; i++)
     		{
     			if (lumProf[search_r-i][search_r] < owner.starTable[starIndex][7])
     			{
     				// Linear interpolation between the first sub-level cell and its inner
     				// neighbour. For example, with a level of 50, lumProf[22][24] = 40 and
     				// lumProf[23][24] = 80 give x_lo = 22 + 10 / 40 = 22.25.
     				x_lo = (search_r-i)+(((owner.starTable[starIndex][7])-lumProf[search_r-i][search_r])/(lumProf[(search_r-i+1)][search_r]-lumProf[search_r-i][search_r]));
     				break;
     			}
         	}
     		for (i = 0; i < search_r; i++)
     		{
     			if (lumProf[search_r+i][search_r] < owner.starTable[starIndex][7])
     			{
     				// Same interpolation on the right side, measured from the last cell still at
     				// or above the level.
     				x_hi = (search_r+i-1)+(((owner.starTable[starIndex][7])-lumProf[search_r+i-1][search_r])/(lumProf[(search_r+i)][search_r]-lumProf[search_r+i-1][search_r]));
     				break;
     			}
         	}
     		for (i = 0; i < search_r; i++)
     		{
     			if (lumProf[search_r][search_r-i] < owner.starTable[starIndex][7])
     			{
     				y_lo = (search_r-i)+(((owner.starTable[starIndex][7])-lumProf[search_r][search_r-i])/(lumProf[search_r][search_r-i+1]-lumProf[search_r][search_r-i]));
     				break;
     			}
         	}
     		for (i = 0; i < search_r; i++)
     		{
     			if (lumProf[search_r][search_r+i] < owner.starTable[starIndex][7])
     			{
     				y_hi = (search_r+i-1)+(((owner.starTable[starIndex][7])-lumProf[search_r][search_r+i-1])/(lumProf[search_r][search_r+i]-lumProf[search_r][search_r+i-1]));
     				break;
     			}
         	}
     		// The widths at half maximum along x and y go to columns 16 and 17, and the summed
     		// flux goes to column 5.
     		owner.starTable[starIndex][16] = x_hi-x_lo;
     		owner.starTable[starIndex][17] = y_hi-y_lo;
     		owner.starTable[starIndex][5] = fluxSum;
     		// Equal neighbouring profile values make the interpolation divide by zero. The
     		// resulting infinite or NaN width causes the half max, widths and flux to be zeroed.
     		if (Double.isNaN(owner.starTable[starIndex][16]) || Double.isNaN(owner.starTable[starIndex][17]) || Double.isInfinite(owner.starTable[starIndex][16]) || Double.isInfinite(owner.starTable[starIndex][17]))
     		{
     			// something went wrong
         		owner.starTable[starIndex][7] = 0;
         		owner.starTable[starIndex][16] = 0;
         		owner.starTable[starIndex][17] = 0;
         		owner.starTable[starIndex][5] = 0;
     		}
     	} else {
     		// something went wrong
     		owner.starTable[starIndex][7] = 0;
     		owner.starTable[starIndex][16] = 0;
     		owner.starTable[starIndex][17] = 0;
     		owner.starTable[starIndex][5] = 0;
     	}
     	// Both failure branches leave widths of 0, so such stars are always flagged here as well.
     	if (owner.starTable[starIndex][16]<1.5 && owner.starTable[starIndex][17]<1.5)
     	{
     		// This star does not satisfy the minimum size criterion
     		// -> flag it for later exclusion
     		owner.starTable[starIndex][0] = 0;
     	}
     	if (owner.multiChannel)
     	{
     		// sum the fluxes of each channel along the same kind of walk as above, relative to the channel background
        	for (int ch = 0; ch < 3; ch ++)
        	{
        		// Each channel's peak is taken as one third of the luminance peak, and its
        		// threshold is 10% of that peak above the channel background.
        		double channelPeak = owner.starTable[starIndex][3]/3;
        		double chBckgnd = owner.starTable[starIndex][23+ch];
        		double channelFlux = 0;
        		bckGnd_noise = 0.1*(channelPeak - chBckgnd);
        		ch_rows_up:
     	     	for (i = 0; i <= search_r; i ++)
     	     	{
     	     		if ((y_off-i) < 0)
     	     		{
     	     			y = 0;
     	     		} else {
     	     			y = (y_off-i);
     	     		}
     	     		idx = owner.width*y;
     	     		for (j = 0; j <= search_r; j ++)
     	     		{
     	     			if ((x_off-j) < 0)
     	     			{
     	     				x = 0;
     	     			} else {
     	     				x = (x_off-j);
     	     			}
     	     			bckGndVal = owner.channelData[ch][x+idx]-chBckgnd;
     	     			if (bckGndVal < bckGnd_noise)
     	     			{
     	     				if (j == 0) break ch_rows_up;
     	     				break;
     	     			}
     	     			channelFlux += bckGndVal;
     	     		}
     	     		for (j = 1; j <= search_r; j ++)
     	     		{
     	     			if ((x_off+j) > owner.width-1)
     	     			{
     	     				x = owner.width-1;
     	     			} else {
     	     				x = (x_off+j);
     	     			}
     	     			bckGndVal = owner.channelData[ch][x+idx]-chBckgnd;
     	     			if (bckGndVal < bckGnd_noise)
     	     			{
     	     				if (j == 1) break ch_rows_up;
     	     				break;
     	     			}
     	     			channelFlux += bckGndVal;
     	     		}
     	     	}
        		ch_rows_down:
     	     	for (i = 1; i <= search_r; i ++)
     	     	{
     	     		if ((y_off+i) > owner.height-1)
     	     		{
     	     			y = owner.height-1;
     	     		} else {
     	     			y = (y_off+i);
     	     		}
     	     		idx = owner.width*y;
     	     		for (j = 0; j <= search_r; j ++)
     	     		{
     	     			if ((x_off-j) < 0)
     	     			{
     	     				x = 0;
     	     			} else {
     	     				x = (x_off-j);
     	     			}
     	     			bckGndVal = owner.channelData[ch][x+idx]-chBckgnd;
     	     			if (bckGndVal < bckGnd_noise)
     	     			{
     	     				if (j == 0) break ch_rows_down;
     	     				break;
     	     			}
     	     			channelFlux += bckGndVal;
     	     		}
     	     		for (j = 1; j <= search_r; j ++)
     	     		{
     	     			if ((x_off+j) > owner.width-1)
     	     			{
     	     				x = owner.width-1;
     	     			} else {
     	     				x = (x_off+j);
     	     			}
     	     			bckGndVal = owner.channelData[ch][x+idx]-chBckgnd;
     	     			if (bckGndVal < bckGnd_noise)
     	     			{
     	     				if (j == 1) break ch_rows_down;
     	     				break;
     	     			}
     	     			channelFlux += bckGndVal;
     	     		}
     	     	}
         		// The background is added back onto the summed flux before it is stored in column
         		// 26 + ch.
         		owner.starTable[starIndex][26+ch] = channelFlux+(chBckgnd);
        	}
    	}
		return null;
	}

	// half maximum level of the star above its local background
	private void starTableHalfMax()
	{
		// For example, a peak (column 3) of 1000 over a background (column 6) of 200 gives a level
		// of 400.
		owner.starTable[starIndex][7] = 0.5*(owner.starTable[starIndex][3]-owner.starTable[starIndex][6]);
	}

	private void fitBackground(int x_min, int x_max, int x_in_min, int x_in_max, int y_min, int y_max, int y_in_min, int y_in_max, int starIndex, int channel, int boxIndex) 
	{
		// Samples the boxes, fits a polynomial of order up to 3 with a 3-sigma limit, and takes
		// the median of the fit as the background. The noise is the median absolute deviation of
		// the raw window around that median.
		double[] dataWindow = WindowSampler.sample(x_min,x_max,x_in_min,x_in_max, y_min,y_max,y_in_min,y_in_max, owner.width, owner.imageData);
		int maxOrder = 3;
		double sigmaLimit = 3;
		double median = ImageNormalizer.median(PolynomialFitter.fit(TalbeVik.fitOptions[1], dataWindow, maxOrder, sigmaLimit, false, false),false);
		double MAD = ImageNormalizer.medianAbsoluteDeviation(dataWindow, median,false);
		dataWindow = null;
		owner.starTable[starIndex][6]=(median);
		// estimate background noise for the luminance channel only
		owner.starTable[starIndex][8]=(MAD);
	}

	
	private void fitChannelBackgrounds(int x_min, int x_max, int x_in_min, int x_in_max, int y_min, int y_max, int y_in_min, int y_in_max, int starIndex) 
	{
		double[] dataWindow;
		for (int ch = 0; ch<3;ch++)
		{
	     	// Each colour plane gets its own background in column 23 + ch; no per-channel noise is
	     	// computed.
	     	dataWindow = WindowSampler.sample(x_min,x_max,x_in_min,x_in_max, y_min,y_max,y_in_min,y_in_max, owner.width, owner.channelData[ch]);
	     	int maxOrder = 3;
	     	double sigmaLimit = 3;
	     	double median = ImageNormalizer.median(PolynomialFitter.fit(TalbeVik.fitOptions[1], dataWindow, maxOrder, sigmaLimit, false, false),false);
	     	dataWindow = null;
	     	owner.starTable[starIndex][23+ch]=(median);
		}
	}

	@Override
	public void done() 
	{
		// get() surfaces any exception from sampleBackground. Execution failures are reported,
		// while interruption and cancellation are dropped.
		try 
		{
			get();
		}
		catch (InterruptedException ignore) {}
		catch (ExecutionException e) 
		{
			ErrorReporter.report(e,new String("StarLuminosityBackGroundProfileSampler"));
		} catch (CancellationException e) {}
	}

	@Override
	protected Void doInBackground() 
	{
		return sampleBackground();
	}
}
