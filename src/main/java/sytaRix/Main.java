/*
 * Keeps per-player login, quit, death and kill counts in a MySQL table and, a second after login,
 * kicks non-op players who have no row in it. onEnable copies the config into static fields that
 * the connection and query methods read. Each event handler and command method opens a new
 * connection into the one shared static field, runs prepared statements keyed on the player
 * column, and closes it when done. Chat broadcasts only go out when the Log setting is exactly
 * "true", and /getplayer and /topplayers read the same table to build coloured chat replies.
 */
package sytaRix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener{

	/**
	 * The single connection that every method uses; openConnection replaces it on each call, so a
	 * caller must open it before its queries and close it afterwards.
	 */
	private static Connection connection;
	/**
	 * Set only in the login branch for players with no row.
	 */
	public Player playerName;
	/**
	 * Written by the delayed kick task, which then looks the player up by this name.
	 */
	public String playerNameString;
	public static Main plugin;
	public final Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Compared with "true" exactly, so "True", "yes" or a missing key all count as off; Active is
	 * tested the same way.
	 */
	public static String ChatLog;
	public static String Active;
	public static String URL;
	public static String MageTag;
	public static String MySQLHost;
	public static String MySQLPort;
	public static String MySQLDatabase;
	public static String MySQLTable;
	public static String MySQLUsername;
	public static String MySQLPassword;
	public String players = "";
	/**
	 * Scratch fields shared by the command methods; each call overwrites them.
	 */
	public int playersKills = 0;
	public int playerKD = 0;
    
	
	@Override
	//This allows the plugin to be loaded.
    public void onEnable(){
		// Registers this plugin as its own listener, so the @EventHandler methods below receive
		// login, quit and death events.
		getServer().getPluginManager().registerEvents(this, this);
        PluginDescriptionFile pdfFile = this.getDescription();
        // copyDefaults merges defaults from the bundled config.yml, and saveDefaultConfig writes
        // that file to the data folder if none is there, so the keys read below resolve.
        getConfig().options().copyDefaults(true);
        saveDefaultConfig();
        Active = getConfig().getString("Active");
        ChatLog = getConfig().getString("Log");
        URL = getConfig().getString("URL");
        // Wraps the tag in square brackets, e.g. Tag "Mage" gives "[Mage]", which prefixes every
        // broadcast and reply.
        MageTag = "["+getConfig().getString("Tag")+"]";
        MySQLHost = getConfig().getString("Host");
        MySQLPort = getConfig().getString("Port");
        MySQLDatabase = getConfig().getString("Database");
        MySQLTable = getConfig().getString("Table");
        MySQLUsername = getConfig().getString("Username");
        MySQLPassword = getConfig().getString("Password");
        // Any value other than exactly "true" disables the plugin right away, which runs
        // onDisable.
        if ("true".equals(Active)){
         this.logger.info(MageTag + " " + ChatColor.GREEN + pdfFile.getName() + " has been loaded successfully!");
        }
        else
        	Bukkit.getPluginManager().disablePlugin(this);
    }
        
    public void onDisable(){
    	try {
			// The handlers normally close the connection themselves, so this only closes one still
			// left open.
			if (connection != null && !connection.isClosed()) connection.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
    	 PluginDescriptionFile pdfFile = this.getDescription();
    	 this.logger.info(MageTag + " " + ChatColor.RED + pdfFile.getName() + " has been unloaded successfully!");
    }
    
    public static synchronized void openConnection() {
		try {
			connection = DriverManager.getConnection("jdbc:mysql://" + MySQLHost + ":" + MySQLPort + "/" + MySQLDatabase, MySQLUsername, MySQLPassword);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static synchronized void closeConnection() {
		try {
			// If no connection was ever opened this throws, and the catch prints it.
			connection.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True when at least one row has the player's name; any error is printed and reported as
	 * false.
	 */
	public static synchronized boolean playerDataContainsPlayer(Player player) {
		try {
			// The table name is spliced into the SQL inside backquotes, since identifiers cannot
			// be bound, while the player name is bound as a parameter.
			PreparedStatement sql = connection.prepareStatement("SELECT * FROM `" + MySQLTable + "` WHERE player=?;");
			sql.setString(1, player.getName());
			ResultSet resultSet = sql.executeQuery();
			boolean containsPlayer = resultSet.next();
			sql.close();
			resultSet.close();
			return containsPlayer;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Synchronized on the plugin instance. A known player gets his logins count raised by one, and
	 * an unknown one is scheduled to be kicked.
	 */
	@EventHandler
	public synchronized void onPlayerLogin(PlayerLoginEvent event) {
		openConnection();

		try {
			int previousLogins = 0;
			if (playerDataContainsPlayer(event.getPlayer())) {
				if ("true".equals(ChatLog)){
					Bukkit.broadcastMessage(MageTag + " " + ChatColor.GREEN + event.getPlayer().getName() + " has joined before!");
				}

				PreparedStatement sql = connection.prepareStatement("SELECT logins FROM `" + MySQLTable + "` WHERE player=?;");
				sql.setString(1, event.getPlayer().getName());
				ResultSet resultSet = sql.executeQuery();
				// Read-then-write increment: a stored logins of 4 is written back as 5.
				resultSet.next();
				previousLogins = resultSet.getInt("logins");
				PreparedStatement loginUpdate = connection.prepareStatement("UPDATE `" + MySQLTable + "` SET logins=? WHERE player=?;");
				loginUpdate.setInt(1, previousLogins + 1);
				loginUpdate.setString(2, event.getPlayer().getName());
				loginUpdate.executeUpdate();
				loginUpdate.close();
				sql.close();
				resultSet.close();
			} 
			else {
				// The scheduled task takes its own copy of the player, so this shared field is not
				// what it kicks.
				playerName = event.getPlayer();
				if ("true".equals(ChatLog)){
					Bukkit.broadcastMessage(MageTag + ChatColor.RED + playerName.getName() + " hasn't registered to play on " + Bukkit.getServerName() + "!");
				}
				// Kick unregistered non-op players a second after login
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
					// This login's player, hiding the shared field that a later login overwrites.
					private final Player playerName = event.getPlayer();

					@Override
					public void run() {
						// Runs on the main thread 20 ticks (about one second at the normal 20
						// ticks per second) after login, by which point the player appears in
						// Bukkit's list of online players and can be found by name, unless he has
						// already left, in which case there is no one to kick.
						playerNameString = playerName.getName();
						// Ops are never kicked; they are only told so, and only when chat logging
						// is on.
						if (playerName.isOp())
						{
							if ("true".equals(ChatLog))
							{
								playerName.sendMessage(MageTag + ChatColor.GREEN + " Your Op abilities have stopped you from being kicked!");
							}
						}
						else if (Bukkit.getPlayer(playerNameString) != null){
							Bukkit.getPlayer(playerNameString).kickPlayer(ChatColor.RED + "I'm sorry, " + playerName.getName() + " but we noticed your not registered to play " + Bukkit.getServerName() + "!\n\n Please signup to play at: \n\n" + ChatColor.GOLD + URL);
						}
					}
				}, 20L);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeConnection();
		}
	}
	
	
	/**
	 * Unlike login this handler is not synchronized. Only players with a row get their quits
	 * counted; others are ignored apart from opening and closing the connection.
	 */
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		openConnection();

		try {
			int previousQuits = 0;
			if (playerDataContainsPlayer(event.getPlayer())) {

				PreparedStatement sql = connection.prepareStatement("SELECT quits FROM `" + MySQLTable + "` WHERE player=?;");
				sql.setString(1, event.getPlayer().getName());
				ResultSet resultSet = sql.executeQuery();
				resultSet.next();
				previousQuits = resultSet.getInt("quits");
				if ("true".equals(ChatLog)){
					// Shows the count after this quit, e.g. a stored 2 is announced as "3 times".
					Bukkit.broadcastMessage(MageTag + " " + ChatColor.RED + event.getPlayer().getName() + " has quit, " +ChatColor.ITALIC+ (previousQuits+1)+ChatColor.RESET+ChatColor.RED+" times!");
				}
				PreparedStatement quitUpdate = connection.prepareStatement("UPDATE `" + MySQLTable + "` SET quits=? WHERE player=?;");
				quitUpdate.setInt(1, previousQuits + 1);
				quitUpdate.setString(2, event.getPlayer().getName());
				quitUpdate.executeUpdate();
				quitUpdate.close();
				sql.close();
				resultSet.close();
			} 

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeConnection();
		}
	}
	
	//Controls the commands
	@Override
	public boolean onCommand (CommandSender sender, Command cmd, String commandLabel, String[] args)
    {
        // Returning false for the console or other non-players makes Bukkit show the command's
        // usage text.
        if (!(sender instanceof Player))
        {
            return false;
        }
        Player player = (Player)sender;
        if (player.getType() == EntityType.PLAYER)
        {
            // Matches the label the sender typed rather than cmd.getName().
            if (commandLabel.equalsIgnoreCase("getplayer"))
            {
                    if(args.length == 1) 
                    {
                        getPlayerInformation(args[0], sender);
                    }    
                    
                    else
                        player.sendMessage(ChatColor.RED + "Sorry but this is not a valid statement!\nUsage: /getplayer {playername}");
            }
            if (commandLabel.equalsIgnoreCase("topplayers"))
            {
                    if(args.length == 0) 
                    {
                    	getAllScores(sender);
                    }
                    else
                        player.sendMessage(ChatColor.RED + "Sorry but this is not a valid statement!\nUsage: /topplayers");
            }
        }

        // Always true for players, so Bukkit never adds its own usage message; wrong argument
        // counts get the custom messages above.
        return true;
    }
	
	//Checks player for information
	public void getPlayerInformation(String playerString, CommandSender sender) {
        openConnection();
        String player = "";
        int playerKills = 0;
        int playerDeaths = 0;
        String playerLogins = "";
        String playerQuits = "";
        // Reset on each call because the field is shared between calls.
        playerKD = 0;
        
        try {
                        PreparedStatement sql = connection.prepareStatement("SELECT * FROM `" + MySQLTable + "` WHERE player=?;");
                        sql.setString(1, playerString);
                        ResultSet resultSet = sql.executeQuery();
                       
                        // When no row matches, the reply is still sent, with an empty name, zero
                        // kills, deaths and K/D, and empty logins and quits.
                        if (resultSet.next()) {
                                player = resultSet.getString("player");
                                playerKills = resultSet.getInt("kills");
                                playerDeaths = resultSet.getInt("deaths");
                                // Logins and quits are read as strings, so the reply shows the
                                // stored text as is.
                                playerLogins = resultSet.getString("logins");
                                // Integer division: 7 kills and 2 deaths give 3; 5 kills and 0
                                // deaths give 5, to avoid dividing by zero; 0 kills give 0.
                                if (playerKills != 0 && playerDeaths != 0){
                                	playerKD = playerKills/playerDeaths;
                                }
                                else if (playerKills != 0){
                                	playerKD = playerKills;
                                }
                                else
                                	playerKD = 0;
                                playerQuits = resultSet.getString("quits");
                        } 
                        String reply = (ChatColor.BOLD + "==========" + MageTag + "==========\n" +
                        				ChatColor.BOLD + ChatColor.BLUE + "Player: " + 
                        					 ChatColor.RESET + ChatColor.LIGHT_PURPLE + player + 
                        				ChatColor.BOLD + ChatColor.BLUE + "\nKills:  " +
                        			     ChatColor.RESET + ChatColor.LIGHT_PURPLE + playerKills + 
                        				ChatColor.BOLD + ChatColor.BLUE + "\nDeaths: " + 
                        			     ChatColor.RESET + ChatColor.LIGHT_PURPLE + playerDeaths +
                        				ChatColor.BOLD + ChatColor.BLUE + "\nK/D:    " + 
                        			     ChatColor.RESET + ChatColor.LIGHT_PURPLE + playerKD +
                        			    ChatColor.BOLD + ChatColor.BLUE + "\nLogins: " + 
                        			     ChatColor.RESET + ChatColor.LIGHT_PURPLE + playerLogins + 
                        			    ChatColor.BOLD + ChatColor.BLUE + "\nQuits:  " + 
                        			     ChatColor.RESET + ChatColor.LIGHT_PURPLE + playerQuits +
                        			     ChatColor.RESET + ChatColor.BOLD + "\n==========" + MageTag + "==========");
                        // Sent as one message whose embedded newlines split it into separate chat
                        // lines.
                        sender.sendMessage(reply);
                        sql.close();
                        resultSet.close();
        } catch (Exception ex) {
                        ex.printStackTrace();
        } finally {
                        closeConnection();
        }

}
	
	@EventHandler
	public void onKill(PlayerDeathEvent event) {
		// Deaths with no player killer, such as falls or mobs, are skipped before any connection
		// is opened.
		if (event.getEntity().getKiller() == null) {
			return;
		}
		openConnection();

		String killed = event.getEntity().getName();
		String killer = event.getEntity().getKiller().getName();
		try {
			int previousDeaths = 0;

			PreparedStatement sql = connection.prepareStatement("SELECT deaths FROM `" + MySQLTable + "` WHERE player=?;");
			sql.setString(1, killed);
			ResultSet resultSet = sql.executeQuery();

			// With no row for the victim, previousDeaths stays 0, the broadcast still says "1
			// times" and the UPDATE matches no row.
			if (resultSet.next()) {
				previousDeaths = resultSet.getInt("deaths");
			}
			if ("true".equals(ChatLog)){
				Bukkit.broadcastMessage(MageTag + " " + ChatColor.RED + killed + " has been murdered, " +ChatColor.ITALIC+ (previousDeaths+1)+ChatColor.RESET+ChatColor.RED+" times!");
			}
			PreparedStatement deathUpdate = connection.prepareStatement("UPDATE `" + MySQLTable + "` SET deaths=? WHERE player=?;");
			deathUpdate.setInt(1, previousDeaths + 1);
			deathUpdate.setString(2, killed);
			deathUpdate.executeUpdate();
			deathUpdate.close();


			sql.close();
			resultSet.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs even if the victim's update failed, so the killer's count is still attempted; the
		// finally below closes the connection for both blocks.
		try {
			int previousKills = 0;

			PreparedStatement sql = connection.prepareStatement("SELECT kills FROM `" + MySQLTable + "` WHERE player=?;");
			sql.setString(1, killer);
			ResultSet resultSet = sql.executeQuery();

			// A killer with no row is handled like the victim above: the broadcast counts from 0
			// and the UPDATE changes nothing.
			if (resultSet.next()) {
				previousKills = resultSet.getInt("kills");
			}
			
			if ("true".equals(ChatLog)){
				Bukkit.broadcastMessage(MageTag + " " + ChatColor.RED + killer + " has murdered, " +ChatColor.ITALIC+ (previousKills+1)+ChatColor.RESET+ChatColor.RED+" times!");
			}

			PreparedStatement killUpdate = connection.prepareStatement("UPDATE `" + MySQLTable + "` SET kills=? WHERE player=?;");
			killUpdate.setInt(1, previousKills + 1);
			killUpdate.setString(2, killer);
			killUpdate.executeUpdate();
			killUpdate.close();

			sql.close();
			resultSet.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeConnection();
		}
	}
	
	//Gets the top five players by kills from the MySQL database
	public void getAllScores(CommandSender sender) {
        openConnection();


        try {
                // The five rows with the most kills, highest first; fewer rows give fewer lines,
                // and an empty table gives only the header and footer.
                PreparedStatement sql = connection.prepareStatement("SELECT * FROM `" + MySQLTable + "` ORDER BY kills DESC LIMIT 5");
                ResultSet resultSet = sql.executeQuery();
                String result = ChatColor.BOLD + "==========" + MageTag + "==========\n";
                while(resultSet.next()) {
                        // The shared fields are overwritten for each row and end up holding the
                        // last row listed.
                        players = resultSet.getString("player");
                        playersKills = resultSet.getInt("kills");
                        result = result + ChatColor.BOLD + ChatColor.BLUE + "Player: " +
                        		  ChatColor.RESET + ChatColor.LIGHT_PURPLE + players +
                        		  ChatColor.BOLD + ChatColor.BLUE + "   Kills: " +
                        		  ChatColor.RESET + ChatColor.LIGHT_PURPLE + playersKills + "\n";
                }
                result = result + ChatColor.RESET + ChatColor.BOLD + "==========" + MageTag + "==========";
                sender.sendMessage(result);
                sql.close();
                resultSet.close();
        } catch (Exception ex) {
                ex.printStackTrace();
        } finally {
                closeConnection();
        }
	}
	
}
