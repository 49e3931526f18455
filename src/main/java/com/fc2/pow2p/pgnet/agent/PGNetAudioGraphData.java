/*
 * Feeds the audio graph one peak per second. setData records a peak with the latest median and
 * RMS, then hands the whole peak history to the controller. run wakes each second and, if no
 * setData has come for over a second, writes a zero peak for the current whole second so the graph
 * keeps moving. setData calls made while run is not looping are dropped.
 */
package com.fc2.pow2p.pgnet.agent;

import com.fc2.pow2p.pgnet.PGNetAgent;
import com.fc2.pow2p.pgnet.PGNetController;

public class PGNetAudioGraphData extends PGNetAgent {

	private final PGNetController controller;
	
	/**
	 * Stays at Long.MAX_VALUE until the first setData, so run writes no filler peaks before real
	 * data arrives.
	 */
	private long nextTimeStamp = Long.MAX_VALUE;
	private double median = 1.0;
	private double rms = 1.0;
	private final PGNetPeakData peakData = new PGNetPeakData(MAX_QUEUE_SIZE);
	
	private static final int MAX_QUEUE_SIZE = 300;
	
	private final double snThreshold;
	private volatile boolean running;
	
	public PGNetAudioGraphData(PGNetController controller, double snThreshold) {
		this.controller = controller;
		this.snThreshold = snThreshold;
	}
	
	@Override
	public void run(){
		
		running = true;
		
		try{
			while( running ){
				final long current = System.currentTimeMillis();
				
				if( current > nextTimeStamp ){
					setDataInternal(current / 1000L * 1000L, 0.0);
				}
				
				sleep(1000L);
			}
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
	
	protected void notifyStop(){
		running = false;
	}
	
	public void setData(long timeStamp, double median, double rms, double maxAmp)
	{
		if( ! running ){
			return;
		}
		
		this.median = median;
		this.rms = rms;
		
		setDataInternal(timeStamp, maxAmp);

		nextTimeStamp = System.currentTimeMillis() + 1000L;
	}
	
	private void setDataInternal(long timeStamp, double maxAmp)
	{
		peakData.setPeak(timeStamp, maxAmp);
		controller.updateAudioGraph(peakData, median, rms, snThreshold);
	}
	
	public void setDefaultAttribute(PGNetPeakData.DataAttribute attribute)
	{
		peakData.setDefaultAttribute(attribute);
	}
	
	public void setPeakAttribute(long timeStamp, PGNetPeakData.DataAttribute attribute)
	{
		peakData.setAttribute(timeStamp, attribute);
	}
	
}
