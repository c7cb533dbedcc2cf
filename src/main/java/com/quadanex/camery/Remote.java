/*
 * Runs Tor as child processes, for the camera's legacy onion fallback and for viewers that dial
 * cameras by onion address, and keeps per-camera onion and relay choices in shared preferences.
 * publish starts or stops the hidden-service process, and a daemon thread reads that process's
 * output to track bootstrap; state combines this with InternetRelay's status into localized text.
 * acquire and release reference-count one shared client process on a freshly chosen loopback SOCKS
 * port, which an idle thread kills once unused. onion() waits for that port, connects and performs
 * a SOCKS5 handshake. learn merges an updated camera JSON into preferences.
 */
package com.quadanex.camery;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Remote extends Application {

	static final String TOR_FALLBACK = "remoteTorFallback";
	/**
	 * Set in onCreate; acquire starts the client with it, and remembered falls back to the JSON
	 * value while it is still null.
	 */
	static Context app;
	private static Process publisher;
	private static Process client;
	/**
	 * Re-chosen each time a client process starts; clientLinks counts sockets holding that client,
	 * and lastClient is when the count last changed.
	 */
	private static int socksPort;
	private static int clientLinks;
	private static long lastClient;
	/**
	 * True only after the current publisher printed "Bootstrapped 100%", cleared when its output
	 * ends or it is replaced.
	 */
	private static volatile boolean bootstrapped;
	/**
	 * Simple class name of the exception from the last failed publisher start, empty otherwise.
	 */
	static volatile String publishError = "";

	@Override
	public void onCreate() {
		super.onCreate();
		app = getApplicationContext();
	}

	static boolean enabled(Context c) {
		return Core.prefs(c).getBoolean("remoteEnabled", true);
	}

	/**
	 * With no stored preference, the fallback counts as on when a hostname file already exists in
	 * the service directory.
	 */
	static boolean legacyFallback(Context c) {
		return Core.prefs(c).getBoolean(TOR_FALLBACK,
				new File(serviceDir(c), "hostname").isFile());
	}

	static boolean valid(String onion) {
		// Accepts 56 lowercase base32 characters plus ".onion", the length of a v3 onion name;
		// uppercase or shorter names fail.
		return onion != null && onion.matches("[a-z2-7]{56}\\.onion");
	}

	static File serviceDir(Context c) {
		// The no-backup directory keeps the hidden-service keys out of device backups.
		return new File(c.getNoBackupFilesDir(), "camery-onion");
	}

	/**
	 * Empty when access is off, the fallback is off, the hostname file is unreadable or its first
	 * line is not a valid onion.
	 */
	static String address(Context c) {
		if (!enabled(c) || !legacyFallback(c))
			return "";
		try (BufferedReader in = new BufferedReader(new FileReader(new File(serviceDir(c), "hostname")))) {
			String value = in.readLine();
			return valid(value) ? value : "";
		} catch (IOException unavailable) {
			return "";
		}
	}

	/**
	 * InternetRelay and the watch are configured on every call; only the Tor part depends on the
	 * legacy fallback.
	 */
	static synchronized void publish(Context c, boolean wanted) {
		boolean active = wanted && enabled(c);
		Watch live = Watch.current;
		InternetRelay.configure(live, active);
		if (live != null) live.updateLegacyRelay(active);
		if (!active || !legacyFallback(c)) {
			if (publisher != null)
				publisher.destroy();
			publisher = null;
			bootstrapped = false;
			publishError = "";
			return;
		}
		// A live publisher is kept; a dead one is replaced by a new start.
		if (publisher != null && publisher.isAlive())
			return;
		try {
			bootstrapped = false;
			publisher = start(c, true, 0);
			publishError = "";
			// Called after publisher is assigned, so the watcher's identity checks match this
			// process.
			watchBootstrap(publisher);
		} catch (Exception unavailable) {
			publishError = unavailable.getClass().getSimpleName();
		}
	}

	/**
	 * Server mode disables SOCKS (port "0") and logs notices to stdout, which watchBootstrap
	 * reads. Client mode listens on the given SOCKS port and logs only warnings. The
	 * owning-process option ties Tor's lifetime to this app's pid, and a missing torrc in the data
	 * directory is tolerated.
	 */
	static Process start(Context c, boolean server, int port) throws IOException {
		File root = new File(c.getNoBackupFilesDir(), server ? "camery-tor-server" : "camery-tor-client");
		if (!root.isDirectory() && !root.mkdirs())
			throw new IOException("Tor directory");
		String library = c.getApplicationInfo().nativeLibraryDir;
		List<String> args = Arrays.asList(
				new File(library, "libtor.so").getAbsolutePath(),
				"--ignore-missing-torrc", "-f", new File(root, "torrc").getPath(),
				"--DataDirectory", root.getPath(),
				"--SocksPort", server ? "0" : "" + port,
				"--ClientOnly", "1",
				"--AvoidDiskWrites", "1",
				"--Log", server ? "notice stdout" : "warn stdout",
				"--__OwningControllerProcess", String.valueOf(android.os.Process.myPid()));
		ArrayList<String> command = new ArrayList<>(args);
		if (server) {
			// The hidden service forwards onion port 48216 to the same port on loopback.
			Collections.addAll(command, "--HiddenServiceDir", serviceDir(c).getPath(),
					"--HiddenServicePort", "48216 127.0.0.1:48216");
		}
		// Merging stderr means the one stream read for bootstrap sees every message.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// The client's output is never read, so it is discarded.
		if (!server) builder.redirectOutput(new File("/dev/null"));
		return builder.start();
	}

	private static void watchBootstrap(Process process) {
		Thread thread = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				// The loop ends when the process's output closes, normally when it exits.
				for (String line; (line = in.readLine()) != null;) {
					if (line.contains("Bootstrapped 100%")) {
						synchronized (Remote.class) {
							// The identity check stops output from an already replaced process
							// from marking the new one bootstrapped.
							if (process == publisher)
								bootstrapped = true;
						}
					}
				}
			} catch (IOException ignored) {
			} finally {
				synchronized (Remote.class) {
					if (process == publisher) {
						bootstrapped = false;
						publishError = "";
					}
				}
			}
		}, "Camery remote status");
		thread.setDaemon(true);
		thread.start();
	}

	static String state(Context c) {
		if (Watch.current == null)
			return Core.tr(c, "Inicia la vigilancia para conectar.",
					"Inicia la vigil\u00e0ncia per connectar.",
					"Start monitoring to connect.");
		if (!enabled(c))
			return Core.tr(c, "Acceso por internet desactivado",
					"Acc\u00e9s per internet desactivat", "Internet access is off");
		if (InternetRelay.online())
			return Core.tr(c, "C\u00e1mara conectada al enlace de internet",
					"C\u00e0mera connectada a l\u2019enlla\u00e7 d\u2019internet",
					"Camera connected to the internet relay");
		if (InternetRelay.rejected())
			return Core.tr(c, "El servidor ha rechazado el registro de esta c\u00e1mara.",
					"El servidor ha rebutjat el registre d\u2019aquesta c\u00e0mera.",
					"The relay rejected this camera\u2019s registration.");
		String status = InternetRelay.retrying()
				? Core.tr(c, "Enlace de internet sin conexi\u00f3n. Camery volver\u00e1 a intentarlo.",
						"Enlla\u00e7 d\u2019internet sense connexi\u00f3. Camery ho tornar\u00e0 a provar.",
						"Internet relay disconnected. Camery will retry.")
				: Core.tr(c, "Conectando la c\u00e1mara al enlace de internet\u2026",
						"S\u2019est\u00e0 connectant la c\u00e0mera a l\u2019enlla\u00e7 d\u2019internet\u2026",
						"Connecting the camera to the internet relay\u2026");
		if (bootstrapped && !address(c).isEmpty())
			status += Core.tr(c, " \u00b7 Tor conectado", " \u00b7 Tor connectat",
					" \u00b7 Tor connected");
		return status;
	}

	static synchronized int acquire() throws IOException {
		if (client == null || !client.isAlive()) {
			// Binding port 0 on loopback lets the system pick a free port; the probe closes before
			// Tor binds it.
			try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				socksPort = probe.getLocalPort();
			}
			client = start(app, false, socksPort);
			final Process current = client;
			Thread thread = new Thread(() -> {
				while (current.isAlive()) {
					try {
						Thread.sleep(15_000);
					} catch (InterruptedException ended) {
						return;
					}
					synchronized (Remote.class) {
						// A replaced client, or one with open links, is left alone.
						if (current != client || clientLinks != 0)
							continue;
						// Checked every 15 s, so a client released at time t dies between t+90 s
						// and roughly t+105 s.
						if (SystemClock.elapsedRealtime() - lastClient <= 90_000)
							continue;
						current.destroy();
						client = null;
						return;
					}
				}
			}, "Camery remote idle");
			thread.setDaemon(true);
			thread.start();
		}
		// Each acquire must be matched by one release; onion's socket does it on close.
		++clientLinks;
		lastClient = SystemClock.elapsedRealtime();
		return socksPort;
	}

	static synchronized void release() {
		--clientLinks;
		lastClient = SystemClock.elapsedRealtime();
	}

	static Socket onion(String address) throws Exception {
		return onion(address, null);
	}

	/**
	 * Throws before acquiring for an invalid address; the dial object, when given, can abort
	 * between steps.
	 */
	static Socket onion(String address, Core.Dial dial) throws Exception {
		if (!valid(address)) throw new IOException("Remote address");
		if (dial != null) dial.check();
		int port = acquire();
		Socket s = new Socket() {
			boolean released;

			@Override
			public synchronized void close() throws IOException {
				try {
					super.close();
				} finally {
					// The Tor client link is returned exactly once.
					if (!released) {
						released = true;
						release();
					}
				}
			}
		};
		try {
			if (dial != null) dial.watch(s);
			// A freshly started Tor may not listen yet, so the port is probed for up to 5 s with
			// 300 ms connects and 150 ms pauses.
			long limit = SystemClock.elapsedRealtime() + 5000;
			for (;;) {
				if (dial != null) dial.check();
				try (Socket readiness = new Socket()) {
					readiness.connect(new InetSocketAddress("127.0.0.1", port), 300);
					break;
				} catch (IOException starting) {
					if (SystemClock.elapsedRealtime() > limit) throw starting;
					Thread.sleep(150);
				}
			}
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			// Reads wait up to 75 s before timing out.
			s.setSoTimeout(75_000);
			socks(s, address, Core.PORT);
			return s;
		} catch (Exception failed) {
			// Closing on any failure returns the client link taken by acquire.
			s.close();
			throw failed;
		}
	}

	/**
	 * SOCKS5 with no authentication: the greeting is version 5, one method, method 0, and the
	 * reply must be bytes 05 00. The request is CONNECT with address type 3 (domain name), a
	 * one-byte length, the host and a two-byte port.
	 */
	static void socks(Socket s, String host, int port) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.write(new byte[] {5, 1, 0});
		out.flush();
		if (in.readUnsignedShort() != 0x0500) throw new IOException("SOCKS negotiation");
		byte[] name = host.getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] {5, 1, 0, 3});
		out.writeByte(name.length);
		out.write(name);
		out.writeShort(port);
		out.flush();
		if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0)
			throw new IOException("Remote camera unavailable");
		in.readUnsignedByte();
		int type = in.readUnsignedByte();
		// The bound address is skipped: 4 bytes for IPv4, 16 for IPv6 or a length-prefixed name,
		// plus 2 port bytes; type 1 thus reads 6 more bytes.
		int skip = type == 1 ? 4 : type == 4 ? 16 : type == 3 ? in.readUnsignedByte() : -1;
		if (skip < 0) throw new IOException("SOCKS response");
		in.readFully(new byte[skip + 2]);
	}

	/**
	 * A learned "remote.<id>" preference wins over the item's own onion value, including a stored
	 * empty string.
	 */
	static String remembered(JSONObject item) {
		String fallback = item.optString("onion");
		return app == null ? fallback : Core.prefs(app).getString("remote." +
				item.optString("id"), fallback);
	}

	/**
	 * Preferences are scoped by id and token, so a new pairing token starts without old relay
	 * choices; empty when either is missing.
	 */
	private static String relayKey(JSONObject item) {
		String id = item.optString("id");
		String generation = item.optString("token");
		return id.isEmpty() || generation.isEmpty() ? "" : id + "." + generation;
	}

	/**
	 * Precedence is the viewer override, then the learned camera relay, then the paired relay. An
	 * empty override entry without followRelay makes the last fallback "" instead of the paired
	 * value.
	 */
	static String relayFor(Context c, JSONObject item) {
		String paired = item.optString("relay");
		String key = relayKey(item);
		if (c == null || key.isEmpty()) return paired;
		SharedPreferences p = Core.prefs(c);
		String forced = p.getString("relayOverride." + key, "");
		if (!forced.isEmpty()) return forced;
		boolean legacyForced = p.contains("relayOverride." + key)
				&& !item.optBoolean("followRelay");
		return p.getString("cameraRelay." + key,
				legacyForced ? "" : paired);
	}

	/// Persists only the viewer-local relay override.
	static void setRelayOverride(Context c, JSONObject item, String value)
			throws CameraControl.Problem {
		String key = relayKey(item);
		if (key.isEmpty()) throw new CameraControl.Problem("unavailable");
		// The value goes through DeviceSettingsService.relayHost before storage; commit is
		// synchronous so a failed write is reported.
		String relay = DeviceSettingsService.relayHost(value);
		SharedPreferences p = Core.prefs(c);
		if (!p.edit().putString("relayOverride." + key,
				relay).commit())
			throw new CameraControl.Problem("unavailable");
	}

	static void forgetRelay(SharedPreferences.Editor editor, JSONObject item) {
		String key = relayKey(item);
		// Both relay entries are removed on the caller's editor, which the caller must apply or
		// commit.
		if (!key.isEmpty()) editor.remove("cameraRelay." + key)
				.remove("relayOverride." + key);
	}

	private static void learnRelay(Context c, JSONObject previous, JSONObject updated) {
		// A null or missing legacyRelay leaves preferences untouched.
		if (updated.isNull("legacyRelay")) return;
		String key = relayKey(previous);
		if (key.isEmpty()) return;
		try {
			String relay = DeviceSettingsService.relayHost(updated.get("legacyRelay"));
			SharedPreferences p = Core.prefs(c);
			String cameraKey = "cameraRelay." + key;
			String overrideKey = "relayOverride." + key;
			String current = p.getString(cameraKey, null);
			// An unchanged relay writes nothing.
			if (relay.equals(current)) return;
			SharedPreferences.Editor editor = p.edit().putString(cameraKey, relay);
			String explicit = previous.optString("relay");
			// On first adoption, keep a differing paired relay as the viewer-local override.
			if (!previous.optBoolean("followRelay") && !p.contains(cameraKey)
					&& !p.contains(overrideKey) && !explicit.isEmpty()
					&& !explicit.equals(relay))
				editor.putString(overrideKey, explicit);
			// Written asynchronously; a JSON or relayHost failure above skips the whole update.
			editor.apply();
		} catch (JSONException | CameraControl.Problem ignored) {
		}
	}

	/**
	 * The Access and InternetRelay updates run first. The onion is stored only when present and
	 * either empty, which clears it, or valid; other values are ignored.
	 */
	static void learn(Context c, JSONObject previous, JSONObject updated) {
		Access.learn(c, previous, updated);
		InternetRelay.learn(c, previous, updated);
		learnRelay(c, previous, updated);
		if (!updated.has("onion")) return;
		String onion = updated.optString("onion");
		if (onion.isEmpty() || valid(onion))
			Core.prefs(c).edit()
					.putString("remote." + previous.optString("id"), onion)
					.apply();
	}
}
