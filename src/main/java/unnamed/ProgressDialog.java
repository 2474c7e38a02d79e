/*
 * Shows a non-modal dialog with a message and an endlessly running bar as soon as it is built;
 * setMessage and close queue their changes on the event thread with invokeLater.
 */
package unnamed;

import java.awt.BorderLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** A small window with a message and a running bar while a long task works. */
class ProgressDialog {

    final JDialog dialog;
    final JLabel messageLabel;

    ProgressDialog(String message, JFrame owner) {
        dialog = new JDialog(owner, "TalbeVik", false);
        messageLabel = new JLabel(message);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        dialog.add(messageLabel, BorderLayout.CENTER);
        dialog.add(bar, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Repacks after the new text is set, so the dialog resizes to fit a longer or shorter message.
     */
    void setMessage(final String message) {
        SwingUtilities.invokeLater(() -> {
            messageLabel.setText(message);
            dialog.pack();
        });
    }

    /**
     * Queued behind any pending setMessage update, since invokeLater runs tasks in the order they
     * were submitted.
     */
    void close() {
        SwingUtilities.invokeLater(dialog::dispose);
    }
}
