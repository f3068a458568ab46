package server;

/** The server stand-in's handlers for shops: lists, search, a shop's page, comments, likes, favourites, corrections (see StandInServer). */
final class ShopRoutes {

	private ShopRoutes() {
	}

	static void register(StandInServer s) {
	}
}
