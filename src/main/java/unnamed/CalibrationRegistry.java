package unnamed;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.awt.GridBagLayout;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.imageio.ImageReadParam;
import javax.swing.table.DefaultTableModel;
import org.jfree.chart.ChartPanel;
import talbeVik.TalbeVik;

/**
 * The processing pipeline shared by the jobs: the frame list, the savers and the executors the
 * workers run on.
 */
public class CalibrationRegistry {

    /** The frame list of the main window, laid out like {@link TalbeVik#statisticsColumnNames}. */
    public static final DefaultTableModel frameListSource = new DefaultTableModel(TalbeVik.statisticsColumnNames, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : Object.class;
        }
    };

    /**
     * Registration transforms of the lights, by file: the row-major 3x3 projective matrix that maps
     * a point (x, y, 1) of the light to the reference frame. The register job writes them, the
     * integrate job reads them.
     */
    public static final Map<File, double[]> registeredTransforms = new ConcurrentHashMap<>();

    /*
     * Analyse stars: the detection kappa (kept equal to the kappa control of the main
     * window, 3 to 1000), and the charts container of the main window with the result text in
     * its results panel and the two charts of the last analysis.
     */
    public static class KappaSettings {
        public volatile int kappa = 20;
    }
    public static final KappaSettings kappaSettings = new KappaSettings();
    public static class KappaControls {
        /** The star analyses set it from their worker threads; the change is handed to the event thread. */
        public final SpinnerNumberModel kappaModel = new SpinnerNumberModel(kappaSettings.kappa, 3, 1000, 1) {
            @Override
            public void setValue(Object value) {
                if (SwingUtilities.isEventDispatchThread()) super.setValue(value);
                else SwingUtilities.invokeLater(() -> super.setValue(value));
            }
        };

        KappaControls() {
            kappaModel.addChangeListener(e -> kappaSettings.kappa = ((Number) kappaModel.getValue()).intValue());
        }
    }
    public static final KappaControls kappaControls = new KappaControls();
    /** Register lights: the detection kappa of its star analyses, carried from light to light. */
    public static class GlobalSettings {
        public volatile int detectionKappa = 20;
    }
    public static final GlobalSettings globalSettings = new GlobalSettings();
    public static final JTextArea resultText = new JTextArea();
    public static final JPanel resultsPanel = new JPanel();
    public static final JPanel chartsContainer = new JPanel(new GridBagLayout());
    static ChartPanel histogramChart, profileChart;
    /** chartsInitialised: the container shows charts; refreshPending: an analysis runs that will replace them. */
    static boolean chartsInitialised, refreshPending;

    /*
     * Calibrate lights. calibrationTable holds one registration row per light, in the
     * order of LightFrameCalibration's constructor: 0 light File; 1, 2 master bias File and name;
     * 3, 4 master dark; 5, 6 master flat; 7, 8 bad pixel map; 9 Boolean scale dark frames; 10
     * double[] preset dark scale factors or null. Null until a light is registered.
     */
    public static Object[][] calibrationTable;

    /** Read settings of the raw loads: the whole image, every band, no subsampling. */
    public static final ImageReadParam rawDefaults = new ImageReadParam();

    /**
     * The type key ({@link TalbeVik#frameTypeCodes}) of a frame column text: a label of
     * {@link TalbeVik#frameTypeLabels}. Any other text is taken as a key already.
     */
    static String typeOf(String frameColumnText) {
        for (int k = 0; k < TalbeVik.frameTypeLabels.length; k++) {
            if (TalbeVik.frameTypeLabels[k].equals(frameColumnText)) {
                return TalbeVik.frameTypeCodes[k];
            }
        }
        return frameColumnText;
    }

    static final FrameSaver standardSaver = new FrameSaver(false);
    static final FrameSaver highPrecisionSaver = new FrameSaver(true);

    /*
     * Workers wait on sub-workers that run on these executors. The pools grow with demand, so a
     * worker never waits on a task queued behind it in the same pool.
     */
    static ExecutorService executor;
    static ExecutorService analysisExecutor;
    static ExecutorService conversionExecutor;
    static ExecutorService medianExecutor;
    static ExecutorService noiseExecutor;

    /** Creates the executors of the pipeline and of the application. */
    public void start() {
        executor = Executors.newCachedThreadPool();
        analysisExecutor = Executors.newCachedThreadPool();
        conversionExecutor = Executors.newCachedThreadPool();
        medianExecutor = Executors.newCachedThreadPool();
        noiseExecutor = Executors.newCachedThreadPool();
        TalbeVik.executor = Executors.newCachedThreadPool();
        TalbeVik.starMapExecutor = Executors.newCachedThreadPool();
        TalbeVik.executorService = Executors.newCachedThreadPool();
    }
}
