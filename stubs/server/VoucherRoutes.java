package server;

/** The server stand-in's handlers for vouchers: mine, the market, claim codes, giving (see StandInServer). */
final class VoucherRoutes {

	private VoucherRoutes() {
	}

	static void register(StandInServer s) {
	}
}
