/*
 * Grades connectivity into five states, each fixing two flags: whether the internet is reached and
 * whether the Vision server is reached.
 */
package be.dormevia.vision360.ui.fx.enumeration;

public enum InternetConnectionStatus {

	ERROR(false, false),
	ALL_INTERFACES_DOWN(false, false),
	NO_DNS(false, false),
	CONNECTED_TO_INTERNET(true, false),
	/**
	 * This is the only state that sets both flags, so a reachable server always implies an
	 * internet connection.
	 */
	VISION_SERVER_REACHABLE(true, true)
	;
	private final boolean connectedToInternet;
	private final boolean visionServerReachable;

	public boolean isConnectedToInternet() {
		return connectedToInternet;
	}

	InternetConnectionStatus(boolean connectedToInternet, boolean visionServerReachable) {
		this.connectedToInternet = connectedToInternet;
		this.visionServerReachable = visionServerReachable;
	}

	public boolean isVisionServerReachable() {
		return visionServerReachable;
	}

	@Override
	public String toString() {
		return this.name();
	}
}
