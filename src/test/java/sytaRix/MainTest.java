/*
 * Runs the plug-in end to end. Each test seeds the players table through its own JDBC connection
 * and writes config.yml with one Active value. It then loads the plug-in on a Server whose console
 * goes into a byte buffer, and feeds that server console lines. Server.handle blocks until a line
 * has run on the main thread, so output and rows can be checked as soon as type returns; only
 * tasks scheduled for later need a wait. The @AfterEach step relies on start having run, as it
 * does in every test.
 */
package sytaRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in on the stand-in server, as its console does, against the table in database
 * test, and checks what the players see, what is broadcast and what the table holds.
 */
class MainTest {
	/**
	 * Collects everything the server prints. A second start in the same test writes to this same
	 * buffer, so text from both runs accumulates here.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Connection db;
	private Server server;
	/**
	 * JUnit gives each test a fresh temporary folder, used as the plugins folder, so each test's
	 * config.yml starts from nothing.
	 */
	@TempDir
	File plugins;

	@BeforeEach
	void createTable() throws Exception {
		// Needs a MySQL server on localhost port 3306 with a database named test; without it every
		// test fails here, in setup.
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
		// schema.sql runs before every test in a single execute call, so it must succeed when the
		// table already exists and be text the driver accepts in one call.
		db.createStatement().execute(new String(Main.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
		// Clears rows left by earlier tests so that counts() sees only what this test seeded and
		// caused.
		db.createStatement().execute("DELETE FROM players");
	}

	@AfterEach
	void stop() throws Exception {
		// Disables the plug-in, so onDisable runs, then shuts the main thread down with
		// shutdownNow, which drops any kick still waiting to run.
		server.stop();
		db.close();
	}

	/**
	 * May be called again after server.stop(). The new Server then becomes the one
	 * Bukkit.getServer() returns, and it prints into the same buffer.
	 */
	private void start(String active) throws Exception {
		// Server.load uses plugins/<name from plugin.yml> as the data folder, so this file is read
		// only if that name is PlayerStats.
		File config = new File(plugins, "PlayerStats/config.yml");
		config.getParentFile().mkdirs();
		// The other keys come from the jar's config.yml.
		Files.writeString(config.toPath(), "Active: " + active + "\n");
		// Autoflush makes each println land in the buffer at once, so seen() never misses a
		// finished line.
		server = new Server("TestServer", new PrintStream(output, true, StandardCharsets.UTF_8));
		// Returns only after onEnable has finished on the main thread.
		server.load(plugins);
	}

	/**
	 * Each handle call waits for its line to finish on the main thread, so events run in the given
	 * order. A failure in the line surfaces here as an ExecutionException.
	 */
	private void type(String... lines) throws Exception {
		for (String line : lines) {
			server.handle(line);
		}
	}

	/** The console so far, without colour codes. */
	private String seen() {
		return output.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
	}

	/**
	 * Logins and quits are not set here, so they take the defaults from schema.sql.
	 */
	private void row(String player, int kills, int deaths) throws SQLException {
		PreparedStatement insert = db.prepareStatement("INSERT INTO players (player, kills, deaths) VALUES (?, ?, ?)");
		insert.setString(1, player);
		insert.setInt(2, kills);
		insert.setInt(3, deaths);
		insert.executeUpdate();
	}

	/** Logins, quits, kills and deaths, or "none" without a row. */
	private String counts(String player) throws SQLException {
		PreparedStatement select = db.prepareStatement("SELECT logins, quits, kills, deaths FROM players WHERE player=?");
		select.setString(1, player);
		ResultSet result = select.executeQuery();
		// Reads only the first matching row; "none" means the player has no row at all.
		return result.next() ? result.getInt(1) + " " + result.getInt(2) + " " + result.getInt(3) + " " + result.getInt(4) : "none";
	}

	@Test
	void countsOnlyWhileActiveAndLogsLoadAndUnload() throws Exception {
		// Listens on the "Minecraft" logger, where the load and unload messages are expected to
		// appear.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		Logger.getLogger("Minecraft").addHandler(handler);
		row("Alice", 0, 0);
		start("true");
		type("join Alice");
		// Stopping here runs onDisable, which should log the unload line. The second start then
		// reads Active false from a newly written config, so the second join must leave logins at
		// 1.
		server.stop();
		start("false");
		type("join Alice");
		Logger.getLogger("Minecraft").removeHandler(handler);
		// StreamHandler buffers its output; without this flush, the log buffer may still lack the
		// messages checked below.
		handler.flush();
		assertEquals("1 0 0 0", counts("Alice"));
		assertTrue(log.toString().contains("PlayerStats has been loaded successfully!"));
		assertTrue(log.toString().contains("PlayerStats has been unloaded successfully!"));
	}

	@Test
	void registeredLoginIsCountedAndBroadcast() throws Exception {
		row("Alice", 0, 0);
		start("true");
		type("join Alice");
		assertEquals("1 0 0 0", counts("Alice"));
		assertTrue(seen().contains("[Stats] Alice has joined before!"));
	}

	@Test
	void unregisteredPlayersAreKickedASecondLaterAndOpsStay() throws Exception {
		start("true");
		// "op Dave" only adds Dave to the server's op set, before he joins. Bob and Carol have no
		// row, so they count as unregistered.
		type("op Dave", "join Bob", "join Carol", "join Dave");
		assertTrue(seen().contains("[Stats]Bob hasn't registered to play on TestServer!"));
		// The kicks run later as scheduled tasks, so right after the joins nothing has been kicked
		// yet.
		assertFalse(seen().contains("kicked"));
		// The kicks are expected about one second after the joins. Waiting 1500 ms leaves slack
		// for the scheduled tasks to run on the main thread.
		Thread.sleep(1500);
		assertTrue(seen().contains("Bob was kicked: I'm sorry, Bob but we noticed your not registered to play TestServer!\n\n Please signup to play at: \n\nhttp://localhost/signup"));
		assertTrue(seen().contains("Carol was kicked: I'm sorry, Carol"));
		assertTrue(seen().contains("to Dave: [Stats] Your Op abilities have stopped you from being kicked!"));
		// Dave is still in the online map, because only a kick removes a player there and no kick
		// reached him.
		assertNotNull(Bukkit.getPlayer("Dave"));
	}

	@Test
	void quitIsCountedForRegisteredPlayersOnly() throws Exception {
		row("Alice", 0, 0);
		start("true");
		// Bob has no row, and his quit must not create one; counts() below expects "none".
		type("join Alice", "join Bob", "quit Alice", "quit Bob");
		assertEquals("1 1 0 0", counts("Alice"));
		assertEquals("none", counts("Bob"));
		assertTrue(seen().contains("[Stats] Alice has quit, 1 times!"));
		assertFalse(seen().contains("Bob has quit"));
	}

	@Test
	void killCountsTheDeathAndTheKillButNotADeathWithoutKiller() throws Exception {
		row("Alice", 0, 0);
		row("Bob", 0, 0);
		start("true");
		// "kill Alice Bob" names the killer first, so Alice kills Bob. "die Alice" is a death with
		// no killer and must change no count.
		type("join Alice", "join Bob", "kill Alice Bob", "die Alice");
		assertEquals("1 0 1 0", counts("Alice"));
		assertEquals("1 0 0 1", counts("Bob"));
		assertTrue(seen().contains("[Stats] Bob has been murdered, 1 times!"));
		assertTrue(seen().contains("[Stats] Alice has murdered, 1 times!"));
	}

	@Test
	void getPlayerShowsTheFiguresAndKD() throws Exception {
		row("Alice", 7, 2);
		start("true");
		type("join Alice", "Alice /getplayer Alice");
		// 7 kills and 2 deaths give 7/2 = 3.5, which is expected to show as the whole number 3.
		assertTrue(seen().contains("to Alice: ==========[Stats]==========\nPlayer: Alice\nKills:  7\nDeaths: 2\nK/D:    3\nLogins: 1\nQuits:  0\n"));
		type("Alice /getplayer Nobody", "Alice /getplayer");
		// For an unknown name, the output shows a blank name, blank logins and quits, and 0 for
		// kills, deaths and K/D.
		assertTrue(seen().contains("Player: \nKills:  0\nDeaths: 0\nK/D:    0\nLogins: \nQuits:  \n"));
		assertTrue(seen().contains("to Alice: Sorry but this is not a valid statement!\nUsage: /getplayer {playername}"));
		// Server.command prints the plugin.yml usage only when onCommand returns false. So this
		// checks that the plug-in answered the bare /getplayer itself and returned true.
		assertFalse(seen().contains("/getplayer <name>"));
	}

	@Test
	void topPlayersShowsTheFiveWithMostKills() throws Exception {
		// Seeds six rows, P1 to P6, with kills 1 to 6. Only P6 down to P2 should be listed, so P1,
		// with the fewest kills, drops out.
		for (int kills = 1; kills <= 6; kills++) {
			row("P" + kills, kills, 0);
		}
		start("true");
		// "/topplayers all" carries an extra argument and is expected to get the plug-in's own
		// usage text.
		type("join P1", "P1 /topplayers", "P1 /topplayers all");
		assertTrue(seen().contains("[Stats]==========\nPlayer: P6   Kills: 6\nPlayer: P5   Kills: 5\nPlayer: P4   Kills: 4\nPlayer: P3   Kills: 3\nPlayer: P2   Kills: 2\n==========[Stats]"));
		assertTrue(seen().contains("to P1: Sorry but this is not a valid statement!\nUsage: /topplayers"));
	}

	@Test
	void consoleCommandGetsTheUsageText() throws Exception {
		start("true");
		type("/getplayer Alice");
		// From the console, the only output is the plugin.yml usage. So onCommand returned false
		// and sent nothing itself to the console sender.
		assertEquals("/getplayer <name>" + System.lineSeparator(), seen());
	}
}
