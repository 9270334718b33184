// Stand-in for the Bukkit server API: a player on the stand-in server.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private Player killer;

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return server.isOp(name);
	}

	/**
	 * Prints on the console, unlike Bukkit, which sends it to the player's chat.
	 */
	@Override
	public void sendMessage(String message) {
		server.show("to " + name + ": " + message);
	}

	public void kickPlayer(String message) {
		server.kick(this, message);
	}

	public EntityType getType() {
		return EntityType.PLAYER;
	}

	public Player getKiller() {
		return killer;
	}

	public void setKiller(Player killer) {
		this.killer = killer;
	}
}
