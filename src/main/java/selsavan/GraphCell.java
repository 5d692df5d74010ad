/*
 * Holds a chart's title, axis legends, series and point counts and index. The chart itself is
 * wrapped into a panel later.
 */
package selsavan;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;

class GraphCell {
	String title;
	String XLegend, YLegend1, YLegend2, YLegend3;
	public int points = 0;
	public int series = 1;
	public int index;
	
	JPanel panel;
	
	boolean grayoutPending = false;
	boolean hidePending = false;
	
	GraphCell (int series, int points, int index, String title,
			String XLegend, String YLegend1, String YLegend2, String YLegend3) {
		this.title   = title;
		this.XLegend = XLegend;
		this.YLegend1 = YLegend1;
		this.YLegend2 = YLegend2;
		this.YLegend3 = YLegend3;
		this.points = points;
		this.series = series;
		this.index = index;
	}
	
	/**
	 * panel is null until this runs, so it must be called before setVisibility.
	 */
	void setGraphCell (ChartPanel graph) {
		panel = new JPanel(new BorderLayout());
		panel.add(graph, BorderLayout.CENTER);
	}
	
	void setVisibility(boolean show) {
		if (show == false)
			panel.setVisible(false);
		else
			panel.setVisible(true);
	}
}
