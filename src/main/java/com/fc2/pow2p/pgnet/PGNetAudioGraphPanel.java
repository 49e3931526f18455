/*
 * Draws a scrolling bar graph of peak values from a PGNetPeakData map onto a Swing panel.
 * updateAudioGraph stores the map, the average and the threshold only on every second call, then
 * asks for a repaint. paintComponent reads those fields and draws the background, the vertical
 * guide lines, a one-unit line, the threshold line and the axes. It then draws one vertical line
 * per map entry, starting from the last key at the left edge, coloured by the entry's attribute.
 */
package com.fc2.pow2p.pgnet;

import com.fc2.pow2p.pgnet.agent.PGNetPeakData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JPanel;

public class PGNetAudioGraphPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final Color GRAPH_BG_COLOR = new Color(234, 234, 234);
	private static final Color GRAPH_AXIS_COLOR = new Color(192, 192, 192);
	private static final Color GRAPH_LINE_COLOR = new Color(64, 64, 64, 255);
	private static final Color GRAPH_ACTIVE_LINE_COLOR = new Color(64, 64, 64, 128);
	private static final Color GRAPH_INACTIVE_LINE_COLOR = new Color(64, 64, 64, 64);
	private static final Color GRAPH_PEAK_LINE_COLOR = new Color(0, 192, 255, 255);
	private static final Color GRAPH_NOISE_LINE_COLOR = new Color(255, 0, 0, 64);
	private static final Color GRAPH_ERROR_LINE_COLOR = new Color(255, 0, 0, 128);

	/**
	 * Only calls where the counter is a multiple of this value store new data, so with 2 every
	 * other update is dropped.
	 */
	private static final int DRAW_INTERVAL = 2;

	private int counter = 0;
	/**
	 * Peak values are divided by this when drawn, so it sets what one vertical unit means.
	 */
	private double median = 1.0;
	private PGNetPeakData peakMap = null;
	private double snThreshold;

	public PGNetAudioGraphPanel() { }

	public void updateAudioGraph(PGNetPeakData peakMap, double ave, double rms, double signalThreshold) {

		// The post-increment tests the old value: call 1 (counter 0) draws, call 2 (counter 1)
		// returns, call 3 (counter 2) draws.
		if ((counter++) % DRAW_INTERVAL != 0) { return; }

		this.median = ave;
		this.peakMap = peakMap;
		this.snThreshold = signalThreshold;

		this.repaint();

	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (peakMap == null || peakMap.isEmpty()) { return; }

		Graphics2D g2 = (Graphics2D) g;

		/* Absolute Height / Width */
		Dimension s = getSize();
		int H = s.height;
		int W = s.width;

		/* fill background. */
		g2.setColor(GRAPH_BG_COLOR);
		g2.fillRect(2, 2, W - 4, H - 4);

		/* draw second div. */
		g2.setColor(GRAPH_AXIS_COLOR);
		g2.setStroke(new BasicStroke(1.0f));
		// Guide lines start at x=70 and repeat every 60 px while below W-10; for example, W=200
		// gives lines at x=70 and x=130.
		for (int xpos = 70; xpos < W - 10; xpos += 60) {
			g2.drawLine(xpos, H - 10, xpos, 10);
		}

		/* Draw area Height / Width */
		int YY = H - 10 - 10;
		int YW = W - 10 - 10;

		/* volume threshold */
		final float yscale = 0.5f;
		// The drawing height is split into 20 units; for example, H=220 gives YY=200 and vdiv=10,
		// and a threshold of 3.0 puts the threshold line at y=220-10-30=180.
		double vdiv = YY / 20.0;
		double vthresh = vdiv * snThreshold;

		g2.setStroke(new BasicStroke(yscale));
		int yunit =  H - 10 - (int) vdiv;
		g2.drawLine(10, yunit, W - 10, yunit);
		int ythresh =  H - 10 - (int)vthresh;
		g2.drawLine(10, ythresh, W - 10, ythresh);

		/* Draw caliblation. */
		g2.setColor(GRAPH_LINE_COLOR);
		g2.setStroke(new BasicStroke(2.0f));
		g2.drawLine(10,  H - 10, W - 10, H - 10);
		g2.drawLine(10,  H - 10, 10, 10);

		/* draw volume data */
		int size0 = peakMap.size();
		// Each entry gets one pixel column, so no more entries are drawn than the drawing area is
		// wide.
		int size = (YW > size0) ? size0 : YW;
		int xx;

		g2.setStroke(new BasicStroke(1.0f));

		// The keys are copied into a list so the loop can walk them backwards from the last key.
		LinkedList<Object> tmList = new LinkedList<Object>(peakMap.keySet());
		ListIterator<Object> iter = tmList.listIterator(tmList.size());

		int dx = 0;
		xx = 10;

		int yy = H - 11;
		while (iter.hasPrevious() && dx < size) {

			Object tm = iter.previous();
			PGNetPeakData.PeakData peak = peakMap.get(tm);
			// Height is the peak-to-average ratio times the unit height; for example, a peak twice
			// the average with vdiv=10 gives 20 px.
			double v0 = ((peak.peakValue / median) * vdiv);
			int v1 = (int) v0;

			// A height that truncates to 0 draws nothing, but x still advances, which leaves a
			// gap.
			if (v1 != 0) {

				if (v1 > YY) { v1 = YY; }

				switch (peak.dataAttribute) {

					case ACTIVE:
						g2.setColor(GRAPH_ACTIVE_LINE_COLOR);
						break;

					case PEAK:
						g2.setColor(GRAPH_PEAK_LINE_COLOR);
						break;

					case NOISE:
						g2.setColor(GRAPH_NOISE_LINE_COLOR);
						break;

					case ERROR:
						g2.setColor(GRAPH_ERROR_LINE_COLOR);
						break;

					default:
						g2.setColor(GRAPH_INACTIVE_LINE_COLOR);

				}

				// Each line runs from just above the x-axis (H-11) up to height v1.
				g2.drawLine(xx, yy, xx, H - v1 - 10);

			}

			dx++;
			xx++;

		}

	}

}
