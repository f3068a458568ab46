package server;

/** The server stand-in's handlers for paying: orders, pay results, HuiCoin balance, pay codes and the trade bill (see StandInServer). */
final class PayRoutes {

	private PayRoutes() {
	}

	static void register(StandInServer s) {
	}
}
