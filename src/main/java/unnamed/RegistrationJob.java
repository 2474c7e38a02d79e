package unnamed;

import talbeVik.StatusLog;
import talbeVik.TalbeVik;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * The register job of the main window: loads every light of the frame table, analyses its stars
 * (StarAnalysisTask2), then builds the quality and the alignment descriptors of the lights with
 * stars enough (RegistrationWorker). Each light's RMS and matched stars go into the table and the
 * log, its transform into CalibrationRegistry.registeredTransforms for the integration.
 */
public class RegistrationJob extends SwingWorker<Object[], Void>
{
	// defaults of the options the main window does not show (fit window and search radius as the
	// analyse stars control uses them)
	static final int STAR_LIMIT = 500, FIT_WINDOW = 32, SEARCH_RADIUS = 8;
	static final float TOLERANCE = 0.02f;
	static final int SAMPLE_COUNT = 40, WINDOW_SIZE = 3;

	private final String shape;
	private final List<File> lights = new ArrayList<>();

	/** Takes the lights of the table; runs on the event thread. The control stays disabled until the run ends. */
	public RegistrationJob(String shape)
	{
		this.shape = shape;
		TalbeVik.registerButton.setEnabled(false);
		BusyIndicator.setBusy(true);
		for (int i = 0; i < CalibrationRegistry.frameListSource.getRowCount(); i++)
		{
			if (CalibrationRegistry.typeOf((String) CalibrationRegistry.frameListSource.getValueAt(i, 1)).equals(TalbeVik.frameTypeCodes[0]))
			{
				// transforms of an earlier run may point to another reference
				lights.add((File) CalibrationRegistry.frameListSource.getValueAt(i, 2));
				CalibrationRegistry.registeredTransforms.remove(lights.get(lights.size() - 1));
			}
		}
	}

	@Override
	protected Object[] doInBackground() throws Exception
	{
		StatusLog.log("4) REGISTER: registering " + lights.size() + " light(s) with " + shape + "...");
		List<Object[]> frames = new ArrayList<>();
		for (File file : lights)
		{
			RawImageLoader loader = RawImageLoader.of(file, TalbeVik.frameTypeLabels[0]);
			Object[] frame = (Object[]) waitFor(loader, CalibrationRegistry.conversionExecutor);
			Object[][] rows = null;
			if (frame != null)
			{
				StarAnalysisTask2 analysis = new StarAnalysisTask2(frame, false, CalibrationRegistry.globalSettings.detectionKappa,
					file.getName(), true, STAR_LIMIT, false, FIT_WINDOW, true, SEARCH_RADIUS);
				analysis.addPropertyChangeListener(analysis);
				rows = (Object[][]) waitFor(analysis, CalibrationRegistry.analysisExecutor);
			}
			if (rows == null) StatusLog.log("4) REGISTER: " + file.getName() + ": not analysed, not registered");
			else if (((double[][]) rows[0][1]).length == 0) StatusLog.log("4) REGISTER: " + file.getName() + ": too few stars, not registered");
			else frames.add(rows[0]);
		}
		if (frames.isEmpty()) return null;
		Object[] registered = frames.toArray();
		ProcessingState.descriptorsFailed = false;
		RegistrationWorker quality = new RegistrationWorker(registered, true, null, false, false, false, null, false,
			null, null, shape, TOLERANCE, SAMPLE_COUNT, WINDOW_SIZE, "register lights");
		quality.addPropertyChangeListener(quality);
		Object[] qualityDescriptors = (Object[]) waitFor(quality, CalibrationRegistry.executor);
		if (qualityDescriptors == null) return null;
		RegistrationWorker alignment = new RegistrationWorker(registered, false, qualityDescriptors, false, false, false,
			null, false, StartupConfig.workingFolder.getPath(), "registration.txt", shape, TOLERANCE, SAMPLE_COUNT,
			WINDOW_SIZE, "register lights");
		alignment.addPropertyChangeListener(alignment);
		return (Object[]) waitFor(alignment, CalibrationRegistry.executor);
	}

	/** Runs the worker on the executor and gives its result, null when it failed or was cancelled. */
	private static Object waitFor(SwingWorker worker, ExecutorService executor)
	{
		Future<?> run = executor.submit(worker);
		try
		{
			run.get();
			return worker.get();
		}
		catch (Exception ex)
		{
			if (!worker.isCancelled()) ErrorReporter.report(ex, worker.getClass().getSimpleName());
			return null;
		}
	}

	/** Puts the registration of each light into the table, the log and the transforms. */
	@Override
	protected void done()
	{
		Object[] d = null;
		try {d = get();}
		catch (Exception ex) {ErrorReporter.report(ex, "RegistrationJob");}
		BusyIndicator.setBusy(false);
		TalbeVik.registerButton.setEnabled(true);
		if (d == null)
		{
			StatusLog.log("4) REGISTER: " + (ProcessingState.descriptorsFailed ? "the registration descriptors could not be built"
				: "no light registered"));
			return;
		}
		File[] files = (File[]) d[1];
		double[][] transforms = (double[][]) d[3];
		StatusLog.log("4) REGISTER: " + d[0] + ", reference " + files[(Integer) d[2]].getName() + ", score " + d[11]);
		for (int i = 0; i < files.length; i++)
		{
			if (transforms[i] == null)
			{
				setRegistrationCell(files[i], "-");
				StatusLog.log("4) REGISTER: " + files[i].getName() + ": not registered, no match to the reference");
				continue;
			}
			double[] h = transforms[i];
			double rms = ((double[]) d[4])[i];
			int stars = ((int[]) d[5])[i];
			CalibrationRegistry.registeredTransforms.put(files[i], h);
			setRegistrationCell(files[i], NumberFormatter.format(rms, 3) + " - " + stars);
			StringBuilder text = new StringBuilder();
			for (double v : h) text.append(text.length() == 0 ? "" : ", ").append(NumberFormatter.format(v, 6));
			StatusLog.log("4) REGISTER: " + files[i].getName() + ": RMS " + NumberFormatter.format(rms, 3) + " px, "
				+ stars + " stars, rotation " + NumberFormatter.format(Math.toDegrees(Math.atan2(h[3], h[0])), 3)
				+ " deg, translation " + NumberFormatter.format(h[2], 3) + ", " + NumberFormatter.format(h[5], 3)
				+ ", transform [" + text + "]");
		}
	}

	/** Writes the "Registration RMS - #stars" cell of the file's rows. */
	private static void setRegistrationCell(File file, String text)
	{
		for (int row = 0; row < CalibrationRegistry.frameListSource.getRowCount(); row++)
			if (file.equals(CalibrationRegistry.frameListSource.getValueAt(row, 2)))
				CalibrationRegistry.frameListSource.setValueAt(text, row, 11);
	}
}
