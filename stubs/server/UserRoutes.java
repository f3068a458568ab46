package server;

/** The server stand-in's handlers for account: login, register, SMS codes, passwords, profile, settings, feedback (see StandInServer). */
final class UserRoutes {

	private UserRoutes() {
	}

	static void register(StandInServer s) {
	}
}
