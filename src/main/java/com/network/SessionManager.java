package com.network;

/**
 * A Singleton class to handle session ID
 *
 */
public class SessionManager {
	private static SessionManager Instance;

	/**
	 * An empty string means no session is set.
	 */
	private String session_token = "";

	/**
	 * Starts true until a caller clears it.
	 */
	private boolean isNewSessionRequest = true;

	/**
	 * Sets whether a new session should be requested.
	 * @param isNewSessionRequest
	 */
	public void setNewSessionRequest(boolean isNewSessionRequest) {
		this.isNewSessionRequest = isNewSessionRequest;
	}

	/**
	 * Returns the session id string.
	 * @return {@link String} session id
	 */
	public String getSessionID() {
		return session_token;
	}
	
	/**
	 * Returns whether the session id is empty.
	 * @return true if no session id is set
	 */
	public boolean isEmptySession() {
		// A null token set through setSessionID counts as not empty.
		return "".equals(session_token);
	}

	/**
	 * Sets the session id for the application
	 * @param session session id for the current user
	 */
	public void setSessionID(String session) {
		this.session_token = session;
	}

	/**
	 * Returns the instance of the class using a
	 * synchronized method.
	 * @return {@link SessionManager} instance of the class.
	 */
	public static  synchronized SessionManager getInstance() {
		// Synchronized so concurrent first calls still create a single instance.
		if(Instance == null) {
			Instance = new SessionManager();
		}
		return Instance;
	}

	public boolean isNewSessionRequest() {
		return isNewSessionRequest;
	}
	
	

}
