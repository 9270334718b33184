// Stand-in for the Bukkit server API: the chat colours the plug-in uses, each printed as its colour code.
package org.bukkit;

public enum ChatColor {
	BLUE('9'), GOLD('6'), GREEN('a'), LIGHT_PURPLE('d'), RED('c'), BOLD('l'), ITALIC('o'), RESET('r');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
