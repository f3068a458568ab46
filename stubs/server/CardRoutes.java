package server;

/** The server stand-in's handlers for value cards and cash coupons (see StandInServer). */
final class CardRoutes {

	private CardRoutes() {
	}

	static void register(StandInServer s) {
	}
}
