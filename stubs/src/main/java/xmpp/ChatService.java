// Stand-in for the chat service (XMPP as Smack 3.2.1 needs it) and the admin's chat client.
package xmpp;

import static javax.xml.stream.XMLStreamConstants.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import javax.xml.stream.*;

public class ChatService {
	static final String SASL = " xmlns='urn:ietf:params:xml:ns:xmpp-sasl'", BIND = " xmlns='urn:ietf:params:xml:ns:xmpp-bind'";
	final ServerSocket socket;
	final String account, password, admin;
	final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	volatile Writer client = new StringWriter();

	public ChatService(int port, String account, String password, String admin) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.account = account;
		this.password = password;
		this.admin = admin;
		new Thread(() -> {
			// Serves one connection at a time, so a second client waits until the first closes,
			// unlike a real XMPP server.
			for (;;)
				try (Socket s = socket.accept()) {
					serve(s);
				} catch (Exception e) {
				}
		}).start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public String take(int seconds) throws InterruptedException {
		return received.poll(seconds, TimeUnit.SECONDS);
	}

	public void say(String line) throws IOException {
		send(client, line.startsWith("!")
				? "<presence from='" + admin + "/console'><show>" + line.substring(1) + "</show></presence>"
				: "<message from='" + admin + "/console' type='chat'><body>"
						+ line.replace("&", "&amp;").replace("<", "&lt;") + "</body></message>");
	}

	static void send(Writer w, String xml) throws IOException {
		synchronized (w) {
			w.write(xml);
			w.flush();
		}
	}

	/**
	 * Covers only what a client needs to log in and chat: no TLS, SASL PLAIN alone, and every iq
	 * gets a result that is empty unless it binds a resource or asks for the roster.
	 */
	void serve(Socket c) throws Exception {
		Writer w = new OutputStreamWriter(c.getOutputStream(), "UTF-8");
		XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(c.getInputStream());
		boolean authed = false;
		String id = null, answer = "";
		while (r.hasNext()) {
			int e = r.next();
			if (e == END_ELEMENT && r.getLocalName().equals("iq"))
				send(w, "<iq type='result' id='" + id + "'>" + answer + "</iq>");
			if (e != START_ELEMENT)
				continue;
			switch (r.getLocalName()) {
			case "stream":
				send(w, "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
						+ " id='" + System.nanoTime() + "' version='1.0'><stream:features>" + (authed
								? "<bind" + BIND + "/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
								: "<mechanisms" + SASL + "><mechanism>PLAIN</mechanism></mechanisms>")
						+ "</stream:features>");
				break;
			case "auth":
				String[] plain = new String(Base64.getDecoder().decode(r.getElementText()), "UTF-8").split("\0");
				authed = plain.length == 3 && plain[1].equalsIgnoreCase(account) && plain[2].equals(password);
				send(w, authed ? "<success" + SASL + "/>"
						: "<failure" + SASL + "><not-authorized/></failure>");
				break;
			case "iq":
				id = r.getAttributeValue(null, "id");
				answer = "";
				break;
			case "resource":
				answer = "<bind" + BIND + "><jid>" + account + "/" + r.getElementText()
						+ "</jid></bind>";
				client = w;
				break;
			case "query":
				if (r.getNamespaceURI().equals("jabber:iq:roster"))
					answer = "<query xmlns='jabber:iq:roster'><item jid='" + admin + "' subscription='both'/></query>";
				break;
			case "body":
				String body = r.getElementText();
				System.out.println(body);
				received.add(body);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ChatService chat = new ChatService(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine())
			chat.say(in.nextLine());
		System.exit(0);
	}
}
