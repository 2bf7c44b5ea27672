// Stand-in for the app's backend: answers the app's JSON and protobuf (Api.Qiba) calls, whatever the host, from a store kept in memory.
package com.callevex.server;

import com.callevex.qiba.model.Api;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every request goes through handle, which merges query and body into one parameter map, finds the
 * caller's uid from the token cookie and, under the server's lock, asks answer for a reply. answer
 * routes on the path, reads and changes the seeded data, the notices and the uploaded files, and
 * returns a plain Java value. handle then picks the response by that value's class: null gives
 * 404, a byte array is sent raw, a protobuf builder is stamped with the request URL and
 * serialized, a String is sent as HTML and anything else is turned into JSON by Gson. User and
 * topic ids are list positions plus one, which holds because both lists are only appended to.
 */
public class Server implements HttpHandler {
	/**
	 * ISO-8859-1 maps each byte to one char and back, so request bodies, including uploaded file
	 * bytes, can be cut as strings without loss.
	 */
	static final Charset ISO = Charset.forName("ISO-8859-1"), UTF8 = Charset.forName("UTF-8");
	/**
	 * These paths need a known token. Without one they answer status -99, as protobuf for this
	 * list and as JSON for the next.
	 */
	static final List<String> LOGIN_PROTO = Arrays.asList("/node/is_collection", "/node/collection", "/node/uncollection", "/user/node", "/user/collection", "/user/message");
	static final List<String> LOGIN_JSON = Arrays.asList("/home/message", "/home/sys_message", "/node/add", "/home/add_gossip", "/node/love");
	// Indexed by a notice's event: 0 new content on a followed topic, 1 a like on my follow-up, 2 a follow-up on my topic.
	static final String[] MESSAGES = { "你关注的「%s」有新内容啦", "赞了你的扒一扒", "扒了你的话题" };

	static class User { int uid, sex; String name, img; }
	/**
	 * Gson skips transient fields when reading data.json, and the implicit no-arg constructor's
	 * initialisers leave them as empty sets, not null. loves holds the uids that liked the
	 * follow-up.
	 */
	static class Gossip { int id, uid, ctime; String content, audio = ""; List<String> img = new ArrayList<String>(); transient Set<Integer> loves = new HashSet<Integer>(); }
	static class Node {
		int id, uid, ctime, attr, vote_min, imgs;
		String title, content, tag, audio = "";
		List<String> imglist = new ArrayList<String>();
		List<Gossip> gossips = new ArrayList<Gossip>();
		transient Set<Integer> fans = new HashSet<Integer>();
		transient List<Api.DanMu> danmu = new ArrayList<Api.DanMu>();
	}
	/**
	 * A notice for uid about something actor did; event indexes MESSAGES.
	 */
	static class Note { int uid, event, actor, ctime; Node node; Gossip gossip; }
	/**
	 * The shape of data.json.
	 */
	static class Data { List<String> tags; List<User> users; List<Node> nodes; }

	private HttpServer mHttp;
	private Gson mGson = new Gson();
	private Data d;
	/**
	 * Login token to uid. Tokens never expire, and each login adds a new one.
	 */
	private Map<String, Integer> mTokens = new HashMap<String, Integer>();
	/**
	 * Uploaded and generated files by name, served under /file/.
	 */
	private Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	/**
	 * Only appended to, with ctime from tick, so the list is in rising ctime order.
	 */
	private List<Note> mNotes = new ArrayList<Note>();
	/**
	 * mGossipIds is shared by seeded and new follow-ups, so gossip ids are unique across all
	 * topics.
	 */
	private int mLastTime, mGossipIds;

	/**
	 * Port 0 lets the system choose one, which port() reads back. Every path goes to this handler,
	 * on a cached thread pool.
	 */
	public static Server start(int port) throws IOException {
		Server s = new Server();
		s.mHttp = HttpServer.create(new InetSocketAddress(port), 0);
		s.mHttp.createContext("/", s);
		s.mHttp.setExecutor(Executors.newCachedThreadPool());
		s.mHttp.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		// The port is taken from the first argument.
		System.out.println("[+] backend stand-in on port " + start(Integer.parseInt(args[0])).port());
	}

	public int port() {
		return mHttp.getAddress().getPort();
	}

	Server() throws IOException {
		// data.json is read from beside this class; its users and nodes lists must be present.
		d = mGson.fromJson(new InputStreamReader(Server.class.getResourceAsStream("data.json"), UTF8), Data.class);
		int now = (int) (System.currentTimeMillis() / 1000);
		// Users are numbered 1..n to keep uid equal to index plus one, which user() relies on.
		for (int i = 0; i < d.users.size(); i++) {
			d.users.get(i).uid = i + 1;
			d.users.get(i).img = picture(96, 96, i);
		}
		// Seed topics are an hour apart, ending an hour ago; their follow-ups a minute apart.
		for (int i = 0; i < d.nodes.size(); i++) {
			Node n = d.nodes.get(i);
			n.id = i + 1;
			// With 3 topics: index 0 gets now-10800, index 2 gets now-3600.
			n.ctime = now - (d.nodes.size() - i) * 3600;
			for (int k = 0; k < n.imgs; k++)
				n.imglist.add(picture(600, 400, 7 + i * 3 + k));
			for (Gossip g : n.gossips) {
				g.id = ++mGossipIds;
				// The first follow-up is 60 seconds after its topic, the second 120, and so on.
				g.ctime = n.ctime + 60 * n.gossips.indexOf(g) + 60;
			}
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		// Protobuf replies carry this full URL.
		String url = uri.isAbsolute() ? uri.toString() : "http://" + ex.getRequestHeaders().getFirst("Host") + uri;
		System.out.println("[+] " + ex.getRequestMethod() + " " + url);
		Map<String, String> p = new HashMap<String, String>();
		// Query parameters go in first; body parameters with the same name overwrite them.
		parse(uri.getRawQuery(), p);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0; )
			body.write(buf, 0, n);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		// An unknown or missing token leaves the caller as null, which counts as not logged in.
		Matcher m = Pattern.compile("token=(\\w+)").matcher(cookie == null ? "" : cookie);
		Object reply = null;
		// All state touched by answer is in plain collections, so requests from the thread pool
		// are served one at a time.
		synchronized (this) {
			try {
				if (type != null && type.startsWith("multipart/"))
					multipart(new String(body.toByteArray(), ISO), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p);
				else
					parse(new String(body.toByteArray(), ISO), p);
				reply = answer(uri.getPath(), p, m.find() ? mTokens.get(m.group(1)) : null);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		byte[] out;
		if (reply == null) {
			// A length of -1 sends no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		} else if (reply instanceof byte[]) {
			out = (byte[]) reply;
		} else if (reply instanceof Api.Qiba.Builder) {
			ex.getResponseHeaders().set("Content-Type", "application/x-protobuf");
			out = ((Api.Qiba.Builder) reply).setUrl(url).build().toByteArray();
		} else {
			// Only /share returns a String.
			ex.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
			out = (reply instanceof String ? (String) reply : mGson.toJson(reply)).getBytes(UTF8);
		}
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private Object answer(String path, Map<String, String> p, Integer me) {
		// page_value is the cursor: a ctime for topic lists and notices, the last seen gossip id,
		// a danmaku offset, or a page number for /home/history.
		int v = num(p.get("page_value"));
		// id wins over node_id. n is null when neither is given or the id is out of range.
		Node n = node(num(p.get(p.containsKey("id") ? "id" : "node_id")));
		Api.Qiba.Builder q = Api.Qiba.newBuilder().setStatus(1).setMsg("");
		if (me == null && LOGIN_PROTO.contains(path))
			return q.setStatus(-99).setMsg("未登录");
		if (me == null && LOGIN_JSON.contains(path))
			return json(-99, "未登录", null);
		// Checked after the login lists, so files are served without a token; an unknown name
		// gives null and so 404.
		if (path.startsWith("/file/"))
			return mFiles.get(path.substring(6));
		switch (path) {
		case "/share":
			return "<html><body><h3>" + n.title + "</h3><p>" + n.content + "</p></body></html>";
		case "/user/login": {
			// Names are matched exactly after trimming, and an unknown name creates a new user.
			String name = str(p, "name").trim();
			if (name.isEmpty())
				return json(0, "名字不能为空", null);
			User u = null;
			for (User x : d.users)
				if (x.name.equals(name))
					u = x;
			if (u == null) {
				u = new User();
				// size plus one keeps uid equal to index plus one.
				u.uid = d.users.size() + 1;
				u.name = name;
				u.img = picture(96, 96, u.uid - 1);
				d.users.add(u);
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			mTokens.put(token, u.uid);
			return json(1, "", map("token", token, "uid", u.uid, "user_name", u.name, "user_img", u.img, "sex", u.sex));
		}
		case "/user/user": {
			User u = user(num(p.get("uid")));
			if (u == null)
				return json(0, "没有该用户", null);
			// num_post counts started topics and follow-ups, while num_love counts likes on
			// follow-ups only.
			int loves = 0, posts = 0;
			for (Node x : d.nodes) {
				posts += x.uid == u.uid ? 1 : 0;
				for (Gossip g : x.gossips)
					if (g.uid == u.uid) {
						posts++;
						loves += g.loves.size();
					}
			}
			return json(1, "", map("user_name", u.name, "user_img", u.img, "sex", u.sex, "num_love", loves, "num_post", posts));
		}
		case "/home/hot":
			// Topics with pictures, newest first, ten per page.
			return q.setHotData(Api.HotData.newBuilder().addAllNodeList(nodes(v, true, "", 0, 0)));
		case "/home/new":
			return q.setHotData(Api.HotData.newBuilder().addAllNodeList(nodes(v, false, str(p, "tag"), 0, 0)));
		case "/home/index": {
			// The five newest topics with pictures, with no paging.
			List<Api.Node> l = nodes(0, true, "", 0, 0);
			return q.setIndexData(Api.IndexData.newBuilder().addAllNodeList(l.subList(0, Math.min(5, l.size()))));
		}
		case "/home/history": {
			// Topics with a picture, most followed first, ten a page from page 1.
			List<Node> l = new ArrayList<Node>();
			// Inserting at the front gives newest first, and Collections.sort is stable, so topics
			// with equal follower counts stay newest first. Page 2 takes items 10 to 19; a
			// page_value of 0 counts as page 1.
			for (Node x : d.nodes)
				if (x.imglist.size() > 0)
					l.add(0, x);
			Collections.sort(l, new Comparator<Node>() {
				public int compare(Node a, Node b) {
					return b.fans.size() - a.fans.size();
				}
			});
			Api.HotData.Builder b = Api.HotData.newBuilder().setPage(Math.max(v, 1));
			for (Node x : l.subList(Math.min(l.size(), b.getPage() * 10 - 10), Math.min(l.size(), b.getPage() * 10)))
				b.addNodeList(pb(x));
			return q.setHotData(b);
		}
		case "/home/vote": {
			Api.VoteData.Builder b = Api.VoteData.newBuilder();
			// Every topic with vote_min above 0 and a picture, in id order, with no paging.
			for (Node x : d.nodes)
				if (x.vote_min > 0 && x.imglist.size() > 0)
					b.addNodeList(pb(x));
			return q.setVoteData(b);
		}
		case "/home/tag": {
			Api.TagData.Builder b = Api.TagData.newBuilder();
			for (String t : d.tags)
				b.addTaglist(Api.Tag.newBuilder().setTagName(t));
			return q.setTagData(b);
		}
		case "/node/one":
			return n == null ? q.setStatus(0).setMsg("话题不存在") : q.setNodeData(Api.NodeData.newBuilder().setNode(pb(n)));
		case "/node/gossip": {
			Api.GossipData.Builder b = Api.GossipData.newBuilder();
			// v is the last gossip id seen. The first ten follow-ups with a larger id come back in
			// list order; v=0 gives the first ten.
			for (Gossip g : n.gossips)
				if (g.id > v && b.getGossipListCount() < 10)
					b.addGossipList(Api.Gossip.newBuilder().setGossipId(g.id).setCtime(g.ctime).setContent(g.content).addAllImg(g.img)
							.setAudio(g.audio).setUser(pb(user(g.uid))).setLove(g.loves.size()));
			return q.setGossipData(b);
		}
		case "/home/danmu":
			// v is an offset into the topic's danmaku, clamped to the list size.
			return q.setDanMuData(Api.DanMuData.newBuilder().addAllDanMuList(n.danmu.subList(Math.min(v, n.danmu.size()), n.danmu.size())));
		case "/home/add_danmu":
			// The index is one-based and equals the count after adding. The style is fixed and the
			// time comes from the request.
			n.danmu.add(Api.DanMu.newBuilder().setIndex(n.danmu.size() + 1).setType(1).setText(str(p, "content")).setTime(num(p.get("time")))
					.setTextSize(25).setTextColor(0xffffff).setDuration(4000).build());
			return json(1, "", map("index", n.danmu.size()));
		case "/node/is_collection":
			// me is never null here, because this path is in LOGIN_PROTO.
			return q.setIsCollectionData(Api.IsCollectionData.newBuilder().setIsCollection(n.fans.contains(me) ? 1 : 0));
		case "/node/collection":
		// Falls through on purpose. fans is a set, so following twice or unfollowing twice changes
		// nothing.
		case "/node/uncollection":
			if (path.equals("/node/collection"))
				n.fans.add(me);
			else
				n.fans.remove(me);
			return q.setCollectionData(Api.CollectionData.getDefaultInstance());
		case "/user/node":
			// The caller's own topics use me as the uid filter, while the next case uses it as the
			// follower filter.
			return q.setUserNodeData(Api.UserNodeData.newBuilder().addAllNodeList(nodes(v, false, "", me, 0)));
		case "/user/collection":
			return q.setUserNodeData(Api.UserNodeData.newBuilder().addAllNodeList(nodes(v, false, "", 0, me)));
		case "/user/message": {
			// Newest first, older than the ctime cursor.
			Api.NoticeData.Builder b = Api.NoticeData.newBuilder();
			// Event 0 notices are left to /home/sys_message. For the next page, pass the ctime of
			// the last notice returned.
			for (int i = mNotes.size() - 1; i >= 0 && b.getNoticeListCount() < 10; i--) {
				Note t = mNotes.get(i);
				if (t.uid == me && t.event > 0 && (v == 0 || t.ctime < v))
					b.addNoticeList(Api.Notice.newBuilder().setNodeId(t.node.id).setCtime(t.ctime).setTitle(t.node.title)
							.setContent(t.gossip.content).setMessage(MESSAGES[t.event]).addUserList(pb(user(t.actor))));
			}
			return q.setNoticeData(b);
		}
		case "/home/message": {
			// Returns every newer notice at once, oldest first. end moves to the newest ctime
			// returned so the client can send it back, and it is echoed unchanged when nothing is
			// new.
			int end = num(p.get("end_time"));
			List<Object> l = new ArrayList<Object>();
			for (Note t : mNotes)
				if (t.uid == me && t.event > 0 && t.ctime > end) {
					User a = user(t.actor);
					l.add(map("type", t.event, "message", a.name + MESSAGES[t.event], "id", t.node.id, "userid", a.uid, "user_img", a.img,
							"user_name", a.name, "event_id", t.event, "title", t.node.title, "pid", t.gossip.id, "message_time", t.ctime));
					end = t.ctime;
				}
			return json(1, "", map("message_list", l, "end_time", end));
		}
		case "/home/sys_message": {
			// Keeps the last match, the newest system notice. Older unseen ones are skipped once
			// end_time moves past them.
			Note s = null;
			for (Note t : mNotes)
				if (t.uid == me && t.event == 0 && t.ctime > num(p.get("end_time")))
					s = t;
			if (s == null)
				return json(1, "", map("type", 0, "message", "", "id", 0, "pid", 0, "end_time", num(p.get("end_time"))));
			return json(1, "", map("type", 1, "message", String.format(MESSAGES[0], s.node.title), "id", s.node.id, "pid", s.gossip.id, "end_time", s.ctime));
		}
		case "/node/add":
			n = new Node();
			// size plus one matches node(), which looks topics up by position.
			n.id = d.nodes.size() + 1;
			n.uid = me;
			n.ctime = tick();
			n.title = str(p, "title");
			n.content = str(p, "content");
			n.tag = str(p, "tag");
			n.attr = num(p.get("attr"));
			n.audio = str(p, "audio");
			// Reads img[0], img[1] and so on, stopping at the first gap. For uploaded parts these
			// values are the file URLs stored by multipart.
			for (int i = 0; p.containsKey("img[" + i + "]"); i++)
				n.imglist.add(p.get("img[" + i + "]"));
			d.nodes.add(n);
			return json(1, "", map("id", n.id));
		case "/home/add_gossip": {
			// A topic with nonzero attr takes follow-ups only from its starter.
			if (n.attr != 0 && n.uid != me)
				return json(0, "只有楼主可以扒这个话题", null);
			Gossip g = new Gossip();
			g.id = ++mGossipIds;
			g.uid = me;
			g.ctime = tick();
			g.content = str(p, "content");
			g.audio = str(p, "audio");
			for (int i = 0; p.containsKey("img[" + i + "]"); i++)
				g.img.add(p.get("img[" + i + "]"));
			n.gossips.add(g);
			// The starter gets an event 2 notice unless they wrote this follow-up, and every other
			// follower gets event 0. A starter who also follows the topic gets both.
			if (n.uid != me)
				note(n.uid, 2, me, n, g);
			for (int fan : n.fans)
				if (fan != me)
					note(fan, 0, me, n, g);
			return json(1, "", map("gossip_id", g.id));
		}
		case "/node/love":
			// Searches every topic for the gossip id. A repeated like fails because the set
			// already holds the caller.
			for (Node x : d.nodes)
				for (Gossip g : x.gossips)
					if (g.id == num(p.get("gossip_id"))) {
						if (!g.loves.add(me))
							return json(-1, "已经赞过了", null);
						if (g.uid != me)
							note(g.uid, 1, me, x, g);
						return json(1, "", map("love", g.loves.size()));
					}
			return json(0, "没有这条扒一扒", null);
		}
		// Unmatched paths give null, which handle answers with 404.
		return null;
	}

	/** Newest first, older than the ctime cursor (0 = from the top), ten at most; "" tag and 0 uid/fan filter nothing. */
	private List<Api.Node> nodes(int cursor, boolean picture, String tag, int uid, int fan) {
		List<Api.Node> l = new ArrayList<Api.Node>();
		// Walking from the end gives newest first, since seeded topics are an hour or more in the
		// past and new ones take ctime from tick. For the next page, pass the ctime of the last
		// item.
		for (int i = d.nodes.size() - 1; i >= 0 && l.size() < 10; i--) {
			Node n = d.nodes.get(i);
			if ((cursor == 0 || n.ctime < cursor) && (!picture || n.imglist.size() > 0) && (tag.isEmpty() || tag.equals(n.tag))
					&& (uid == 0 || n.uid == uid) && (fan == 0 || n.fans.contains(fan)))
				l.add(pb(n));
		}
		return l;
	}

	private Api.Node pb(Node n) {
		// num_collection and num_yes both report the follower count.
		Api.Node.Builder b = Api.Node.newBuilder().setId(n.id).setCtime(n.ctime).setTitle(n.title).setContent(n.content).addAllImglist(n.imglist)
				.setAudio(n.audio).setUser(pb(user(n.uid))).setTag(n.tag).setAttr(n.attr).setNumCollection(n.fans.size())
				.setNumGossip(n.gossips.size()).setNumYes(n.fans.size()).setVoteMin(n.vote_min);
		// The starter, then the latest other writers, five at most.
		Set<Integer> last = new LinkedHashSet<Integer>();
		// A LinkedHashSet keeps order and drops repeats. For starter 1 with follow-ups by uids 3,
		// 5, 3, the last users are 1, 3 and 5.
		last.add(n.uid);
		for (int i = n.gossips.size() - 1; i >= 0 && last.size() < 5; i--)
			last.add(n.gossips.get(i).uid);
		for (int uid : last)
			b.addLastUser(pb(user(uid)));
		return b.build();
	}

	private Api.User pb(User u) {
		return Api.User.newBuilder().setUid(u.uid).setUserName(u.name).setUserImg(u.img).build();
	}

	private User user(int uid) {
		// Relies on uid being index plus one; 0 or an unknown uid gives null.
		return uid > 0 && uid <= d.users.size() ? d.users.get(uid - 1) : null;
	}

	private Node node(int id) {
		return id > 0 && id <= d.nodes.size() ? d.nodes.get(id - 1) : null;
	}

	private void note(int uid, int event, int actor, Node n, Gossip g) {
		Note t = new Note();
		t.uid = uid;
		t.event = event;
		t.actor = actor;
		t.ctime = tick();
		t.node = n;
		t.gossip = g;
		mNotes.add(t);
	}

	/** Seconds, but strictly rising, so ctime cursors never skip a twin. */
	private int tick() {
		// Starting from 0: two calls in second 1000 give 1000 and 1001, and a later call at second
		// 1001 gives 1002.
		return mLastTime = Math.max(mLastTime + 1, (int) (System.currentTimeMillis() / 1000));
	}

	private String save(String name, byte[] data) {
		// The name is the file count plus one, plus the extension of the given name, so a third
		// file saved as ".png" becomes "3.png". Files are never removed, so names never repeat.
		String file = (mFiles.size() + 1) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
		mFiles.put(file, data);
		return "http://server.example/file/" + file;
	}

	/** A plain coloured PNG, served like an upload. */
	private String picture(int w, int h, int seed) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, Color.HSBtoRGB(seed * 0.13f, 0.4f + 0.4f * y / h, 0.9f));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return save(".png", out.toByteArray());
	}

	/** Text parts become params; file parts are stored and their URL becomes the param. */
	private void multipart(String s, String boundary, Map<String, String> p) {
		String d = "\r\n--" + boundary;
		// A leading CRLF makes the first boundary look like the later ones, so one delimiter
		// string finds them all.
		s = "\r\n" + s;
		// Stops at the delimiter followed by "--", which is the closing boundary.
		for (int i = s.indexOf(d); !s.startsWith("--", i + d.length()); ) {
			int h = s.indexOf("\r\n\r\n", i), e = s.indexOf(d, h);
			String head = s.substring(i + d.length(), h), name = attr(head, "name"), file = attr(head, "filename");
			// A part's value lies between the blank line after its headers and the next delimiter.
			// Text values are decoded as UTF-8, while file values are stored raw.
			byte[] value = s.substring(h + 4, e).getBytes(ISO);
			p.put(name, file == null ? new String(value, UTF8) : save(file, value));
			i = e;
		}
	}

	private static String attr(String head, String key) {
		// Requires the "; " before the key, so looking up name does not match inside filename.
		// Returns null when the key is absent.
		Matcher m = Pattern.compile("; " + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** A query or urlencoded body; raw UTF-8 bytes read as ISO-8859-1 chars are put back first. */
	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		try {
			// Pairs without '=', or with an empty key, are skipped. A later duplicate key replaces
			// an earlier one.
			for (String kv : new String(s.getBytes(ISO), UTF8).split("&"))
				if (kv.indexOf('=') > 0)
					p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static int num(String s) {
		// null or empty gives 0; any other non-number throws, which handle turns into 404.
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	private static String str(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	private static Map<String, Object> json(int status, String msg, Object data) {
		return map("status", status, "msg", msg, "data", data);
	}

	/**
	 * Keeps insertion order, so JSON keys come out in the order listed. Arguments are taken as
	 * alternating key and value.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
