// Stand-in for a Minecraft server hosting one plug-in.
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.yaml.snakeyaml.Yaml;

public class Server {
	final Map<String, Player> online = new ConcurrentHashMap<>();
	final List<Listener> listeners = new CopyOnWriteArrayList<>();
	public final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	final CommandSender console = new CommandSender();
	Set<?> commands;
	JavaPlugin plugin;

	public JavaPlugin load() throws Exception {
		Map<String, Object> yml = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		String name = (String) yml.get("name");
		File file = new File("plugins/" + name + "/config.yml");
		commands = ((Map<?, ?>) yml.get("commands")).keySet();
		JavaPlugin p = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
		p.description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")));
		p.config = new FileConfiguration(new Yaml().load(
				file.exists() ? new FileInputStream(file) : getClass().getResourceAsStream("/config.yml")));
		plugin = p;
		try {
			p.onEnable();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return p;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public Server getPluginManager() {
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin owner) {
		listeners.add(listener);
	}

	public void disablePlugin(JavaPlugin p) {
		if (p != null && p == plugin) {
			plugin = null;
			listeners.clear();
			p.onDisable();
		}
	}

	/**
	 * Only queues the task, and it runs only when a caller takes it from tasks, unlike Bukkit,
	 * which runs it on the next server tick.
	 */
	public void runTask(JavaPlugin owner, Runnable task) {
		tasks.add(task);
	}

	void fire(Object event) {
		for (Listener l : listeners)
			for (Method m : l.getClass().getMethods())
				if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event))
					try {
						m.invoke(l, event);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
	}

	/**
	 * Lines that name none of the plug-in's commands become player actions (join, chat, die, quit,
	 * kick, ban) that fire events at once; in Bukkit these events come from play.
	 */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] w = line.trim().split(" +");
		if (plugin != null && commands.contains(w[0]))
			return plugin.onCommand(sender, new Command(), w[0], Arrays.copyOfRange(w, 1, w.length));
		Player p = w.length > 1 ? online.getOrDefault(w[1], new Player(w[1])) : null;
		String text = w.length > 2 ? line.trim().split(" +", 3)[2] : "";
		switch (w.length > 1 ? w[0] : "") {
		case "join":
			online.put(w[1], p);
			fire(new PlayerLoginEvent(p));
			return true;
		case "chat":
			fire(new AsyncPlayerChatEvent(p, text));
			return true;
		case "die":
			fire(new PlayerDeathEvent(p));
			return true;
		case "quit":
			online.remove(w[1]);
			fire(new PlayerQuitEvent(p));
			return true;
		case "ban":
			p.banned = true;
		case "kick":
			online.remove(w[1]);
			fire(new PlayerKickEvent(p, text));
			return true;
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		Server server = Bukkit.server;
		server.load();
		new Thread(() -> {
			Scanner in = new Scanner(System.in);
			for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop");)
				server.dispatchCommand(server.console, line);
			server.disablePlugin(server.plugin);
			System.exit(0);
		}).start();
		for (;;)
			server.tasks.take().run();
	}
}
