/*
 * Bridges a Bukkit server and one XMPP contact through Smack. On enable it reads the account and
 * target contact from the plugin config, connects, logs in and opens a chat with sendToUser. That
 * chat's listener turns the contact's messages into control switches, broadcasts or console
 * commands. Server events and the "send" subcommand append text to the shared messages queue,
 * which a Swing timer drains. The roster listener's availability flag and the stop flag decide
 * whether drained entries are actually sent.
 */
package consoleReader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class ConsoleReader extends JavaPlugin implements Listener {

	CommandSender cmdSdr;
	ConnectionConfiguration config;
	Connection connection;
	ChatManager chatmanager;
	Chat newChat;
	String userName = null;
	String password = null;
	String nameToDisplay = "User";
	String sendToUser = null;
	String serverName = "talk.google.com";
	int port = 5222;
	Logger logger;
	private PluginDescriptionFile pdfFile;
	/**
	 * Set only by the roster listener; true while the contact's presence mode is chat.
	 */
	boolean isAvailable = false;
	boolean stopMessages = false;
	/**
	 * Written from Bukkit event threads (chat events arrive asynchronously), the Smack listener
	 * and the timer thread; Vector's individual methods are synchronized.
	 */
	private Vector<String> messages = new Vector<String>();
	// Sends at most one queued message every 500 ms
	Timer t = new Timer(500,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!messages.isEmpty()) {
						String msg = messages.get(0);
						messages.remove(0);
						// The entry is removed before this check, so while the contact is
						// unavailable or has stopped messages, queued entries are discarded at one
						// per tick rather than held.
						if (isAvailable && !stopMessages) {
							try {
								newChat.sendMessage(msg);
							} catch (XMPPException e1) {
								sendToConsole("[consoleReader] Sending error.");
							}
						}
					}
				}
			});

	@Override
	public void onEnable() {
		logger = Logger.getLogger("Minecraft");
		pdfFile = this.getDescription();
		userName = this.getConfig().getString("userName");
		password = this.getConfig().getString("password");
		nameToDisplay = this.getConfig().getString("nameToDisplay");
		serverName = this.getConfig().getString("serverURI");
		port = this.getConfig().getInt("port");
		sendToUser = this.getConfig().getString("sendToUser");
		// The part after the first "@" becomes the XMPP service name, e.g. "bot@host" gives
		// "host"; without an "@" the plugin disables itself.
		String[] domain = userName.split("@");
		if (domain.length > 1) {
			try {
				config = new ConnectionConfiguration(serverName, port, domain[1]);
				config.setCompressionEnabled(true);
				config.setSASLAuthenticationEnabled(true);
				connection = new XMPPConnection(config);
				// Registers PLAIN at preference index 0 so it is tried first.
				SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			} catch (Exception e1) {
				sendToConsole(e1.toString());
			}
			// Connection and login failures are only logged; setup continues with whatever state
			// the connection reached.
			try {
				connection.connect();
			} catch (XMPPException e1) {
				sendToConsole(e1.toString());
			}
			try {
				connection.login(userName, password, "server");
			} catch (XMPPException e1) {
				sendToConsole("[consoleReader] Login error");
			}
			chatmanager = connection.getChatManager();
			newChat = chatmanager.createChat(sendToUser,
					new MessageListener() {
						public void processMessage(Chat chat, Message message) {
							// Messages from anyone but sendToUser, or without a body, are ignored.
							if (!isFromSendToUser(message))
								return;
							// Control words must match the whole body exactly and
							// case-sensitively.
							if (message.getBody().equals("stop messages")) {
								stopMessages = true;
							} else if (message.getBody().equals("start messages")) {
								stopMessages = false;
							} else if (message.getBody().startsWith("/server")) {
								// "/server hi" broadcasts substring(7) = " hi"; this branch sits
								// before the generic "/" branch so such messages are never
								// dispatched as commands.
								if (message.getBody().length() > 6) {
									Bukkit.broadcastMessage(ChatColor.WHITE
											+ "<"
											+ ChatColor.YELLOW
											+ "Server"
											+ ChatColor.WHITE
											+ "> "
											+ ChatColor.WHITE
											+ message.getBody().substring(7));
								}
							} else if (message.getBody().equals("whos online")) {
								boolean present = false;
								// Each name is queued separately, so N online players take N timer
								// ticks to report.
								for (Player player : Bukkit.getOnlinePlayers()) {
									messages.add(player.getName());
									present = true;
								}
								if (!present)
									messages.add("No one is online.");
							} else if (message.getBody().startsWith("/")) {
								// The listener runs on Smack's thread, so the command is scheduled
								// onto the main server thread and run as the console sender
								// without its leading slash.
								Bukkit.getScheduler().runTask(ConsoleReader.this, () -> Bukkit.getServer().dispatchCommand(
										cmdSdr,
										message.getBody().substring(1)));
							} else if (message.getType() == Message.Type.chat
									&& message.getBody().length() > 0)
								Bukkit.broadcastMessage(ChatColor.GREEN
										+ "Admin " + ChatColor.DARK_GREEN
										+ nameToDisplay + ChatColor.WHITE + ": "
										+ ChatColor.WHITE + message.getBody());

						}
					});
			Roster roster = connection.getRoster();
			roster.addRosterListener(new RosterListener() {
				public void entriesDeleted(Collection<String> addresses) {
				}

				public void entriesUpdated(Collection<String> addresses) {
				}

				public void presenceChanged(Presence presence) {
					// The match is a substring test on the full sender address; a null mode is
					// ignored, and any mode other than chat, such as away, clears availability.
					if (presence.getFrom().contains(sendToUser)
							&& presence.getMode() != null) {
						if (presence.getMode().equals(Presence.Mode.chat)) {
							isAvailable = true;
						} else if (isAvailable) {
							isAvailable = false;
						}
					}
				}

				public void entriesAdded(Collection<String> addresses) {
				}

			});
			// Sender used for commands dispatched from the chat listener.
			cmdSdr = this.getServer().getConsoleSender();
			Bukkit.getPluginManager().registerEvents(this, this);
			sendToConsole(" version " + pdfFile.getVersion() + " has been enabled!");
			t.start();
		} else {
			sendToConsole("Disabling plugin. Invalid username");
			this.getServer().getPluginManager().disablePlugin(this);
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// "send" queues only args[1], the first word after it; returning true means Bukkit never
		// prints the usage text.
		if (args.length > 0) {
			if (args[0].equalsIgnoreCase("send") && args.length > 1)
				this.messages.add(args[1]);
		}
		return true;
	}

	@Override
	public void onDisable() {
		// The connection stays null when building the configuration threw, or when the plugin
		// disabled itself for an invalid username.
		if (connection != null)
			connection.disconnect();
		t.stop();
		sendToConsole(" version " + pdfFile.getVersion() + " has been disabled!");
	}

	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent event) {
		this.messages.add(event.getEntity().getName() + " died.");
	}

	@EventHandler
	public void onPlayerKick(PlayerKickEvent event) {
		// The ban flag chooses between "banned" and "kicked" wording.
		if (event.getPlayer().isBanned()) {
			this.messages.add(event.getPlayer().getName() + " was banned for "+ event.getReason());
		} else {
			this.messages.add(event.getPlayer().getName() + " was kicked for "+ event.getReason());
		}
	}

	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent event) {
		// Formats as "<name> message", e.g. "<Steve> hi".
		this.messages.add("<".concat(event.getPlayer().getName()).concat("> ")
				.concat(event.getMessage()));
	}

	@EventHandler
	public void onPlayerLogout(PlayerQuitEvent event) {
		this.messages.add(event.getPlayer().getName() + " logged out");
	}

	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent event) {
		this.messages.add(event.getPlayer().getName() + " logged in");
	}

	private void sendToConsole(String msg) {
		// Logged at warning level on the "Minecraft" logger, prefixed with the plugin name.
		logger.warning("[" + pdfFile.getName() + "] " + msg);
	}

	private boolean isFromSendToUser(Message message) {
		String from = message.getFrom();
		if (from == null || sendToUser == null || message.getBody() == null)
			return false;
		// Comparing bare addresses ignores the resource part and case, so "u@h/phone" matches
		// "U@h".
		return StringUtils.parseBareAddress(from).equalsIgnoreCase(
				StringUtils.parseBareAddress(sendToUser));
	}
}
