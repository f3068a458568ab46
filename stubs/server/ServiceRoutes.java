package server;

/** The server stand-in's handlers for city-card services, partner apps, card balance look-ups (see StandInServer). */
final class ServiceRoutes {

	private ServiceRoutes() {
	}

	static void register(StandInServer s) {
	}
}
