/*
 * Logs the message text at once, then builds a modeless dialog on the Swing event thread that
 * shows the text area read-only, centred on the main frame, with an OK button that disposes it.
 */
package unnamed;

import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import talbeVik.StatusLog;
import talbeVik.TalbeVik;

/** Shows a message text in a window that does not block the program; the text is logged too. */
class CalibrationMessageDialog {

    JDialog dialog;

    void show(final JTextArea text) {
        StatusLog.log(text.getText());
        // The text area is changed and the window built here, on the event thread, because these
        // are Swing components.
        SwingUtilities.invokeLater(() -> {
            text.setEditable(false);
            dialog = new JDialog(TalbeVik.mainFrame, "TalbeVik", false);
            JButton ok = new JButton("OK");
            ok.addActionListener(e -> dialog.dispose());
            dialog.add(new JScrollPane(text), BorderLayout.CENTER);
            dialog.add(ok, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(TalbeVik.mainFrame);
            dialog.setVisible(true);
        });
    }

    void showMessage(JTextArea text) {
        show(text);
    }
}
