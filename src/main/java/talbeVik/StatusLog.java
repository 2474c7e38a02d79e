package talbeVik;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The log of a session: the text area of the main window that every job writes its progress
 * lines into. Each line also goes to standard output.
 */
public class StatusLog {

    /** The log area shown in the main window. */
    public final JTextArea area = new JTextArea(12, 80);

    public StatusLog() {
        area.setEditable(false);
        area.setFont(TalbeVik.monoFont);
    }

    /** Writes one line into the log area of the session and onto standard output. */
    public static void log(String line) {
        append(line);
    }

    /** Appends one line to the log area of the session and prints it on standard output. */
    public static void append(String line) {
        System.out.println(line);
        final StatusLog session = TalbeVik.statusLog;
        if (session != null) {
            SwingUtilities.invokeLater(() -> {
                session.area.append(line + System.lineSeparator());
                session.area.setCaretPosition(session.area.getDocument().getLength());
            });
        }
    }
}
