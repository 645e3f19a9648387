// Stand-in for the app's server (not served): one API call, its request fields and its answer.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * A request (`b`, the decoded JSON body) with the signed-in user it names (u_id + token), and the
 * answer being built: {Code, Message, Result | List, Next ...}.
 */
public final class Call {
	/** Ends a call with an error Code and Message. */
	public static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public interface Handler {
		void run(Call c);
	}

	public final Store st;
	public final JsonObject b;
	public final String base;
	public final Store.User user;
	public final JsonObject out = new JsonObject();

	Call(Store st, JsonObject body, String base) {
		this.st = st;
		this.b = body;
		this.base = base;
		this.user = body.has("u_id") ? st.userByToken(l("u_id"), s("token")) : null;
		out.addProperty("Code", 1);
		out.addProperty("Message", "");
	}

	// ---------------------------------------------------------------- request fields

	JsonElement v(String k) {
		JsonElement e = b.get(k);
		return e == null || e.isJsonNull() ? null : e;
	}

	public long l(String k) {
		JsonElement e = v(k);
		try {
			return e == null ? 0 : (long) e.getAsDouble();
		} catch (RuntimeException ex) {
			return 0;
		}
	}

	public int i(String k) {
		return (int) l(k);
	}

	public double d(String k) {
		JsonElement e = v(k);
		try {
			return e == null ? 0 : e.getAsDouble();
		} catch (RuntimeException ex) {
			return 0;
		}
	}

	public String s(String k) {
		JsonElement e = v(k);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	public String text(String k) {
		String s = s(k);
		return s == null ? "" : s.trim();
	}

	public boolean f(String k) {
		JsonElement e = v(k);
		if (e == null || !e.isJsonPrimitive())
			return false;
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean())
			return p.getAsBoolean();
		if (p.isNumber())
			return p.getAsDouble() != 0;
		return "true".equalsIgnoreCase(p.getAsString()) || "1".equals(p.getAsString());
	}

	public JsonObject o(String k) {
		return obj(v(k));
	}

	static JsonObject obj(JsonElement e) {
		if (e == null)
			return new JsonObject();
		if (e.isJsonObject())
			return e.getAsJsonObject();
		if (e.isJsonPrimitive() && e.getAsString().trim().startsWith("{"))
			return JsonParser.parseString(e.getAsString()).getAsJsonObject();
		return new JsonObject();
	}

	public JsonArray arr(String k) {
		JsonElement e = v(k);
		if (e != null && e.isJsonPrimitive() && e.getAsString().trim().startsWith("["))
			e = JsonParser.parseString(e.getAsString());
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	public List<Long> ids(String k) {
		List<Long> ids = new ArrayList<>();
		for (JsonElement e : arr(k)) {
			try {
				ids.add(e.isJsonObject() ? e.getAsJsonObject().get("ID").getAsLong() : (long) e.getAsDouble());
			} catch (RuntimeException ignored) {
			}
		}
		return ids;
	}

	public List<String> strings(String k) {
		List<String> list = new ArrayList<>();
		for (JsonElement e : arr(k))
			if (e.isJsonPrimitive())
				list.add(e.getAsString());
		return list;
	}

	/** The signed-in user; the call fails when the request names none (or a wrong token). */
	public Store.User me() {
		if (user == null)
			throw new Fail(2, "Your session has ended. Please sign in again.");
		return user;
	}

	public Store.User userArg(String k) {
		Store.User u = st.users.get(l(k));
		if (u == null)
			throw new Fail(2, "User not found.");
		return u;
	}

	public Store.Rec recordArg(String k) {
		Store.Rec r = st.records.get(l(k));
		if (r == null || !st.visible(r, user))
			throw new Fail(2, "This record does not exist or was removed.");
		return r;
	}

	public Store.Rec ownRecord() {
		Store.Rec r = st.records.get(l("record_id"));
		if (r == null || r.userId != me().id)
			throw new Fail(2, "This record does not exist or is not yours.");
		return r;
	}

	public static void fail(int code, String message) {
		throw new Fail(code, message);
	}

	public static void check(boolean ok, String message) {
		if (!ok)
			throw new Fail(2, message);
	}

	// ---------------------------------------------------------------- answer

	public void result(JsonElement e) {
		out.add("Result", e);
	}

	public void result(Number n) {
		out.addProperty("Result", n);
	}

	public void result(boolean v) {
		out.addProperty("Result", v);
	}

	public void result(String s) {
		out.addProperty("Result", s);
	}

	public void put(String k, Number n) {
		out.addProperty(k, n);
	}

	public void message(String m) {
		out.addProperty("Message", m);
	}

	public void list(List<JsonObject> all) {
		JsonArray a = new JsonArray();
		all.forEach(a::add);
		out.add("List", a);
	}

	/** One page from the item offset in `offset` (or `page`, which the song book also sends as an offset). */
	public void page(List<JsonObject> all) {
		page(all, (int) Math.max(0, b.has("offset") ? l("offset") : l("page")));
	}

	public void page(List<JsonObject> all, int offset) {
		int end = Math.min(all.size(), offset + Store.PAGE);
		list(offset < end ? all.subList(offset, end) : new ArrayList<>());
		out.addProperty("Next", end < all.size());
	}

	/** One page of the items after the one whose ID is `from_id` (0: from the first). */
	public void after(List<JsonObject> all) {
		long from = l("from_id");
		int start = 0;
		if (from > 0) {
			for (int k = 0; k < all.size(); k++)
				if (all.get(k).get("ID").getAsLong() == from)
					start = k + 1;
		}
		page(all, start);
	}
}
