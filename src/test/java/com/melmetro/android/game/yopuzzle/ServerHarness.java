package com.melmetro.android.game.yopuzzle;

import app.constants.ConfigStore;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The harness with the server stand-in on 127.0.0.1, which the "server" setting points the
 * code's addresses at.
 */
public abstract class ServerHarness extends Harness {
	protected GameServer server;

	@Before
	public void startServer() throws Exception {
		// A new server for each test, so share counts and scores never carry over.
		server = new GameServer();
		server.start();
		ConfigStore.getInstance(RuntimeEnvironment.getApplication()).setStr("server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
