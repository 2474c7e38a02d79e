package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import talbeVik.StatusLog;
import talbeVik.TalbeVik;

/**
 * Integrates the registered lights: drizzles each light with its registration transform
 * into the shared sample arrays, its rows split into strips that {@code StackRowAccumulator}s
 * run, and saves the running means as the integration in the working folder.
 */
public class FrameStackContext extends SwingWorker<File, Void>
{
	// the frame being drizzled: channelCount channels of columnCount x rowCount samples, and the
	// transform of each channel (one for all channels unless striped)
	int columnCount;
	int rowCount;
	int channelCount;
	float[][][] frameData;
	double[][] transforms;

	// the output: running means and their counts, per channel, width x height
	int width;
	int height;
	float[][][] sampleValues;
	byte[][][] sampleCounts;

	// the drop: kernelSize x kernelSize points cellSize apart, from gridOffset of a pixel centre
	int kernelSize;
	double[][] kernelWeights;
	double cellSize;
	double gridOffset;

	// see CoordinateMapper; distortion and the lookup tables stay null unless given
	double[] mapParams;
	double[] distortion;
	float[][] lookupX;
	float[][] lookupY;

	final File[] lights;
	final String[] cfa;
	final int kernel;
	final int drizzle;
	final double scale;
	// lights drizzled so far; the sample type and bits of the first, which the saver scales by
	int integrated;
	int dataType;
	int bitDepth;

	/**
	 * kernel and drizzle index TalbeVik.kernelLabels and TalbeVik.drizzleLabels; dropSize is the
	 * drop's side in input pixels ("no drizzle" drops the whole pixel), scale the output pixels
	 * per reference pixel; cfa holds the frame list's CFA cell of each light.
	 */
	public FrameStackContext(final File[] lightFiles, final String[] cfaCells, final int kernelType,
			final int drizzleMode, final double dropSize, final double outputScale)
	{
		lights = lightFiles;
		cfa = cfaCells;
		kernel = kernelType;
		drizzle = drizzleMode;
		scale = outputScale;
		double drop = drizzle == 0 ? 1.0 : dropSize;
		// The point kernel drops the pixel centre only; the others two points per output pixel.
		kernelSize = kernel == 0 ? 1 : Math.max(1, (int) Math.ceil(2.0 * drop * scale));
		cellSize = drop / kernelSize;
		gridOffset = -0.5 * drop;
		kernelWeights = new double[kernelSize][kernelSize];
		// Gauss: the drop size is the full width at half maximum, the weights relative to the
		// points nearest the centre. Top hat: the points inside the drop's inscribed circle.
		double sigma = drop / 2.3548, largest = 0;
		for (int ky = 0; ky < kernelSize; ky++)
		{
			for (int kx = 0; kx < kernelSize; kx++)
			{
				double dx = gridOffset + (kx + 0.5) * cellSize;
				double dy = gridOffset + (ky + 0.5) * cellSize;
				double r2 = dx * dx + dy * dy;
				kernelWeights[ky][kx] = kernel == 3 ? Math.exp(-r2 / (2 * sigma * sigma))
						: kernel == 2 && r2 > 0.25 * drop * drop ? 0 : 1;
				largest = Math.max(largest, kernelWeights[ky][kx]);
			}
		}
		for (double[] row : kernelWeights)
		{
			for (int kx = 0; kx < kernelSize; kx++)
				row[kx] /= largest;
		}
		// pixel centres of the reference frame to pixel centres of the output
		mapParams = new double[] {scale, 0.5 * scale - 0.5, 0.5 * scale - 0.5};
	}

	/**
	 * Starts the integration of every registered light of the frame table and shows its progress
	 * on the main progress bar; without a registered light it says so in the log.
	 */
	public static FrameStackContext integrate(final int kernel, final int drizzleMode, final double dropSize,
			final double outputScale)
	{
		List<File> files = new ArrayList<>();
		List<String> cells = new ArrayList<>();
		for (int r = 0; r < CalibrationRegistry.frameListSource.getRowCount(); r++)
		{
			Object file = CalibrationRegistry.frameListSource.getValueAt(r, 2);
			if (TalbeVik.frameTypeLabels[0].equals(CalibrationRegistry.frameListSource.getValueAt(r, 1))
					&& file != null && CalibrationRegistry.registeredTransforms.containsKey(file))
			{
				files.add((File) file);
				cells.add(String.valueOf(CalibrationRegistry.frameListSource.getValueAt(r, 15)));
			}
		}
		if (files.isEmpty())
		{
			StatusLog.log("5) INTEGRATE: no registered light in the frame list, register the lights first");
			return null;
		}
		StatusLog.log("5) INTEGRATE: " + files.size() + " registered light(s), " + TalbeVik.kernelLabels[kernel] + ", "
				+ TalbeVik.drizzleLabels[drizzleMode] + ", drop " + dropSize + ", output scale " + outputScale);
		FrameStackContext context = new FrameStackContext(files.toArray(new File[0]), cells.toArray(new String[0]),
				kernel, drizzleMode, dropSize, outputScale);
		context.addPropertyChangeListener(e -> {
			if ("progress".equals(e.getPropertyName()))
				TalbeVik.mainProgressBar.setValue((Integer) e.getNewValue());
		});
		BusyIndicator.setBusy(true);
		CalibrationRegistry.executor.submit(context);
		return context;
	}

	/**
	 * Drizzles one frame, data[ch][y][x] with channelTransforms (one per channel in striped mode),
	 * into the sample arrays, which the first frame makes for a reference frame of refWidth x
	 * refHeight: the rows in TalbeVik.threadCount strips, each run by a StackRowAccumulator.
	 * Progress runs from progressFrom to progressTo. False when a strip failed or the wait was
	 * interrupted.
	 */
	boolean drizzle(final float[][][] data, final double[][] channelTransforms, final int refWidth,
			final int refHeight, final int progressFrom, final int progressTo)
	{
		if (sampleValues == null)
		{
			width = (int) Math.round(refWidth * scale);
			height = (int) Math.round(refHeight * scale);
			sampleValues = new float[data.length][height][width];
			sampleCounts = new byte[data.length][height][width];
		}
		frameData = data;
		transforms = channelTransforms;
		channelCount = data.length;
		rowCount = data[0].length;
		columnCount = data[0][0].length;
		int strips = Math.max(1, TalbeVik.threadCount);
		int rows = (rowCount + strips - 1) / strips;
		StackRowAccumulator[] accumulators = new StackRowAccumulator[strips];
		for (int i = 0; i < strips; i++)
		{
			accumulators[i] = new StackRowAccumulator(this, i * rows, (i + 1) * rows, channelTransforms.length > 1);
			CalibrationRegistry.executor.submit(accumulators[i]);
		}
		for (int i = 0; i < strips; i++)
		{
			try
			{
				while (!accumulators[i].isDone())
				{
					Thread.sleep(20);
					if (i == 0)
						setProgress(progressFrom + (progressTo - progressFrom) * accumulators[0].getProgress() / 100);
				}
				accumulators[i].get();
			}
			catch (InterruptedException | CancellationException e)
			{
				for (StackRowAccumulator a : accumulators)
					a.cancel(true);
				return false;
			}
			catch (ExecutionException e)
			{
				ErrorReporter.report(e, "StackRowAccumulator");
				return false;
			}
		}
		return true;
	}

	/** The running means as the integrated image: 32-bit floats, one band per channel. */
	BufferedImage image()
	{
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(
				channelCount == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_FLOAT);
		WritableRaster raster = model.createCompatibleWritableRaster(width, height);
		for (int ch = 0; ch < channelCount; ch++)
		{
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
					raster.setSample(x, y, ch, sampleValues[ch][y][x]);
			}
		}
		return new BufferedImage(model, raster, false, null);
	}

	/**
	 * Bayer drizzle: the colour planes of a CFA light at half size, green the mean of its two
	 * sites, each with the transform of its place in the 2x2 cell of the pattern.
	 */
	static void bayerPlanes(final float[][] mosaic, final String pattern, final double[] t, final float[][][] planes,
			final double[][] planeTransforms)
	{
		double[][] place = new double[3][2];
		for (int i = 0; i < 4; i++)
		{
			int ch = "RGB".indexOf(pattern.charAt(i));
			double share = ch == 1 ? 0.5 : 1.0;
			place[ch][0] += share * (i % 2);
			place[ch][1] += share * (i / 2);
			for (int y = 0; y < planes[ch].length; y++)
			{
				for (int x = 0; x < planes[ch][0].length; x++)
					planes[ch][y][x] += (float) (share * mosaic[2 * y + i / 2][2 * x + i % 2]);
			}
		}
		// the plane point (x, y) lies at (2x + px, 2y + py) of the light
		for (int ch = 0; ch < 3; ch++)
		{
			double px = place[ch][0], py = place[ch][1];
			planeTransforms[ch] = new double[] {2 * t[0], 2 * t[1], t[0] * px + t[1] * py + t[2],
				2 * t[3], 2 * t[4], t[3] * px + t[4] * py + t[5],
				2 * t[6], 2 * t[7], t[6] * px + t[7] * py + t[8]};
		}
	}

	/** Loads the light as the calibration loads its masters, null when it fails. */
	Object[] load(final File light)
	{
		RawImageLoader loader = RawImageLoader.of(light, TalbeVik.frameTypeLabels[0]);
		loader.execute();
		try
		{
			return (Object[]) loader.get();
		}
		catch (InterruptedException | ExecutionException | CancellationException e)
		{
			ErrorReporter.report(e, "RawImageLoader");
			return null;
		}
	}

	@Override
	protected File doInBackground()
	{
		setProgress(1);
		for (int i = 0; i < lights.length && !isCancelled(); i++)
		{
			Object[] frame = load(lights[i]);
			if (frame == null)
			{
				StatusLog.log("5) INTEGRATE: " + lights[i].getName() + " could not be loaded, skipped");
				continue;
			}
			Raster raster = ((BufferedImage) frame[1]).getRaster();
			int w = raster.getWidth(), h = raster.getHeight();
			float[][][] data = new float[raster.getNumBands()][h][w];
			for (int b = 0; b < data.length; b++)
			{
				for (int y = 0; y < h; y++)
					raster.getSamples(0, y, w, 1, b, data[b][y]);
			}
			double[] t = CalibrationRegistry.registeredTransforms.get(lights[i]);
			double[][] channelTransforms = {t};
			if (drizzle == 2 && data.length == 1 && !"no".equals(cfa[i]))
			{
				String pattern = Arrays.asList(TalbeVik.bayerPatterns).contains(cfa[i]) ? cfa[i]
						: TalbeVik.bayerPatterns[0];
				float[][][] planes = new float[3][h / 2][w / 2];
				channelTransforms = new double[3][];
				bayerPlanes(data[0], pattern, t, planes, channelTransforms);
				data = planes;
			}
			if (sampleValues != null && data.length != sampleValues.length)
			{
				StatusLog.log("5) INTEGRATE: " + lights[i].getName() + " has " + data.length + " channel(s), not "
						+ sampleValues.length + ", skipped");
				continue;
			}
			// the output covers the reference frame, taken the size of the first light
			if (!drizzle(data, channelTransforms, w, h, 1 + 94 * i / lights.length, 1 + 94 * (i + 1) / lights.length))
				return null;
			if (integrated == 0)
			{
				dataType = raster.getDataBuffer().getDataType();
				bitDepth = (Integer) frame[2];
			}
			integrated++;
			StatusLog.log("5) INTEGRATE: drizzled " + lights[i].getName());
		}
		if (integrated == 0 || isCancelled())
			return null;
		String name = "integration-" + integrated + "lights-" + TalbeVik.kernelCodes[kernel] + "-" + scale + "x.tif";
		File file = CalibrationRegistry.highPrecisionSaver.save(image(), bitDepth, name, dataType, "no");
		setProgress(100);
		return file;
	}

	@Override
	protected void done()
	{
		BusyIndicator.setBusy(false);
		try
		{
			File file = get();
			if (file != null)
				StatusLog.log("5) INTEGRATE: " + integrated + " light(s) integrated into " + file);
		}
		catch (CancellationException e)
		{
			StatusLog.log("5) INTEGRATE: cancelled");
		}
		catch (InterruptedException | ExecutionException e)
		{
			ErrorReporter.report(e, "FrameStackContext");
		}
	}
}
