/*
 * Opens a URL in the user's browser through reflection, so neither BrowserLauncher nor
 * java.awt.Desktop is needed at compile time. The static initialiser tries BrowserLauncher first
 * and java.awt.Desktop second. It stores the chosen kind, the target object and the method in
 * three final fields, and openUrl then dispatches on that kind. If neither probe succeeds, the
 * kind stays NONE and openUrl returns false for every call.
 */
package com.fc2.pow2p.pgnet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * デスクトップアプリがブラウザを用いてURLを開くヘルパークラス。<br/>
 * 以下のものを順に試します。
 * <ul>
 * <li>BrowserLauncherを利用可能な場合：BrowserLauncherを利用</li>
 * <li>java.awt.Desktopを利用可能な場合：Desktopクラスを利用</li>
 * </ul>
 * <hr/>
 */
public class OpenUrlHelper {

	/**
	 * URL起動ヘルパーの種類
	 */
	private static enum UrlHelperType {
		/** java.awt.Desktop  */
		DESKTOP,
		/** edu.stanford.ejalbert.BrowserLauncher */
		BROWSERLAUNCHER,
		/** いずれも利用できない */
		NONE,
		;

	}


	private static final UrlHelperType HELPER_TYPE;
	private static final Object HELPER;
	private static final Method HELPER_METHOD;
	static {
		// The probes fill these locals, and the final fields are set only at the end, because each
		// static final field must be assigned exactly once.
		UrlHelperType urlHelperType = UrlHelperType.NONE;
		Object name = null;
		Method method = null;
			
		if (urlHelperType == UrlHelperType.NONE) {
			// BrowserLauncher
			try {
				Class<?> jedi = Class.forName("edu.stanford.ejalbert.BrowserLauncher");
				// openURLinBrowser is called on an instance, so a BrowserLauncher object is
				// created to be the invocation target.
				name = jedi.newInstance();
				if (name != null) {
					method = jedi.getDeclaredMethod("openURLinBrowser", String.class);
					if (method != null) {
						urlHelperType = UrlHelperType.BROWSERLAUNCHER;
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// その他の例外もすべてキャッチ
			}
		}
		
		if (urlHelperType == UrlHelperType.NONE) {
			// java.awt.Desktop
			try {
				Class<?> desktop = Class.forName("java.awt.Desktop");
				
				// getDesktop is static, so invoke gets a null target; an exception thrown inside
				// it arrives wrapped as InvocationTargetException and leaves the kind at NONE.
				name = desktop.getDeclaredMethod("getDesktop").invoke(null);
				if (name != null) {
					method = desktop.getDeclaredMethod("browse", URI.class);
					if (method != null) {
						urlHelperType = UrlHelperType.DESKTOP;
					}
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (ClassNotFoundException e) {
			}
		}
		


		// Clears what a half-finished probe left behind, such as a BrowserLauncher instance
		// created before its method lookup threw.
		if (urlHelperType == UrlHelperType.NONE) {
			name = null;
			method = null;
		}
		
		HELPER_TYPE = urlHelperType;
		HELPER = name;
		HELPER_METHOD = method;
	}
	
	private OpenUrlHelper() {}
	
	
	/**
	 * Returns true when the reflected call returns without throwing, and false on any caught
	 * exception or when no helper was found.
	 */
	public static boolean openUrl(String url) {
		boolean ret = false;
		switch (HELPER_TYPE) {
		case BROWSERLAUNCHER:
			try {
				HELPER_METHOD.invoke(HELPER, url);
				ret = true;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (Exception e) {
			}
			break;
		case DESKTOP:
			try {
				// Desktop.browse takes a URI, so a string that does not parse as a URI, or a null,
				// ends in a caught exception and a false result.
				HELPER_METHOD.invoke(HELPER, new URI(url));
				ret = true;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (URISyntaxException e) {
			} catch (Exception e) {
			}
			break;
		case NONE:
		default:
			ret = false;
		}
		return ret;
	}

}
