/*
 * Fills the tooltip area with the background colour, then outlines it in the border colour; both
 * colours are fixed at construction.
 */
package talbeVik;

import java.awt.Color;
import java.awt.Graphics2D;
import javax.swing.JComponent;
import javax.swing.Painter;

/** Nimbus background painter of enabled tooltips: a filled background with a border. */
class ToolTipEnabledPainter implements Painter<JComponent> {

    final TalbeVik application;
    final Color background;
    final Color border;

    ToolTipEnabledPainter(TalbeVik application, Color background, Color border) {
        this.application = application;
        this.background = background;
        this.border = border;
    }

    @Override
    public void paint(Graphics2D g, JComponent component, int width, int height) {
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(border);
        // drawRect spans width + 1 pixels, so the minus one keeps the right and bottom edges of
        // the outline inside the component.
        g.drawRect(0, 0, width - 1, height - 1);
    }
}
