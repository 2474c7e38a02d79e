package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that fits a profile to the pixels around one star of the
 * owner's star table and returns the fit result with the smoothed profile.
 */
public class StarFitWorker extends SwingWorker {

	private int starIndex;
	final ImageProcessor owner;

	protected StarFitWorker(ImageProcessor owner, int starIndex) {
		// assign the starIndex!
		this.owner = owner;
		this.starIndex = starIndex;
	}

	/**
	 * Returns null when cancelled, when the star entry is empty, when fewer than owner.minPoints
	 * or fewer than 4 pixels pass the threshold, or when the fit returns nothing. Otherwise
	 * element 0 of the fit result is replaced by the smoothed profile.
	 */
	public Object[] fitStar() {
		if (owner.starTable == null) {
			cancel(true);
		}
		// protect against a bad idx...
		if (starIndex < 0 | starIndex > owner.starTable.length - 1) {
			cancel(true);
		}

		if (isCancelled()) {
			return null;
		}

		// skip an empty star entry
		if (owner.starTable[starIndex][0] == 0) {
			cancel(true);
		}
		if (isCancelled()) {
			return null;
		}

		// get the delta noise level:
		final double lumThreshold = (0.05d * (owner.starTable[starIndex][3] - owner.starTable[starIndex][6]));
		// three times the star's noise entry
		final double noiseThreshold = (3d * owner.starTable[starIndex][8]);
		// let's take the larger of the two, actually..
		double threshold = lumThreshold > noiseThreshold ? lumThreshold : noiseThreshold;
		// the larger of the two FWHM entries
		double fwhm = 0;
		// The pixel threshold is the larger of 5% of column 3 minus column 6 and three times
		// column 8: with 1000, 200 and 10 that is max(40, 30) = 40.
		if (owner.starTable[starIndex][16] >= owner.starTable[starIndex][17]) {
			fwhm = owner.starTable[starIndex][16];
		} else {
			fwhm = owner.starTable[starIndex][17];
		}
		// The larger FWHM is truncated and 1 is added, with a floor of 2: FWHM 3.7 gives 4 and a
		// 9x9 box.
		int searchDistance = (int) fwhm + 1;
		// 2 px minimum search radius..
		if (searchDistance < 2) {
			searchDistance = 2;
		}
		int boxSize = (2 * searchDistance) + 1;

		// make a copy of the current sub-region of the luminance map
		int centreX, centreY, x1, y1;
		// boxSize is at least 5 here, so this never cancels.
		if (boxSize < 1) cancel(true);
		if (isCancelled()) return null;

		// pixels are clamped to the image boundaries
		double[][] spatialMask = new double[boxSize][boxSize];
		// Columns 1 and 2 hold the centre, truncated to whole pixels.
		centreX = (int) owner.starTable[starIndex][1];
		centreY = (int) owner.starTable[starIndex][2];

		// the star's row and the rows above it
		rows: for (y1 = 0; y1 <= searchDistance; y1++) {
			// copy the sampled luminance values to the spatial mask...

			// upper row.
			final int theRow;
			// Rows and columns outside the image are clamped to the edge, so near a border the
			// edge pixels are read again.
			if ((centreY - y1) < 0) {
				theRow = 0;
			} else {
				theRow = centreY - y1;
			}

			final int rowOffset = theRow * owner.width;

			for (x1 = 0; x1 <= searchDistance; x1++) {
				// left from the star's center
				final int theColumn;
				if ((centreX - x1) < 0) {
					theColumn = 0;
				} else {
					theColumn = centreX - x1;
				}

				final double thePixel = owner.pixels[theColumn + rowOffset] - owner.starTable[starIndex][6];
				// A pixel below the threshold stops this side of the row; if the centre column
				// fails, no further rows in this direction are read.
				if (thePixel < threshold) {
					if (x1 == 0) {
						break rows;
					} else {
						break;
					}
				} else {
					// The mask is indexed [x][y] with the centre at
					// [searchDistance][searchDistance]; column 6 is subtracted from every stored
					// value.
					spatialMask[searchDistance - x1][searchDistance - y1] = thePixel;
				}
			}

			for (x1 = 1; x1 <= searchDistance; x1++) {
				// the right side..
				final int theColumn;
				if ((centreX + x1) > owner.width - 1) {
					theColumn = owner.width - 1;
				} else {
					theColumn = centreX + x1;
				}

				final double thePixel = owner.pixels[theColumn + rowOffset] - owner.starTable[starIndex][6];
				// On the right side the first column (x1 == 1) plays the role of the centre
				// column.
				if (thePixel < threshold) {
					if (x1 == 1) {
						break rows;
					} else {
						break;
					}
				} else {
					spatialMask[searchDistance + x1][searchDistance - y1] = thePixel;
				}
			}
		}

		// similar to the first loop but down instead of up..
		// so we fill the matrix under the initial pixel...
		rows: for (y1 = 1; y1 <= searchDistance; y1++) {

			// lower row.
			final int theRow;
			if ((centreY + y1) > owner.height - 1) {
				theRow = owner.height - 1;
			} else {
				theRow = centreY + y1;
			}
			int rowOffset = theRow * owner.width;

			// to the left...
			for (x1 = 0; x1 <= searchDistance; x1++) {
				// left from the star's center
				final int theColumn;
				if ((centreX - x1) < 0) {
					theColumn = 0;
				} else {
					theColumn = centreX - x1;
				}

				final double thePixel = owner.pixels[theColumn + rowOffset] - owner.starTable[starIndex][6];
				if (thePixel < threshold) {
					if (x1 == 0) {
						break rows;
					} else {
						break;
					}
				} else {
					spatialMask[searchDistance - x1][searchDistance + y1] = thePixel;
				}
			}

			// to the right..starting at x=1
			for (x1 = 1; x1 <= searchDistance; x1++) {
				// the right side..
				final int theColumn;
				if ((centreX + x1) > owner.width - 1) {
					theColumn = owner.width - 1;
				} else {
					theColumn = centreX + x1;
				}

				final double thePixel = owner.pixels[theColumn + rowOffset] - owner.starTable[starIndex][6];
				if (thePixel < threshold) {
					if (x1 == 1) {
						break rows;
					} else {
						break;
					}
				} else {
					spatialMask[searchDistance + x1][searchDistance + y1] = thePixel;
				}
			}
		}

		// Zero cells count as unsampled, so pixels never written are left out of the fit.
		int theCount = 0;
		// count the number of points...
		for (int x = 0; x < boxSize; x++) {
			for (int y = 0; y < boxSize; y++) {
				if (spatialMask[x][y] != 0) {
					theCount += 1;
				}
			}
		}

		double[][] listCoord = null;

		if (theCount >= owner.minPoints) {
			listCoord = new double[theCount][3];
			int counter = 0;
			for (int y = 0; y < boxSize; y++) {
				for (int x = 0; x < boxSize; x++) {
					if (spatialMask[x][y] != 0) {
						// coordinates relative to the star's center
						listCoord[counter][0] = (x - searchDistance);
						listCoord[counter][1] = (y - searchDistance);
						// store the pixel intensity as well..
						listCoord[counter][2] = spatialMask[x][y];
						counter += 1;
					}
				}
			}

			if (isCancelled()) {
				return null;
			}

			final int theLength = listCoord.length;

			Object[] resultArray = null;

			// Fewer than 4 points leave resultArray null, and null is returned.
			if (theLength >= 6) {

				resultArray = ImageProcessor.fitSixOrMore(listCoord, owner.starTable[starIndex]);

			} else if (theLength == 5) {

				resultArray = ImageProcessor.fitFive(listCoord, owner.starTable[starIndex]);
			} else if (theLength == 4) {
				resultArray = ImageProcessor.fitFour(listCoord, owner.starTable[starIndex]);
			}

			listCoord = null;

			if (resultArray == null) {
				return null;
			}

			double[][] result = null;

			double[][] smoothen = null;

			boolean refit = false;

			result = (double[][]) resultArray[0];

			// when iterations is 0, set entries 4 and 5 both to the larger of the two
			int iterations = (Integer) resultArray[2];

			if (iterations == 0) {
				if (result[4][0] > result[5][0]) {
					result[5][0] = result[4][0];
				} else if (result[4][0] < result[5][0]) {
					result[4][0] = result[5][0];
				}
			}

			// A refit is requested for fewer than 9 points or iterations outside 5 to 50.
			if ((theLength < 9) || (iterations < 5) || (iterations > 50)) {
				refit = true;
			}

			smoothen = ImageProcessor.smoothProfile(spatialMask, result, searchDistance, boxSize,
					refit, owner.noiseLevel, owner.gainLimit, owner.maxIterations);

			result = null;

			spatialMask = null;

			// The other elements of the fit result, the iterations at index 2 among them, are returned
			// unchanged.
			resultArray[0] = smoothen;

			smoothen = null;

			return resultArray;

		} else {

			return null;
		}
	}

	@Override
	public void done() {
		// get() here only surfaces a failure for reporting; the returned value is discarded.
		try {
			get();
		} catch (final InterruptedException ignore) {

		} catch (final ExecutionException e) {
			ErrorReporter.report(e, new String("GeneralGaussianStarAnalyser"));

		} catch (final CancellationException ignore) {

		}
	}

	@Override
	public Object doInBackground() {
		return fitStar();
	}
}
