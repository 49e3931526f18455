/*
 * Registers a quit handler through the Mac MRJ API, so that a system quit request calls quitJApp
 * on the given view.
 */
package com.fc2.pow2p.pgnet;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJQuitHandler;

/**
 * OSX用の独自実装終了処理を担うクラス。<br/>
 */
public class MRJQuitManager {
	
	/** インストールを実行します。 */
	public void install(final PGNetMonitorView view) {
		// com.apple.mrj.MRJApplicationUtils を用いて終了前処理を定義
		MRJApplicationUtils.registerQuitHandler(new MRJQuitHandler() {
			@Override
			public void handleQuit() throws IllegalStateException {
				view.quitJApp();
			}
		});
	}
	
	
}
