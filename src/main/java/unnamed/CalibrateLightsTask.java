package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.SwingWorker;
import talbeVik.StatusLog;
import talbeVik.TalbeVik;

/**
 * The "calibrate" control of the main window: calibrates every selected light of the frame
 * table against the table's master bias, master dark, master flat and bad pixel map (the first
 * selected row of each) and saves it into the working folder as the light's name with
 * "_calibrated.tif". The result is the list of the saved files.
 */
public class CalibrateLightsTask extends SwingWorker {

    /** The range of the fitted dark scale factors. */
    static final double scaleMin = 0.0, scaleMax = 2.0;
    /** Crop margins (left, right, top, bottom) of the negative count of the adaptive pedestal. */
    static final int[] cropMargins = {0, 0, 0, 0};

    private final boolean scaleDarkFrames;
    private final boolean adaptivePedestal;

    CalibrateLightsTask(boolean scaleDarkFrames, boolean adaptivePedestal) {
        this.scaleDarkFrames = scaleDarkFrames;
        this.adaptivePedestal = adaptivePedestal;
    }

    /** Starts a run from the control; the control stays disabled until the run ends. */
    public static void start(boolean scaleDarkFrames, boolean adaptivePedestal) {
        TalbeVik.calibrateButton.setEnabled(false);
        BusyIndicator.setBusy(true);
        TalbeVik.executorService.submit(new CalibrateLightsTask(scaleDarkFrames, adaptivePedestal));
    }

    @Override
    protected Object doInBackground() throws Exception {
        Object[][] frameList = FrameListBuilder.build(CalibrationRegistry.frameListSource);
        // the masters by type key index: 9 bias, 8 dark, 7 flat, 6 bad pixel map
        File[] masters = new File[10];
        List<Object[]> lights = new ArrayList<>();
        for (Object[] row : frameList) {
            if (!Boolean.TRUE.equals(row[0])) {
                continue;
            }
            String type = CalibrationRegistry.typeOf((String) row[1]);
            for (int k = 6; k <= 9; k++) {
                if (type.equals(TalbeVik.frameTypeCodes[k]) && masters[k] == null) {
                    masters[k] = (File) row[2];
                }
            }
            if (type.equals(TalbeVik.frameTypeCodes[0])) {
                lights.add(row);
            }
        }
        StatusLog.log("2) CALIBRATE: calibrating " + lights.size() + " light frame(s)...");
        List<File> saved = new ArrayList<>();
        for (Object[] row : lights) {
            File lightFile = (File) row[2];
            register(new Object[] {lightFile, masters[9], nameOf(masters[9]), masters[8], nameOf(masters[8]), masters[7],
                nameOf(masters[7]), masters[6], nameOf(masters[6]), scaleDarkFrames, null});
            Object[] details = LightFrameCalibration.findCalibrationDetails(lightFile);
            Object[] light = load(lightFile);
            LightFrameCalibration calibration = new LightFrameCalibration(light, (File) details[1], (String) details[2],
                (File) details[3], (String) details[4], (File) details[5], (String) details[6], (File) details[7],
                (String) details[8], (Boolean) details[9], (double[]) details[10], lightFile.getName(), scaleMin, scaleMax,
                adaptivePedestal, cropMargins) {
                @Override
                protected Object doInBackground() {
                    super.doInBackground();
                    // Progress reaches 25 once every master fits the light. The conversion to
                    // floats may have replaced the frame object, so the calibrated one is passed on.
                    return getProgress() >= 25 && !isCancelled() ? this.lightFrame : null;
                }
            };
            calibration.addPropertyChangeListener(event -> {
                if ("progress".equals(event.getPropertyName())) {
                    TalbeVik.mainProgressBar.setValue((Integer) event.getNewValue());
                }
            });
            CalibrationRegistry.executor.submit(calibration);
            Object[] calibrated = (Object[]) calibration.get();
            if (calibrated == null) {
                StatusLog.log("2) CALIBRATE: light frame not calibrated: " + lightFile);
                continue;
            }
            BufferedImage image = (BufferedImage) calibrated[1];
            int dataType = image.getRaster().getDataBuffer().getDataType();
            FrameSaver saver = dataType == DataBuffer.TYPE_FLOAT ? CalibrationRegistry.highPrecisionSaver : CalibrationRegistry.standardSaver;
            String name = lightFile.getName();
            name = (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + "_calibrated.tif";
            File file = saver.save(image, (Integer) calibrated[2], name, dataType, (String) row[15]);
            if (file != null) {
                saved.add(file);
            }
        }
        StatusLog.log("2) CALIBRATE: calibrated and saved " + saved.size() + " of " + lights.size() + " light frame(s)");
        return saved;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException | java.util.concurrent.CancellationException e) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "CalibrateLightsTask");
        }
        BusyIndicator.setBusy(false);
        TalbeVik.calibrateButton.setEnabled(true);
    }

    private static String nameOf(File file) {
        return file == null ? null : file.getName();
    }

    /** Puts the registration row of a light into CalibrationRegistry.calibrationTable, in place of an older one. */
    private static void register(Object[] row) {
        Object[][] table = CalibrationRegistry.calibrationTable == null ? new Object[0][] : CalibrationRegistry.calibrationTable;
        for (int i = 0; i < table.length; i++) {
            if (row[0].equals(table[i][0])) {
                table[i] = row;
                return;
            }
        }
        table = Arrays.copyOf(table, table.length + 1);
        table[table.length - 1] = row;
        CalibrationRegistry.calibrationTable = table;
    }

    /** Loads a light the way LightFrameCalibration loads its masters. */
    private static Object[] load(File lightFile) throws Exception {
        RawImageLoader rawImageLoader = RawImageLoader.of(lightFile, TalbeVik.frameTypeLabels[0]);
        CalibrationRegistry.executor.submit(rawImageLoader);
        return (Object[]) rawImageLoader.get();
    }
}
