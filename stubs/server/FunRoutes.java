package server;

/** The server stand-in's handlers for the fans feed, follows, favourites lists, orders and meals lists (see StandInServer). */
final class FunRoutes {

	private FunRoutes() {
	}

	static void register(StandInServer s) {
	}
}
