/*
 * Runs only the update check when the first argument is check; any other or no argument starts the
 * full update.
 */
package com.ralvetro.updater;

public class Main {

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && "check".equals(args[0]))
			new Updater().checkForUpdates();
		else
			new Updater().start();
	}

}
