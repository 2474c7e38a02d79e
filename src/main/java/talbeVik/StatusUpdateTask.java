/*
 * Each timer tick reads the used heap and the process CPU load, formats both as text off the event
 * thread, then hands only the label updates to the event thread.
 */
package talbeVik;

import java.util.TimerTask;
import javax.swing.SwingUtilities;

/** The 250 ms status timer: memory and processor load into the status labels of the window. */
class StatusUpdateTask extends TimerTask {

    final TalbeVik application;

    StatusUpdateTask(TalbeVik application) {
        this.application = application;
    }

    @Override
    public void run() {
        Runtime runtime = Runtime.getRuntime();
        double usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024.0D / 1024.0D;
        // A negative load, reported when unavailable, shows as 0; a fraction of 0.125 becomes 12.5
        // %.
        double cpuLoad = Math.max(0.0D, TalbeVik.osMXBean.getProcessCpuLoad()) * 100.0D;
        final String memory = "memory: " + TalbeVik.integerFormat.format(usedMb) + " / "
                + TalbeVik.integerFormat.format(TalbeVik.maxMemoryMb) + " MB";
        final String cpu = "CPU: " + TalbeVik.oneDecimalFormat.format(cpuLoad) + " % of "
                + TalbeVik.cpuCount + " processors";
        // Swing labels are changed only on the event thread.
        SwingUtilities.invokeLater(() -> {
            application.memoryLabel.setText(memory);
            application.cpuLabel.setText(cpu);
        });
    }
}
