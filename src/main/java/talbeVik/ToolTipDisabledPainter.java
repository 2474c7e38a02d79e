package talbeVik;

import java.awt.Color;

/** Nimbus background painter of disabled tooltips, in the same colours as enabled ones. */
class ToolTipDisabledPainter extends ToolTipEnabledPainter {

    ToolTipDisabledPainter(TalbeVik application, Color background, Color border) {
        super(application, background, border);
    }
}
