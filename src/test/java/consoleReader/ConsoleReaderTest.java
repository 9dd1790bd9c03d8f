/*
 * Tests the ConsoleReader plug-in end to end by driving it from both the game side and the chat
 * side. Each test writes a config.yml that points at a ChatService on a loopback port and then
 * loads the plug-in through the stub server. run() turns console lines into player events or
 * plug-in commands, and say() sends the admin's chat messages or presence. expect() checks, in
 * order, what the plug-in relayed back, waiting up to five seconds for each.
 */
package consoleReader;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.*;

import org.bukkit.*;
import org.junit.*;

import xmpp.ChatService;

public class ConsoleReaderTest {
	static ChatService chat;
	final Server server = Bukkit.getServer();
	final File config = new File("plugins/consoleReader/config.yml");
	ConsoleReader plugin;

	@BeforeClass
	public static void startChat() throws IOException {
		chat = new ChatService(0, "minecraft@localhost", "secret", "admin@localhost");
	}

	void load(String userName) throws Exception {
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("{userName: " + userName + ", password: secret, nameToDisplay: Steve, "
				+ "serverURI: localhost, port: " + chat.getPort() + ", sendToUser: admin@localhost}").getBytes());
		plugin = (ConsoleReader) server.load();
	}

	/**
	 * Waits for the plug-in to answer a chat query before the test goes on. The !chat presence
	 * goes first because, as the last test shows, an away admin gets no replies.
	 */
	void enable() throws Exception {
		load("minecraft@localhost");
		say("!chat", "whos online");
		expect("No one is online.");
	}

	void run(String... lines) {
		for (String line : lines)
			server.dispatchCommand(server.getConsoleSender(), line);
	}

	void say(String... lines) throws IOException {
		for (String line : lines)
			chat.say(line);
	}

	void expect(String... bodies) throws InterruptedException {
		for (String body : bodies)
			assertEquals(body, chat.take(5));
	}

	@After
	public void disable() {
		server.disablePlugin(plugin);
		// The plug-in is already gone here, so no event is relayed. This only clears Alex from the
		// static server's online map, which outlives each test.
		run("quit Alex");
		config.delete();
	}

	@Test
	public void relaysGameEventsInOrder() throws Exception {
		enable();
		run("join Alex", "chat Alex hi all", "die Alex", "kick Alex spam", "ban Alex griefing", "quit Alex");
		expect("Alex logged in", "<Alex> hi all", "Alex died.", "Alex was kicked for spam",
				"Alex was banned for griefing", "Alex logged out");
	}

	@Test
	public void userNameWithoutAtDisablesThePlugin() throws Exception {
		load("minecraft");
		assertFalse(server.dispatchCommand(server.getConsoleSender(), "consolereader send hi"));
	}

	@Test
	public void sendCommandSendsTheFirstWord() throws Exception {
		enable();
		run("consolereader send hello world");
		expect("hello");
	}

	@Test
	public void whosOnlineNamesEachPlayer() throws Exception {
		enable();
		run("join Alex");
		say("whos online");
		expect("Alex logged in", "Alex");
	}

	@Test
	public void adminBroadcastsChatsAndRunsCommands() throws Exception {
		enable();
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			say("/server hi", "hello", "/join Alex");
			// The /join command is queued with runTask, and nothing drains that queue, so the test
			// runs the one task itself before expecting the login.
			server.tasks.poll(5, TimeUnit.SECONDS).run();
			expect("Alex logged in");
		} finally {
			System.setOut(out);
		}
		assertTrue(seen.toString("UTF-8").contains("§f<§eServer§f> §f hi\n§aAdmin §2Steve§f: §fhello\n"));
	}

	@Test
	public void stopMessagesAndPresenceHoldRelaying() throws Exception {
		enable();
		say("stop messages", "whos online");
		assertNull(chat.take(1));
		say("start messages", "whos online");
		expect("No one is online.");
		say("!away", "whos online");
		assertNull(chat.take(1));
		say("!chat", "!chat", "whos online");
		expect("No one is online.");
	}
}
