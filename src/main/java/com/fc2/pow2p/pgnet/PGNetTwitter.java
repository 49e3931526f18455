/*
 * Holds one twitter4j client for the controller and tracks login state in its fields. Each login
 * path builds an authorized client, checks it by fetching the screen name, stores the credentials,
 * and reports the outcome through controller.twitterStateChanged. An HTTP 401 clears the
 * credentials both here and in the controller, while other failures keep the key and secret with
 * no client. Running as a thread, the class retries login every 30 seconds while a key is held
 * without a client. AuthManager obtains the OAuth request token and the authorization URL. The
 * posting, search and timeline calls wrap TwitterException in PGTwitterException with a retryable
 * flag.
 */
package com.fc2.pow2p.pgnet;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * PGNetTwitter implements access to Twitter APIs.
 */
public class PGNetTwitter extends Thread {
	private final static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private final static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * Both login overloads return one of these values, alongside the state passed to the
	 * controller.
	 */
	public enum LoginState {
		SUCCESS,
		ALREADY_LOGGED_IN,
		AUTHORIZATION_ERROR,
		FAILED
	}
	
	/**
	 * Wraps a TwitterException, delegates every accessor to it, and adds the retryable flag that
	 * callers read through isRetryable.
	 */
	public static class PGTwitterException extends Exception {
		/**
		 * Serial Version UID
		 */
		private static final long serialVersionUID = 1L;

		private final TwitterException baseException;
		
		public PGTwitterException(TwitterException baseException,
				boolean retryable) {
			super(baseException);
			this.baseException = baseException;
			this.retryable = retryable;
		}
		
		private final boolean retryable;
		
		public boolean isRetryable() {
			return retryable;
		}
		
		public boolean exceededRateLimitation() {
			return baseException.exceededRateLimitation();
		}

		public int getAccessLevel() {
			return baseException.getAccessLevel();
		}

		public String getErrorMessage() {
			return baseException.getErrorMessage();
		}

		public String getExceptionCode() {
			return baseException.getExceptionCode();
		}

		public RateLimitStatus getFeatureSpecificRateLimitStatus() {
			return baseException.getFeatureSpecificRateLimitStatus();
		}

		public String getLocalizedMessage() {
			return baseException.getLocalizedMessage();
		}

		public String getMessage() {
			return baseException.getMessage();
		}

		public RateLimitStatus getRateLimitStatus() {
			return baseException.getRateLimitStatus();
		}

		public String getRequestPath() {
			return baseException.getRequestPath();
		}

		public int getRetryAfter() {
			return baseException.getRetryAfter();
		}

		public int getStatusCode() {
			return baseException.getStatusCode();
		}

		/**
		 * The cause is set on the wrapped exception, not on this wrapper.
		 */
		public Throwable initCause(Throwable cause) {
			return baseException.initCause(cause);
		}

		public boolean isCausedByNetworkIssue() {
			return baseException.isCausedByNetworkIssue();
		}

		public boolean isErrorMessageAvailable() {
			return baseException.isErrorMessageAvailable();
		}

		public String toString() {
			return baseException.toString();
		}
	};
	
	private transient PGNetTwitterHelper helper = PGNetTwitterHelper.getInstance(CONSUMER_KEY, CONSUMER_SECRET);
	private transient Twitter twitter = null;
	private String screenName = null;
	private String loginScreenName = null;
	private final PGNetController controller;
	/**
	 * Cleared by quiesce to end the retry loop in run.
	 */
	private boolean runnable = false;
	/**
	 * A non-null accessKey with a null twitter is the state in which run retries the login.
	 */
	private String accessKey;
	private String accessSecret;
	
	public PGNetTwitter(PGNetController controller) {
		this.controller = controller;
	}

	/**
	 * Each pass sleeps 30 seconds, so a retry happens at most twice a minute.
	 */
	public void run() {
		runnable = true;
		
		while (runnable) {
			if (accessKey != null && twitter == null)
				retryLogin();
			
			try {
				// The interrupt from quiesce ends this sleep early, and the loop then exits
				// because runnable is false.
				sleep(30000);	// 30 sec
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * A null client or an authorization exception drops the credentials for good. A non-401
	 * TwitterException, or any other exception, leaves the key in place so the next pass tries
	 * again.
	 */
	private void retryLogin() {
		Twitter twitter = null;

		try {
			twitter = helper.getAuthorizedTwitter(accessKey, accessSecret);
		} catch (PGNetTwitterHelper.TwitterAuthorizationException e) {
			// We can't do anything to recover TwitterAuth exception
		}

		if (twitter == null) {
			clearPrivateVariables();
			controller.clearAccessKeyAndSecret();
			controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_OUT, null, false);			
			return;
		}

		try {
			String screenName = twitter.getScreenName();
			setPrivateVariables(accessKey, accessSecret, twitter, screenName, screenName);
			controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_IN, this, true);
		} catch (TwitterException e) {
			if (e.getStatusCode() != 401) {
				return;
			}

			clearPrivateVariables();
			controller.clearAccessKeyAndSecret();
			controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_OUT, null, false);			
		} catch (Exception e) {
			// We can't do anything more
		}
	}
	
	/**
	 * Setting the flag before interrupting ensures that the woken loop sees false and exits.
	 */
	public void quiesce() {
		runnable = false;
		this.interrupt();
	}

	/**
	 * AuthManager is a helper to authorize Twitter access.
	 */
	public class AuthManager {
		private transient Twitter authConn;
		private transient RequestToken requestToken;
		private transient AccessToken temporaryAccessToken = null;

		/**
		 * The OAuth callback points at the local HTTP server on the given port. If the request
		 * token cannot be obtained, it stays null and getAuthorizationUrl returns null.
		 */
		public AuthManager(int port) {
			authConn = helper.getAutorizingTwitter();

			try {
				requestToken = authConn.getOAuthRequestToken("http://localhost:" + port + "/cgi-bin/twitter/authorized.php");
			} catch (TwitterException e) {
				e.printStackTrace();
				requestToken = null;
			}
		}
		
		/**
		 * Return authorization URL or null if failed.
		 * @return Authorization URL
		 */
		public String getAuthorizationUrl() {
			if (requestToken == null) return null;
			
			return requestToken.getAuthorizationURL();
		}

		public void setTemporaryAccessToken(AccessToken accessToken) {
			this.temporaryAccessToken = accessToken;
		}
		
		public AccessToken getTemporaryAccessToken() {
			return this.temporaryAccessToken;
		}
		
		/**
		 * Exchanges the verifier code for an access token, or returns null when the exchange
		 * fails.
		 */
		protected AccessToken getAccessToken(String code) {
			try {
				return authConn.getOAuthAccessToken(requestToken, code);
			} catch (TwitterException e) {
				return null;
			}
		}
	}
	
	/**
	 * The confirmation dialog is shown before the state change. A non-401 failure stores the key
	 * and secret with a null client, so run retries the login later; a 401 clears them.
	 */
	public LoginState login(AccessToken accessToken, String accessKey, String accessSecret) {
		Twitter twitter = helper.getAuthorizedTwitter(accessToken);
		
		try {
			String screenName = twitter.getScreenName();
			controller.showAuthLinkOkDialog();
			setPrivateVariables(accessKey, accessSecret, twitter, screenName, screenName);
			controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_IN, this, true);
			return LoginState.SUCCESS;
		} catch (TwitterException e) {
			if (e.getStatusCode() != 401) {
				setPrivateVariables(accessKey, accessSecret, null, null, null);
				controller.twitterStateChanged(PGNetController.TwitterState.ERROR, null, true);
				return LoginState.FAILED;
 			}

			clearPrivateVariables();
			controller.clearAccessKeyAndSecret();
			controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_OUT, null, false);			
			return LoginState.AUTHORIZATION_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			setPrivateVariables(accessKey, accessSecret, null, null, null);
			controller.twitterStateChanged(PGNetController.TwitterState.ERROR, null, true);
			return LoginState.FAILED;
		}
	}

	private void setPrivateVariables(String accessKey, String accessSecret,
			Twitter twitter, String screenName, String loginScreenName) {
		this.accessKey = accessKey;
		this.accessSecret = accessSecret;
		this.twitter = twitter;
		this.screenName = screenName;
		this.loginScreenName = loginScreenName;
	}

	// loginScreenName is kept
	private void clearPrivateVariables() {
		accessKey = null;
		accessSecret = null;
		twitter = null;
		screenName = null;
	}
	
	/**
	 * Delegates to the helper.
	 */
	public String encrypt(String plainText) {
		return helper.encrypt(plainText);
	}
	
	/**
	 * Returns ALREADY_LOGGED_IN whenever a screen name is held. Null or empty credentials are
	 * treated as an authorization error and also clear the stored pair in the controller.
	 */
	public LoginState login(String encryptedAccessKey, String encryptedAccessSecret) {
		if (this.screenName != null) {
			return LoginState.ALREADY_LOGGED_IN;
		}

		if (encryptedAccessKey == null || encryptedAccessSecret == null || encryptedAccessKey.length() == 0 || encryptedAccessSecret.length() == 0) {
			clearPrivateVariables();
			controller.clearAccessKeyAndSecret();
			controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_OUT, null, false);			
			return LoginState.AUTHORIZATION_ERROR;
		}
		
		Twitter twitter = null;

		try {
			twitter = helper.getAuthorizedTwitter(encryptedAccessKey, encryptedAccessSecret);
		} catch (PGNetTwitterHelper.TwitterAuthorizationException e) {
			// We can't do anything to recover TwitterAuth exception
		}

		if (twitter == null) {
			clearPrivateVariables();
			controller.clearAccessKeyAndSecret();
			controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_OUT, null, false);			
			return LoginState.AUTHORIZATION_ERROR;
		}

		try {
			String screenName = twitter.getScreenName();
			setPrivateVariables(encryptedAccessKey, encryptedAccessSecret, twitter, screenName, screenName);
			controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_IN, this, true);
			return LoginState.SUCCESS;
		} catch (TwitterException e) {
			if (e.getStatusCode() == 401) {
				clearPrivateVariables();
				controller.clearAccessKeyAndSecret();
				controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_OUT, null, false);			
				return LoginState.AUTHORIZATION_ERROR;
			}

			e.printStackTrace();
			setPrivateVariables(encryptedAccessKey, encryptedAccessSecret, null, null, null);
			controller.twitterStateChanged(PGNetController.TwitterState.ERROR, null, true);
			return LoginState.FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			setPrivateVariables(encryptedAccessKey, encryptedAccessSecret, null, null, null);
			controller.twitterStateChanged(PGNetController.TwitterState.ERROR, null, true);
			return LoginState.FAILED;
		}
	}

	/**
	 * True only while a verified client is held. The error and logout paths null the client, and
	 * updateStatus, search and getUserTimeline all need one.
	 */
	public boolean isTwittable() {
		if (twitter != null) return true;

		return false;
	}

	public String getScreenName() {
		return this.screenName;
	}
	
	/**
	 * Does nothing when no key is held, so it is a no-op after a 401 has already cleared the
	 * credentials.
	 */
	public void logout() {
		if (accessKey == null) return;
		controller.clearAccessKeyAndSecret();
		clearPrivateVariables();
		controller.twitterStateChanged(PGNetController.TwitterState.LOGGED_OUT, null, false);
	}

	/**
	 * Drops the client and the screen name but keeps the key and secret, so run logs in again
	 * later. Returns at once when no screen name is held, that is, when not logged in or already
	 * in the error state.
	 */
	protected void twitterErrorReported() {
		if (screenName == null) return;
		
		setPrivateVariables(accessKey, accessSecret, null, null, screenName);
		controller.twitterStateChanged(PGNetController.TwitterState.ERROR, null, true);
	}

	public String getLoginScreenName() {
		return this.loginScreenName;
	}

	/**
	 * Requires a client (see isTwittable); with a null client the call throws
	 * NullPointerException, not PGTwitterException. Every failure is marked retryable except the
	 * one whose error message is exactly the duplicate-status text.
	 */
	public Status updateStatus(String status) throws PGTwitterException {
		try {
			PGLog.trace("twitter#updateStatus message=" + status);
			Status st = twitter.updateStatus(status);
			PGLog.trace("twitter#updateStatus status=" + st);
			return st;
		} catch (TwitterException te) {
			PGLog.debug("twitter#updateStatus failed: ", te);
			boolean retryable = true;
			
			if (retryable && te.isErrorMessageAvailable()) {
				String twitterMsg = te.getErrorMessage();
				PGLog.trace("twitterException errorMessage:" + twitterMsg);
				
		    	if (twitterMsg != null) {
		    		if ("Status is a duplicate.".equals(twitterMsg)) {
		    			retryable = false;		    			
		    			PGLog.trace("retryable flag off due to duplicate message.");
		    		}
		    	}
			}
			throw new PGTwitterException(te, retryable);
		}
	}
	
	/**
	 * Search failures are always marked retryable, and the trace reports the result count and its
	 * since and max ids.
	 */
	public QueryResult search(Query query) throws PGTwitterException {
		try {
			PGLog.trace("twitter#search query=" + query);
			QueryResult result = twitter.search(query);
			PGLog.trace("twitter#search result: count=" + result.getTweets().size() + ", sinceId=" + result.getSinceId() + ", maxId=" + result.getMaxId());
			return result;
		} catch (TwitterException te) {
			PGLog.debug("twitter#search failed: ", te);
			throw new PGTwitterException(te, true);
		}
	}
	
	/**
	 * Timeline failures are always marked retryable, and the same client requirement as
	 * updateStatus applies.
	 */
	public ResponseList<Status> getUserTimeline(String screenName, Paging paging) throws PGTwitterException {
		try {
			PGLog.trace("twitter#getUserTimeline=(" + screenName + ", " + paging + ")");
			ResponseList<Status> result = twitter.getUserTimeline(screenName, paging);
			PGLog.trace("twitter#getUserTimeline responseList: count=" + result.size());
			return result;
		} catch (TwitterException te) {
			PGLog.debug("twitter#getUserTimeline failed: ", te);
			throw new PGTwitterException(te, true);
		}
	}
}
