package talbeVik;

/**
 * Runs on the event thread after the constructor has built the window and started the pipeline:
 * shows the window and logs what the program runs on.
 */
class DeferredInitTask implements Runnable {

    final TalbeVik application;

    DeferredInitTask(TalbeVik application) {
        this.application = application;
    }

    @Override
    public void run() {
        TalbeVik.mainFrame.setVisible(true);
        TalbeVik.mainSplitPane.setDividerLocation(0.6);
        StatusLog.log("1) START: TalbeVik started with " + TalbeVik.cpuCount + " processors, "
                + TalbeVik.integerFormat.format(TalbeVik.maxMemoryMb) + " MB of memory, working folder "
                + unnamed.StartupConfig.workingFolder);
    }
}
