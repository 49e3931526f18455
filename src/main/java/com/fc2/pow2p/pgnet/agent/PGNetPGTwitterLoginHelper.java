/*
 * Runs OAuth token handling off the caller's thread: doExecute stores a controller, token and
 * verifier and wakes the run loop, which copies them, calls processOauthToken on a new thread and
 * clears the fields. Requests are ignored before run starts and after notifyStop.
 */
package com.fc2.pow2p.pgnet.agent;

import com.fc2.pow2p.pgnet.PGNetAgent;
import com.fc2.pow2p.pgnet.PGNetController;

public class PGNetPGTwitterLoginHelper extends PGNetAgent {
	private boolean running;
	private PGNetController c = null;
	private String tok = null;
	private String ver = null;
	
	@Override
	public synchronized void run() {
		this.running = true;
		while(running) {
			try{
				this.wait();
				if (!running) {
					break;
				}
				
				final PGNetController c = this.c;
				final String tok = this.tok;
				final String ver = this.ver;
				
				if (c != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							c.processOauthToken(tok, ver);
						}
					}).start();
				}
				this.c = null;
				this.tok = null;
				this.ver = null;
				
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	protected synchronized void notifyStop() {
		this.running = false;
		notifyAll();
	}
	
	/**
	 * If called twice before run wakes, only the later request is kept.
	 */
	public synchronized void doExecute(
			PGNetController c,
			String tok,
			String ver
	) {
		if (!running) {
			return;
		}
		
		this.c = c;
		this.tok = tok;
		this.ver = ver;
		
		notifyAll();
	}
	
}
