package server;

/** The server stand-in's handlers for member cards and bank cards (see StandInServer). */
final class MemberCardRoutes {

	private MemberCardRoutes() {
	}

	static void register(StandInServer s) {
	}
}
