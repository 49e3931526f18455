/*
 * A thread base class for monitoring agents that observe the controller and call notifyStop when
 * update receives the controller's CMD_STOP object.
 */
package com.fc2.pow2p.pgnet;

import java.util.Observable;
import java.util.Observer;

/**
 * コントローラからの通知を受けて動作する監視エージェント。
 *
 */
public abstract class PGNetAgent extends Thread implements Observer {
	
    /** コントローラから停止命令を受けたときに呼ばれるメソッド。*/
    abstract protected void notifyStop();

	@Override
	public void update(Observable o, Object arg) {
		if (arg == PGNetController.CMD_STOP) {
			notifyStop();
		}
	}

}
