// Stand-in for the Bukkit server: it loads the plug-in that plugin.yml names, with its data folder
// plugins/<name>/, and lets a person at the console make players join, quit, kill and type
// commands. Events, commands and scheduled tasks all run on its one main thread.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final String name;
	private final PrintStream out;
	private final Map<String, Player> online = new HashMap<>();
	private final Set<String> ops = new HashSet<>();
	private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
	private final CommandSender console = this::show;
	private JavaPlugin plugin;

	public Server(String name, PrintStream out) {
		this.name = name;
		this.out = out;
		Bukkit.server = this;
	}

	/**
	 * Reads lines from standard input until "stop" or the end of input: join NAME, op NAME,
	 * quit NAME, kill KILLER VICTIM, die NAME, NAME /command args... and /command args....
	 */
	public static void main(String[] args) throws Exception {
		Server server = new Server(args[0], System.out);
		server.load(new File("plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
			try {
				server.handle(line);
			} catch (ExecutionException ex) {
				System.out.println(ex.getCause());
			}
		}
		server.stop();
	}

	public void load(File pluginsFolder) throws Exception {
		PluginDescriptionFile description = new PluginDescriptionFile(Server.class.getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(pluginsFolder, description.getName()));
		onMainThread(() -> pluginManager.enablePlugin(plugin));
	}

	public void handle(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		onMainThread(() -> run(words));
	}

	public void stop() throws Exception {
		onMainThread(() -> pluginManager.disablePlugin(plugin));
		mainThread.shutdownNow();
	}

	private interface Task {
		void run() throws Exception;
	}

	private void onMainThread(Task task) throws Exception {
		mainThread.submit((Callable<Void>) () -> {
			task.run();
			return null;
		}).get();
	}

	private void run(String[] words) throws Exception {
		switch (words[0]) {
			case "join" -> {
				Player player = new Player(this, words[1]);
				pluginManager.callEvent(new PlayerLoginEvent(player));
				online.put(player.getName(), player);
			}
			case "op" -> ops.add(words[1]);
			case "quit" -> {
				pluginManager.callEvent(new PlayerQuitEvent(online(words[1])));
				online.remove(words[1]);
			}
			case "kill" -> die(online(words[2]), online(words[1]));
			case "die" -> die(online(words[1]), null);
			default -> {
				int first = words[0].startsWith("/") ? 0 : 1;
				command(first == 0 ? console : online(words[0]), words, first);
			}
		}
	}

	private Player online(String playerName) {
		Player player = online.get(playerName);
		if (player == null) {
			throw new IllegalArgumentException(playerName + " is not online");
		}
		return player;
	}

	private void die(Player victim, Player killer) throws Exception {
		victim.setKiller(killer);
		pluginManager.callEvent(new PlayerDeathEvent(victim));
	}

	private void command(CommandSender sender, String[] words, int first) {
		String label = words[first].substring(1);
		Map<String, Object> declared = plugin.getDescription().getCommands().get(label.toLowerCase());
		if (!plugin.isEnabled() || declared == null) {
			sender.sendMessage("Unknown command.");
			return;
		}
		Command command = new Command(String.valueOf(declared.get("usage")));
		if (!plugin.onCommand(sender, command, label, Arrays.copyOfRange(words, first + 1, words.length))) {
			sender.sendMessage(command.getUsage());
		}
	}

	public String getName() {
		return name;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Only an exact, case-sensitive name is found here, unlike Bukkit, which also matches an
	 * online player whose name starts with the given text, ignoring case.
	 */
	public Player getPlayer(String playerName) {
		return online.get(playerName);
	}

	public boolean isOp(String playerName) {
		return ops.contains(playerName);
	}

	/**
	 * Prints the text once on the console stream and returns nothing, unlike Bukkit, whose
	 * broadcastMessage sends it to the online players and returns how many got it.
	 */
	public void broadcastMessage(String message) {
		show(message);
	}

	public void show(String text) {
		out.println(text);
	}

	/**
	 * Removes the player and prints a line but fires no quit event, unlike a kick in Bukkit, which
	 * also brings a PlayerQuitEvent.
	 */
	public void kick(Player player, String message) {
		online.remove(player.getName());
		show(player.getName() + " was kicked: " + message);
	}
}
