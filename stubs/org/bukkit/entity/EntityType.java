// Stand-in for the Bukkit server API: the one entity type the stand-in server has.
package org.bukkit.entity;

public enum EntityType {
	PLAYER
}
