/*
 * stubs/: small replacement of the app's server (the PHP API behind POST /api/index.php and the
 * picture paths /hafa/ /media/ /files/ /app/), which cannot be had. Written from the app's requests
 * and the replies its code reads. Not the app's code: it runs in-process in tests and in the start
 * example, on the JDK's HTTP server, keeping all its state in memory.
 */
package apiserver;

import com.selmetia.network.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code ApiServer server = ApiServer.start();} then point AppConfig.serverUrl and
 * AppConfig.syncServerUrl at {@link #url()}; {@link #stop()} at the end.
 */
public final class ApiServer {

	/** Sender of the pin SMS; SmsCodeReceiver takes the whole body of its messages as the pin. */
	public static final String SMS_SENDER = "+100000000";
	/** Posts per page of getfeed / getpublicfeeds (PostsPageHandler: 10 or more means more). */
	static final int FEED_PAGE_SIZE = 10;
	/** A user who called the API this recently counts as present in getnearby. */
	static final long PRESENCE_MILLIS = 5 * 60 * 1000L;

	private static final String[] PICTURE_PREFIXES = { "/hafa/", "/media/", "/files/", "/app/" };

	// ---------------------------------------------------------------- state (guarded by "this")

	public static final class User {
		public final long id;
		/** digits only, no "+" */
		public final String number;
		public String pin;
		public String cc = "";
		public String name = "", about = "", likes = "", hates = "", status = "", picture = "";
		/** as sent: the birth year from profile setup, the age from profile editing */
		public String age = "";
		/** 0 = male, 1 = female */
		public int gender;
		/** last updatelocation, null if none */
		public Double latitude, longitude;
		public long lastSeen;
		/** numbers (digits) of the last synccontacts */
		public final Set<String> contacts = new LinkedHashSet<>();

		User(long id, String number) {
			this.id = id;
			this.number = number;
		}
	}

	public static final class Post {
		public final long id;
		public final String author;
		/** number of the user whose wall it is on (the author's own for ordinary posts) */
		public final String receiver;
		public String text, image = "", type, latitude, longitude;
		public final long timestamp;
		public long updateTime;
		public int flags;
		public final List<Comment> comments = new ArrayList<>();

		Post(long id, String author, String receiver, long timestamp) {
			this.id = id;
			this.author = author;
			this.receiver = receiver;
			this.timestamp = timestamp;
			this.updateTime = timestamp;
		}
	}

	public static final class Comment {
		public final String author, text;
		public final long timestamp;

		Comment(String author, String text, long timestamp) {
			this.author = author;
			this.text = text;
			this.timestamp = timestamp;
		}
	}

	/** An SMS the server "sent": to is "+digits". */
	public record Sms(String from, String to, String text) {}

	/** kind "post" (postId set) or "user" (user set, digits) */
	public record Flag(String by, String kind, long postId, String user, String reason) {}

	/** A push the server "sent": notification is the JSON string GCM carries under "notification". */
	public record Push(String from, String to, List<String> tokens, String notification) {}

	public record Invite(String from, String to) {}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> pendingPins = new HashMap<>();
	private final Map<String, String> pendingCc = new HashMap<>();
	private final Map<String, String> lastPins = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Set<String>> friends = new HashMap<>();
	private final Map<String, Set<String>> blocks = new HashMap<>();
	private final Map<Long, Post> posts = new LinkedHashMap<>();
	private final Map<String, Set<String>> pushTokens = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final List<Sms> outbox = new ArrayList<>();
	private final List<Flag> flags = new ArrayList<>();
	private final List<Push> pushes = new ArrayList<>();
	private final List<Invite> invites = new ArrayList<>();
	private long nextUserId = 1, nextPostId = 1, nextFile = 1;

	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService executor;

	// ---------------------------------------------------------------- start / stop

	private ApiServer(HttpServer http, ExecutorService executor) {
		this.http = http;
		this.executor = executor;
	}

	/** Starts a server on 127.0.0.1 on a free port. */
	public static ApiServer start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ExecutorService executor = Executors.newCachedThreadPool();
		ApiServer server = new ApiServer(http, executor);
		http.createContext("/", server::handle);
		http.setExecutor(executor);
		http.start();
		return server;
	}

	/** "http://127.0.0.1:port" */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	// ---------------------------------------------------------------- accessors for tests

	public synchronized List<Sms> outbox() {
		return new ArrayList<>(outbox);
	}

	/** The pin last sent by SMS to the number (any form), or null. */
	public synchronized String lastPin(String number) {
		return lastPins.get(digits(number));
	}

	public synchronized List<User> users() {
		return new ArrayList<>(users.values());
	}

	/** The registered user with this number (any form), or null. */
	public synchronized User user(String number) {
		return users.get(digits(number));
	}

	/** session id -> number (digits) */
	public synchronized Map<String, String> sessions() {
		return new HashMap<>(sessions);
	}

	/** Ends every session of the number (any form): its next call gets the session error. */
	public synchronized void expireSession(String number) {
		sessions.values().removeIf(digits(number)::equals);
	}

	/** All posts, oldest first. */
	public synchronized List<Post> posts() {
		return new ArrayList<>(posts.values());
	}

	public synchronized List<Flag> flags() {
		return new ArrayList<>(flags);
	}

	/** Numbers (digits) the number (any form) has blocked. */
	public synchronized Set<String> blocks(String number) {
		return new HashSet<>(blocks.getOrDefault(digits(number), Collections.emptySet()));
	}

	/** Numbers (digits) the number (any form) has added as friends. */
	public synchronized Set<String> friends(String number) {
		return new HashSet<>(friends.getOrDefault(digits(number), Collections.emptySet()));
	}

	/** Push tokens registered by the number (any form). */
	public synchronized Set<String> pushTokens(String number) {
		return new HashSet<>(pushTokens.getOrDefault(digits(number), Collections.emptySet()));
	}

	public synchronized List<Push> pushes() {
		return new ArrayList<>(pushes);
	}

	public synchronized List<Invite> invites() {
		return new ArrayList<>(invites);
	}

	/** An uploaded file by its stored name, or null. */
	public synchronized byte[] file(String name) {
		return files.get(name);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (method.equals("POST") && path.equals("/api/index.php")) {
				byte[] body = readAll(exchange.getRequestBody());
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				Map<String, String> fields;
				Map<String, Multipart.FilePart> parts;
				if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
					Multipart multipart = Multipart.parse(body, type);
					fields = multipart.fields;
					parts = multipart.files;
				} else {
					fields = parseForm(new String(body, StandardCharsets.ISO_8859_1));
					parts = Collections.emptyMap();
				}
				send(exchange, 200, "application/json; charset=UTF-8",
						api(fields, parts).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (method.equals("GET") || method.equals("HEAD")) {
				for (String prefix : PICTURE_PREFIXES) {
					if (path.startsWith(prefix)) {
						byte[] data = file(path.substring(prefix.length()));
						if (data != null) {
							send(exchange, 200, contentType(path), method.equals("HEAD") ? new byte[0] : data);
							return;
						}
					}
				}
			}
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static String contentType(String path) {
		String lower = path.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".png"))
			return "image/png";
		if (lower.endsWith(".gif"))
			return "image/gif";
		if (lower.endsWith(".mp4"))
			return "video/mp4";
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
			return "image/jpeg";
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------- API

	/** Raised by a handler to answer {"success":0,"errorCode":code,"errorDescription":message}. */
	private static final class ApiError extends Exception {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final int ERR_SESSION = 1, ERR_PIN = 2, ERR_FIELD = 3, ERR_NOT_FOUND = 4, ERR_NOT_ALLOWED = 5;

	private JSONObject api(Map<String, String> f, Map<String, Multipart.FilePart> parts) throws JSONException {
		String api = f.getOrDefault("api", "");
		try {
			if (api.equals("verifysms")) {
				// the XMPP account is made outside the lock: it waits on another server
				String[] account = new String[2];
				JSONObject reply;
				synchronized (this) {
					reply = verifySms(f, account);
				}
				registerXmppAccount(account[0], account[1]);
				return reply;
			}
			synchronized (this) {
				switch (api) {
				case "login": return login(f);
				case "sendsms": return sendSms(f);
				case "unregisterpush": return unregisterPush(f);
				default:
				}
				User me = session(f);
				switch (api) {
				case "saveprofile": return saveProfile(me, f, parts);
				case "registerpush": return registerPush(me, f);
				case "pushmessage": return pushMessage(me, f);
				case "getfeed": return feed(me, f, false);
				case "getpublicfeeds": return feed(me, f, true);
				case "gettimeline": return timeline(me, f);
				case "addpost": return addPost(me, f, parts);
				case "editpost": return editPost(me, f, parts);
				case "deletepost": return deletePost(me, f);
				case "getcomments": return getComments(me, f);
				case "postcomment": return postComment(me, f);
				case "flagpost": return flagPost(me, f);
				case "flaguser": return flagUser(me, f);
				case "blockuser": return blockUser(me, f);
				case "addfriend": return addFriend(me, f);
				case "deletefriend": return deleteFriend(me, f);
				case "synccontacts": return syncContacts(me, f);
				case "userinfo": return userInfo(me, f);
				case "getprofile": return getProfile(me, f);
				case "getnearby": return getNearby(me, f);
				case "updatelocation": return updateLocation(me, f);
				case "inviteviasms": return inviteViaSms(me, f);
				case "sendfile": return sendFile(me, f, parts);
				default: throw new ApiError(ERR_FIELD, "Unknown api: " + api);
				}
			}
		} catch (ApiError e) {
			return new JSONObject().put("success", 0).put("errorCode", e.code).put("errorDescription", e.getMessage());
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", 1).put("errorCode", 0).put("errorDescription", "");
	}

	/** The caller of a "creds" api: username + sessionid must name a live session of that user. */
	private User session(Map<String, String> f) throws ApiError {
		String number = sessions.get(f.getOrDefault("sessionid", ""));
		User user = number == null ? null : users.get(number);
		if (user == null || !number.equals(digits(f.get("username"))))
			throw new ApiError(ERR_SESSION, "User Session is not valid");
		user.lastSeen = System.currentTimeMillis();
		return user;
	}

	private String newSession(User user) {
		// one device per number: a new login ends the older session
		sessions.values().removeIf(user.number::equals);
		String id = hex(16);
		sessions.put(id, user.number);
		user.lastSeen = System.currentTimeMillis();
		return id;
	}

	// ---- sign-up and login

	/**
	 * Sends the pin by SMS. A registered number gets its own pin again (it is also its chat
	 * password, so it does not change); a new number gets a random 4-digit pin, the same one on a
	 * resend until it is verified.
	 */
	private JSONObject sendSms(Map<String, String> f) throws ApiError, JSONException {
		String number = required(f, "username");
		User user = users.get(number);
		String pin;
		if (user != null) {
			pin = user.pin;
		} else {
			pin = pendingPins.get(number);
			if (pin == null) {
				pin = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
				pendingPins.put(number, pin);
			}
			String cc = digits(f.get("cc"));
			if (!cc.isEmpty())
				pendingCc.put(number, cc);
		}
		lastPins.put(number, pin);
		outbox.add(new Sms(SMS_SENDER, "+" + number, pin));
		return ok().put("isAlreadyUser", user != null)
				.put("errorDescription", "The PIN was sent to +" + number);
	}

	/** Checks the pin, registers a new number, opens a session; account[] gets the XMPP login. */
	private JSONObject verifySms(Map<String, String> f, String[] account) throws ApiError, JSONException {
		String number = required(f, "username");
		String pin = f.getOrDefault("pin", "");
		User user = users.get(number);
		String expected = user != null ? user.pin : pendingPins.get(number);
		if (expected == null)
			throw new ApiError(ERR_NOT_FOUND, "No PIN was sent to this number");
		if (!expected.equals(pin))
			throw new ApiError(ERR_PIN, "Invalid PIN");
		if (user == null) {
			user = new User(nextUserId++, number);
			user.pin = pin;
			user.cc = pendingCc.getOrDefault(number, "");
			users.put(number, user);
			pendingPins.remove(number);
			pendingCc.remove(number);
		}
		account[0] = number;
		account[1] = pin;
		return ok().put("sessionid", newSession(user));
	}

	private JSONObject login(Map<String, String> f) throws ApiError, JSONException {
		String number = required(f, "username");
		User user = users.get(number);
		if (user == null)
			throw new ApiError(ERR_NOT_FOUND, "User is not registered");
		if (!user.pin.equals(f.getOrDefault("pin", "")))
			throw new ApiError(ERR_PIN, "Invalid username or PIN");
		JSONObject profile = profileJson(user, null);
		profile.put("picture", user.picture);
		profile.put("sessionid", newSession(user));
		profile.put("cc", user.cc);
		return ok().put("User_Object", profile);
	}

	// ---- profiles

	/**
	 * Profile setup sends name, age (birth year), gender; profile editing also status, about,
	 * likes, hates. Fields not sent keep their value; an "img" part becomes the picture.
	 */
	private JSONObject saveProfile(User me, Map<String, String> f, Map<String, Multipart.FilePart> parts)
			throws JSONException {
		if (f.containsKey("name"))
			me.name = f.get("name").trim();
		if (f.containsKey("age"))
			me.age = f.get("age").trim();
		if (f.containsKey("gender"))
			me.gender = toInt(f.get("gender"));
		if (f.containsKey("status"))
			me.status = f.get("status");
		if (f.containsKey("about"))
			me.about = f.get("about");
		if (f.containsKey("likes"))
			me.likes = f.get("likes");
		if (f.containsKey("hates"))
			me.hates = f.get("hates");
		String picture = store(parts.get("img"), ".jpeg");
		if (picture != null)
			me.picture = picture;
		return merge(ok(), profileJson(me, null)).put("picture", me.picture);
	}

	/** The profile keys Helpers.parseUser and FriendRequestScreen read (with "longititude"). */
	private JSONObject profileJson(User user, User viewer) throws JSONException {
		Double distance = viewer == null ? null : distanceKm(viewer, user);
		return new JSONObject()
				.put("id", user.id)
				.put("username", "+" + user.number)
				.put("name", user.name)
				.put("about", user.about)
				.put("img", user.picture)
				.put("age", toInt(user.age))
				.put("gender", user.gender)
				.put("likes", user.likes)
				.put("hates", user.hates)
				.put("latitude", user.latitude == null ? "" : String.valueOf(user.latitude))
				.put("longititude", user.longitude == null ? "" : String.valueOf(user.longitude))
				.put("distance", distance == null ? "0" : formatKm(distance))
				.put("user_status", user.status);
	}

	private JSONObject getProfile(User me, Map<String, String> f) throws ApiError, JSONException {
		User user = existing(required(f, "friend_username"));
		return merge(ok(), profileJson(user, me)).put("picture", user.picture);
	}

	private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
		for (java.util.Iterator<String> keys = from.keys(); keys.hasNext();) {
			String key = keys.next();
			into.put(key, from.get(key));
		}
		return into;
	}

	/** {id, username "+n", name, picture}: the keys ProfileParser and ContactSync read. */
	private static JSONObject userInfoJson(User user) throws JSONException {
		return new JSONObject().put("id", user.id).put("username", "+" + user.number)
				.put("name", user.name).put("picture", user.picture);
	}

	/** The registered users among a comma list of numbers, without the caller. */
	private List<User> registered(User me, String list) {
		List<User> found = new ArrayList<>();
		for (String number : numbers(list)) {
			User user = users.get(number);
			if (user != null && user != me && !found.contains(user))
				found.add(user);
		}
		return found;
	}

	private JSONObject userInfoReply(List<User> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (User user : list)
			array.put(userInfoJson(user));
		return ok().put("userinfo", array);
	}

	private JSONObject userInfo(User me, Map<String, String> f) throws JSONException {
		return userInfoReply(registered(me, f.getOrDefault("phonenumbers", "")));
	}

	/**
	 * Keeps the caller's phone book; the app users in it become friends (as addfriend does for a
	 * contact added later) and are answered.
	 */
	private JSONObject syncContacts(User me, Map<String, String> f) throws JSONException {
		List<String> numbers = numbers(f.getOrDefault("contacts", ""));
		me.contacts.addAll(numbers);
		List<User> found = registered(me, f.getOrDefault("contacts", ""));
		for (User user : found)
			befriend(me, user);
		return userInfoReply(found);
	}

	// ---- friends and blocks

	/** Friends share private posts; either side adding the other is enough. */
	private boolean areFriends(String a, String b) {
		return friends.getOrDefault(a, Collections.emptySet()).contains(b)
				|| friends.getOrDefault(b, Collections.emptySet()).contains(a);
	}

	private boolean blocked(String a, String b) {
		return blocks.getOrDefault(a, Collections.emptySet()).contains(b)
				|| blocks.getOrDefault(b, Collections.emptySet()).contains(a);
	}

	private void befriend(User me, User user) {
		friends.computeIfAbsent(me.number, k -> new LinkedHashSet<>()).add(user.number);
	}

	/** friendid "+a,+b,…"; also how the app unblocks someone. */
	private JSONObject addFriend(User me, Map<String, String> f) throws JSONException {
		List<User> found = registered(me, f.getOrDefault("friendid", ""));
		for (User user : found) {
			blocks.getOrDefault(me.number, new HashSet<>()).remove(user.number);
			befriend(me, user);
		}
		return userInfoReply(found);
	}

	private JSONObject deleteFriend(User me, Map<String, String> f) throws JSONException {
		List<User> found = registered(me, f.getOrDefault("friendid", ""));
		for (User user : found) {
			friends.getOrDefault(me.number, new HashSet<>()).remove(user.number);
			friends.getOrDefault(user.number, new HashSet<>()).remove(me.number);
		}
		return userInfoReply(found);
	}

	/** friendid="+n" (most screens) or friend=<user id> (the feed's post menu). */
	private JSONObject blockUser(User me, Map<String, String> f) throws ApiError, JSONException {
		User user = f.containsKey("friend") ? byId(f.get("friend")) : existing(required(f, "friendid"));
		blocks.computeIfAbsent(me.number, k -> new LinkedHashSet<>()).add(user.number);
		return ok();
	}

	// ---- flags

	private JSONObject flagPost(User me, Map<String, String> f) throws ApiError, JSONException {
		Post post = post(f.get("postid"));
		post.flags++;
		flags.add(new Flag(me.number, "post", post.id, null, f.getOrDefault("reason", "")));
		return ok();
	}

	/** user=<user id> (the feed's post menu) or postid="+n" with a reason (the friends list). */
	private JSONObject flagUser(User me, Map<String, String> f) throws ApiError, JSONException {
		User user = f.containsKey("user") ? byId(f.get("user")) : existing(required(f, "postid"));
		flags.add(new Flag(me.number, "user", 0, user.number, f.getOrDefault("reason", "")));
		return ok();
	}

	// ---- posts and comments

	private JSONObject postJson(Post post) throws JSONException {
		User author = users.get(post.author);
		User receiver = users.get(post.receiver);
		return new JSONObject()
				.put("id", post.id)
				.put("post_text", post.text)
				.put("post_img", post.image)
				.put("comment_count", post.comments.size())
				.put("latitude", post.latitude)
				// HttpHelper/Helpers read "longitude", NearbyProfileFragment "longititude"
				.put("longitude", post.longitude)
				.put("longititude", post.longitude)
				.put("timestamp", post.timestamp)
				// "update_time" for HttpHelper/Helpers, "updated_time" for NearbyProfileFragment
				.put("update_time", post.updateTime)
				.put("updated_time", post.updateTime)
				.put("flag", post.flags)
				.put("post_type", post.type)
				.put("location", place(toDouble(post.latitude, Double.NaN), toDouble(post.longitude, Double.NaN)))
				.put("user_id", author == null ? 0 : author.id)
				.put("name", author == null ? "" : author.name)
				// bare number: the app compares it with its stored user-name, which has no "+"
				.put("username", post.author)
				.put("picture", author == null ? "" : author.picture)
				.put("receiver_id", receiver == null ? 0 : receiver.id);
	}

	private boolean canSee(User me, Post post) {
		if (post.author.equals(me.number) || post.receiver.equals(me.number))
			return true;
		if (blocked(me.number, post.author))
			return false;
		return post.type.equals("public") || areFriends(me.number, post.author);
	}

	private List<Post> newestFirst() {
		List<Post> list = new ArrayList<>(posts.values());
		Collections.reverse(list);
		return list;
	}

	/**
	 * getfeed: the private posts the caller may see (own, friends', on the caller's wall);
	 * getpublicfeeds: every public post. Pages of 10 from page_number 0, newest first.
	 */
	private JSONObject feed(User me, Map<String, String> f, boolean publicFeed) throws JSONException {
		int page = Math.max(0, toInt(f.get("page_number")));
		String type = publicFeed ? "public" : "private";
		JSONArray array = new JSONArray();
		int index = 0;
		for (Post post : newestFirst()) {
			if (!post.type.equals(type) || !canSee(me, post))
				continue;
			if (index >= page * FEED_PAGE_SIZE && index < (page + 1) * FEED_PAGE_SIZE)
				array.put(postJson(post));
			index++;
		}
		return ok().put("post_object", array);
	}

	/** The posts by username_friend or on that user's wall which the caller may see. */
	private JSONObject timeline(User me, Map<String, String> f) throws ApiError, JSONException {
		User user = existing(required(f, "username_friend"));
		JSONArray array = new JSONArray();
		for (Post post : newestFirst()) {
			if ((post.author.equals(user.number) || post.receiver.equals(user.number)) && canSee(me, post))
				array.put(postJson(post));
		}
		return ok().put("post_object", array);
	}

	private JSONObject addPost(User me, Map<String, String> f, Map<String, Multipart.FilePart> parts)
			throws ApiError, JSONException {
		String receiver = f.containsKey("receiver_id") && !digits(f.get("receiver_id")).isEmpty()
				? existing(f.get("receiver_id")).number : me.number;
		Post post = new Post(nextPostId++, me.number, receiver, System.currentTimeMillis() / 1000);
		post.text = f.getOrDefault("text", "");
		post.type = postType(f);
		post.latitude = f.getOrDefault("lat", "");
		post.longitude = f.getOrDefault("long", "");
		String image = store(parts.get("img"), ".jpeg");
		if (image != null)
			post.image = image;
		if (post.text.trim().isEmpty() && post.image.isEmpty())
			throw new ApiError(ERR_FIELD, "Post is empty");
		posts.put(post.id, post);
		return ok().put("tag", "addpost").put("post_object", postJson(post));
	}

	private JSONObject editPost(User me, Map<String, String> f, Map<String, Multipart.FilePart> parts)
			throws ApiError, JSONException {
		Post post = ownPost(me, f.get("post_id"));
		if (f.containsKey("text"))
			post.text = f.get("text");
		if (f.containsKey("post_type"))
			post.type = postType(f);
		if (!f.getOrDefault("lat", "").isEmpty())
			post.latitude = f.get("lat");
		if (!f.getOrDefault("long", "").isEmpty())
			post.longitude = f.get("long");
		String image = store(parts.get("img"), ".jpeg");
		if (image != null)
			post.image = image;
		post.updateTime = System.currentTimeMillis() / 1000;
		return ok().put("tag", "editpost").put("post_object", postJson(post));
	}

	private JSONObject deletePost(User me, Map<String, String> f) throws ApiError, JSONException {
		posts.remove(ownPost(me, f.get("post_id")).id);
		return ok();
	}

	private JSONObject getComments(User me, Map<String, String> f) throws ApiError, JSONException {
		Post post = visiblePost(me, f.get("postid"));
		JSONArray array = new JSONArray();
		for (Comment comment : post.comments) {
			User author = users.get(comment.author);
			array.put(new JSONObject()
					.put("name", author == null ? "" : author.name)
					.put("comment_text", comment.text)
					.put("timestamp", comment.timestamp)
					.put("picture", author == null ? "" : author.picture)
					.put("username", comment.author));
		}
		return ok().put("post_object", array);
	}

	/** Adds the comment, answers the updated post and pushes a 1003 notice to its author. */
	private JSONObject postComment(User me, Map<String, String> f) throws ApiError, JSONException {
		Post post = visiblePost(me, f.get("postid"));
		String text = f.getOrDefault("comment", "");
		if (text.trim().isEmpty())
			throw new ApiError(ERR_FIELD, "Comment is empty");
		post.comments.add(new Comment(me.number, text, System.currentTimeMillis() / 1000));
		if (!post.author.equals(me.number)) {
			String who = me.name.isEmpty() ? "+" + me.number : me.name;
			push(me.number, post.author, new JSONObject().put("type", 1003).put("name", String.valueOf(post.id))
					.put("message", who + " commented on your post: " + text).toString());
		}
		return ok().put("post_object", postJson(post));
	}

	private static String postType(Map<String, String> f) {
		return "public".equalsIgnoreCase(f.get("post_type")) ? "public" : "private";
	}

	private Post post(String id) throws ApiError {
		Post post = posts.get((long) toInt(id));
		if (post == null)
			throw new ApiError(ERR_NOT_FOUND, "Post not found");
		return post;
	}

	private Post visiblePost(User me, String id) throws ApiError {
		Post post = post(id);
		if (!canSee(me, post))
			throw new ApiError(ERR_NOT_FOUND, "Post not found");
		return post;
	}

	private Post ownPost(User me, String id) throws ApiError {
		Post post = post(id);
		if (!post.author.equals(me.number))
			throw new ApiError(ERR_NOT_ALLOWED, "Only the author can change this post");
		return post;
	}

	// ---- push

	private JSONObject registerPush(User me, Map<String, String> f) throws ApiError, JSONException {
		String token = f.getOrDefault("token", "");
		if (token.isEmpty())
			throw new ApiError(ERR_FIELD, "Missing token");
		for (Set<String> tokens : pushTokens.values())
			tokens.remove(token);
		pushTokens.computeIfAbsent(me.number, k -> new LinkedHashSet<>()).add(token);
		return ok();
	}

	private JSONObject unregisterPush(Map<String, String> f) throws JSONException {
		String token = f.getOrDefault("token", "");
		for (Set<String> tokens : pushTokens.values())
			tokens.remove(token);
		return ok();
	}

	/** A chat notice {"from":"<number>","message":…} for usertosend (the app sends it when the peer is offline). */
	private JSONObject pushMessage(User me, Map<String, String> f) throws ApiError, JSONException {
		User to = existing(decoded(f, "usertosend"));
		if (blocked(me.number, to.number))
			throw new ApiError(ERR_NOT_ALLOWED, "User is blocked");
		push(me.number, to.number, new JSONObject().put("from", me.number)
				.put("message", f.getOrDefault("message", "")).toString());
		return ok();
	}

	private void push(String from, String to, String notification) {
		pushes.add(new Push(from, to, new ArrayList<>(pushTokens.getOrDefault(to, Collections.emptySet())),
				notification));
	}

	// ---- locations

	private JSONObject updateLocation(User me, Map<String, String> f) throws ApiError, JSONException {
		me.latitude = coordinate(f.get("lat"));
		me.longitude = coordinate(f.get("long"));
		return ok();
	}

	/**
	 * Users with a location between min_radius and max_radius km (great-circle distance) from
	 * lat/long (or the caller's last location), nearest first, optionally of one gender.
	 * The request names no page size, so it follows the callers: NearbyFilterFragment (needlocation
	 * "0") pages by 20; NearbyFragment (needlocation "1") asks for the place list (min_radius 0)
	 * in pages of 12 and the city list in pages of 8.
	 */
	private JSONObject getNearby(User me, Map<String, String> f) throws ApiError, JSONException {
		double lat, lon;
		if (!f.getOrDefault("lat", "").isEmpty() && !f.getOrDefault("long", "").isEmpty()) {
			lat = coordinate(f.get("lat"));
			lon = coordinate(f.get("long"));
		} else if (me.latitude != null) {
			lat = me.latitude;
			lon = me.longitude;
		} else {
			throw new ApiError(ERR_FIELD, "Location is not known");
		}
		double min = toDouble(f.get("min_radius"), 0);
		double max = toDouble(f.get("max_radius"), Double.MAX_VALUE);
		boolean needLocation = "1".equals(f.get("needlocation"));
		int pageSize = !needLocation ? 20 : min <= 0 ? 12 : 8;
		int page = Math.max(0, toInt(f.get("page_number")));
		String gender = f.get("gender");

		List<Object[]> found = new ArrayList<>();
		for (User user : users.values()) {
			if (user == me || user.latitude == null || blocked(me.number, user.number))
				continue;
			if (gender != null && !gender.isEmpty() && toInt(gender) != user.gender)
				continue;
			double d = haversineKm(lat, lon, user.latitude, user.longitude);
			// the lower bound is exclusive unless 0, so adjacent rings (0-20, 20-100) do not overlap
			if (d > max || (min > 0 ? d <= min : d < 0))
				continue;
			found.add(new Object[] { user, d });
		}
		found.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));

		JSONArray array = new JSONArray();
		long now = System.currentTimeMillis();
		for (int i = page * pageSize; i < Math.min(found.size(), (page + 1) * pageSize); i++) {
			User user = (User) found.get(i)[0];
			array.put(new JSONObject()
					.put("username", user.number)
					.put("name", user.name)
					.put("presence", now - user.lastSeen < PRESENCE_MILLIS ? 1 : 0)
					.put("img", user.picture)
					.put("distance", formatKm((Double) found.get(i)[1]))
					.put("gender", String.valueOf(user.gender)));
		}
		return ok().put("nearby", array).put("location", needLocation ? place(lat, lon) : "");
	}

	/** No place names here: a location is told by its coordinates ("" when it has none). */
	private static String place(double lat, double lon) {
		return Double.isNaN(lat) || Double.isNaN(lon) ? ""
				: String.format(Locale.ROOT, "%.2f, %.2f", lat, lon);
	}

	static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static Double distanceKm(User a, User b) {
		if (a.latitude == null || b.latitude == null)
			return null;
		return haversineKm(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	private static String formatKm(double km) {
		return String.valueOf(Math.round(km * 100) / 100.0);
	}

	// ---- invites and files

	private JSONObject inviteViaSms(User me, Map<String, String> f) throws ApiError, JSONException {
		List<String> numbers = numbers(decoded(f, "phonenumbers"));
		if (numbers.isEmpty())
			throw new ApiError(ERR_FIELD, "No phone numbers");
		String who = me.name.isEmpty() ? "+" + me.number : me.name + " (+" + me.number + ")";
		for (String number : numbers) {
			invites.add(new Invite(me.number, number));
			outbox.add(new Sms(SMS_SENDER, "+" + number, who + " invites you to chat with them. Get the app at " + url()));
		}
		return ok();
	}

	/** Keeps the "fileToUpload" part and answers its full URL under /media/. */
	private JSONObject sendFile(User me, Map<String, String> f, Map<String, Multipart.FilePart> parts)
			throws ApiError, JSONException {
		String ext = f.getOrDefault("fileType", "").startsWith("video") ? ".mp4" : ".jpeg";
		String name = store(parts.get("fileToUpload"), ext);
		if (name == null)
			throw new ApiError(ERR_FIELD, "No file uploaded");
		return ok().put("picture", url() + "/media/" + name);
	}

	/** Stores a non-empty upload under a new name; null if there is none. */
	private String store(Multipart.FilePart part, String ext) {
		if (part == null || part.data.length == 0)
			return null;
		String name = (nextFile++) + "_" + hex(6) + ext;
		files.put(name, part.data);
		return name;
	}

	// ---- XMPP

	/**
	 * Creates the chat account "+<number>" / pin by in-band registration on the XMPP server named
	 * by AppConfig, as the real server side does when a number is verified. Only a server on this
	 * machine is asked; none answering, or an account that already exists, is no error.
	 */
	static void registerXmppAccount(String number, String pin) {
		if (number == null)
			return;
		String host = AppConfig.xmppHost;
		XMPPTCPConnection connection = null;
		try {
			if (host == null || !InetAddress.getByName(host).isLoopbackAddress())
				return;
			ConnectionConfiguration config = new ConnectionConfiguration(host, AppConfig.xmppPort,
					AppConfig.xmppServiceName);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(false);
			config.setSendPresence(false);
			config.setRosterLoadedAtLogin(false);
			connection = new XMPPTCPConnection(config);
			connection.connect();
			AccountManager.getInstance(connection).createAccount("+" + number, pin);
		} catch (XMPPException.XMPPErrorException e) {
			if (e.getXMPPError() == null || !XMPPError.Condition.conflict.equals(e.getXMPPError().getCondition()))
				System.err.println("ApiServer: XMPP registration of +" + number + " failed: " + e);
		} catch (Exception e) {
			// no XMPP server on this machine: nothing to register with
		} finally {
			if (connection != null && connection.isConnected()) {
				try {
					connection.disconnect();
				} catch (Exception ignored) {
				}
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A number as stored: its digits, without "+", spaces or dashes. */
	static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	private static List<String> numbers(String list) {
		List<String> numbers = new ArrayList<>();
		for (String piece : list.split(",")) {
			String number = digits(piece);
			if (!number.isEmpty() && !numbers.contains(number))
				numbers.add(number);
		}
		return numbers;
	}

	/** usertosend and phonenumbers come as Base64 of their text (the app's PhoneEncoder.encode). */
	private static String decoded(Map<String, String> f, String key) {
		return new String(Base64.getMimeDecoder().decode(f.getOrDefault(key, "")), StandardCharsets.UTF_8);
	}

	private static String required(Map<String, String> f, String key) throws ApiError {
		String number = digits(f.get(key));
		if (number.isEmpty())
			throw new ApiError(ERR_FIELD, "Missing " + key);
		return number;
	}

	private User existing(String number) throws ApiError {
		User user = users.get(digits(number));
		if (user == null)
			throw new ApiError(ERR_NOT_FOUND, "User not found");
		return user;
	}

	private User byId(String id) throws ApiError {
		long wanted = toInt(id);
		for (User user : users.values()) {
			if (user.id == wanted)
				return user;
		}
		throw new ApiError(ERR_NOT_FOUND, "User not found");
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double toDouble(String value, double fallback) {
		try {
			return Double.parseDouble(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static double coordinate(String value) throws ApiError {
		double d = toDouble(value, Double.NaN);
		if (Double.isNaN(d))
			throw new ApiError(ERR_FIELD, "Invalid location");
		return d;
	}

	private String hex(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format(Locale.ROOT, "%02x", b));
		return sb.toString();
	}
}
