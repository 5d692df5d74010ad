package selsavan;

/*
 * Stand-in for the outside SmartScroller class that Log uses: a small
 * replacement written from its caller. It keeps a scroll pane scrolled to
 * the end of its view as lines arrive, unless the user has scrolled away
 * from the end. Only the vertical, end-of-view use that Log makes is served.
 */

import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

public class SmartScroller implements AdjustmentListener {
	private JScrollBar bar;
	private boolean atEnd = true;
	private int lastMaximum = -1;

	public SmartScroller(JScrollPane scrollPane, int direction, int position) {
		bar = scrollPane.getVerticalScrollBar();
		bar.addAdjustmentListener(this);
		// the caret would otherwise drag the view along by itself
		Component view = scrollPane.getViewport().getView();
		if (view instanceof JTextComponent) {
			((DefaultCaret) ((JTextComponent) view).getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		BoundedRangeModel m = bar.getModel();
		if (m.getMaximum() != lastMaximum) {		// the view grew or shrank
			lastMaximum = m.getMaximum();
			if (atEnd) m.setValue(m.getMaximum() - m.getExtent());
		} else {									// the user moved the bar
			atEnd = m.getValue() + m.getExtent() >= m.getMaximum();
		}
	}
}
