// Stand-in for the app's server (not served): rewards, gifts, postcards, chat groups, messages, effects, purchases, reports, fames.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.stream.Collectors;

import stubs.server.Store.Donation;
import stubs.server.Store.Group;
import stubs.server.Store.Rec;
import stubs.server.Store.User;

import static stubs.server.Call.check;
import static stubs.server.Call.fail;

/** Asset.php, Gift.php, Postcard.php, Chat.php, Message.php, Effect.php, Purchase.php, Report.php, Fame.php. */
final class ShopApi {
	static final int NOT_ENOUGH_DIAMONDS = 3, SPECIAL_MESSAGE_PRICE = 10, MAX_GROUP = 50, MAX_MODS = 5;

	private ShopApi() {
	}

	static void register(Map<String, Call.Handler> r) {
		String a = "Asset.php#";
		r.put(a + 1, c -> {
			User me = c.me();
			c.list(c.st.rewardRules.stream().map(x -> progress(me, x.get("Act_Type").getAsInt())).collect(Collectors.toList()));
		});
		r.put(a + 2, c -> {
			int[] got = reward(c, c.me(), c.i("act_type"), c.i("exps_per_once"), c.i("beans_per_once"), c.d("factor"));
			c.put("Exps_Add", got[0]);
			c.put("Beans_Add", got[1]);
			c.put("Bonus_Sang", 0);
			c.put("Factor_Beans", c.d("factor") > 0 ? c.d("factor") : 1);
			JsonObject p = progress(c.me(), c.i("act_type"));
			c.out.add("Exps", p.get("Exps"));
			c.out.add("Beans", p.get("Beans"));
			if (c.l("u_id_2") > 0)
				reward(c, c.userArg("u_id_2"), c.i("act_type_2"), c.i("exps_per_once_2"), c.i("beans_per_once_2"), c.d("factor_2"));
		});
		r.put(a + 6, c -> {
			c.me();
			int[] got = reward(c, c.userArg("u_id_2"), c.i("act_type_2"), c.i("exps_per_once_2"), c.i("beans_per_once_2"), c.d("factor_2"));
			c.put("Exps_Add", got[0]);
			c.put("Beans_Add", got[1]);
		});
		r.put(a + 3, c -> c.list(c.st.rewardRules));
		r.put(a + 4, c -> c.list(owned(c, c.me())));
		r.put(a + 5, c -> c.result(c.st.itemWithAmount(item(c, c.l("item_id")).get("ID").getAsLong(), c.user == null ? 0 : c.user.items.getOrDefault(c.l("item_id"), 0))));
		r.put(a + 7, c -> once(c, c.i("act_type"), "room" + c.l("room_id")));
		r.put(a + 8, c -> {
			User me = c.me();
			JsonObject it = item(c, c.l("item_id"));
			int count = Math.max(1, c.i("count")), have = me.items.getOrDefault(c.l("item_id"), 0);
			check(have >= count, "You do not have enough of this item.");
			me.items.put(c.l("item_id"), have - count);
			// an item with an exchange rate turns into diamonds (the exchange screen), else into beans
			if (it.has("Ex_Diamonds") && it.get("Ex_Diamonds").getAsDouble() > 0)
				c.st.add(me.p, "Diamonds", it.get("Ex_Diamonds").getAsDouble() * count);
			else
				c.st.add(me.p, "Beans", it.get("Beans").getAsInt() * count);
			c.put("Beans", me.p.get("Beans").getAsInt());
			c.put("Amount", have - count);
		});
		r.put(a + 9, c -> {
			User me = c.me();
			JsonObject it = useItem(c, c.l("item_id"), false);
			if (it.get("Type").getAsInt() == 3) {
				envelope(c, it);
				return;
			}
			int beans = it.get("Beans").getAsInt(), diamonds = it.has("Ex_Diamonds") ? it.get("Ex_Diamonds").getAsInt() : 0, exps = it.get("Point").getAsInt();
			c.st.add(me.p, "Beans", beans);
			c.st.add(me.p, "Diamonds", diamonds);
			c.st.add(me.p, "Exps", exps);
			c.put("Beans", beans);
			c.put("Diamonds", diamonds);
			c.put("Exps", exps);
		});
		r.put(a + 10, c -> buff(c, "Room_Buff_Expire"));
		r.put(a + 11, c -> buff(c, "Room_Exp_Buff_Expire"));
		r.put(a + 12, c -> {
			JsonObject it = buff(c, "HV_Buff_Exps_Expire");
			c.me().p.addProperty("HV_Buff_Exps", it.has("Buff_Factor") ? it.get("Buff_Factor").getAsDouble() : 1.5);
		});
		r.put(a + 13, c -> {
			User target = c.userArg("f_id");
			JsonObject it = useItem(c, c.l("item_id"), false);
			target.p.addProperty("Effect_ID_Avatar", it.has("Thumb_Effect_ID") ? it.get("Thumb_Effect_ID").getAsInt() : it.get("ID").getAsInt());
		});
		r.put(a + 14, c -> c.list(new ArrayList<>(c.st.artifacts.values())));
		r.put(a + 15, ShopApi::buyArtifact);
		r.put(a + 16, c -> c.result(c.st.itemWithAmount(item(c, c.l("item_id")).get("ID").getAsLong(), c.me().items.getOrDefault(c.l("item_id"), 0))));
		r.put(a + 17, c -> c.me());
		r.put(a + 18, c -> {
			once(c, c.i("act_type"), "target" + c.l("target_id"));
			JsonObject lixi = c.st.dailyLixi;
			if (c.i("act_type") == 1000 && lixi != null) {
				c.st.giveItem(c.me().id, lixi.get("ID").getAsLong(), 1);
				JsonObject given = c.st.itemWithAmount(lixi.get("ID").getAsLong(), 1);
				c.out.add("Lixi", given);
			}
		});
		r.put(a + 19, c -> {
			Rec rec = c.recordArg("record_id");
			Map<Long, Integer> byItem = new LinkedHashMap<>();
			c.st.donations.stream().filter(d -> d.recordId == rec.id).forEach(d -> byItem.merge(d.itemId, d.quantity, Integer::sum));
			c.list(byItem.entrySet().stream().filter(e -> c.st.shopItems.containsKey(e.getKey())).map(e -> c.st.itemWithAmount(e.getKey(), e.getValue())).collect(Collectors.toList()));
		});
		r.put(a + 20, c -> {
			c.list(c.st.shopItems.values().stream().map(x -> {
				JsonObject o = x.deepCopy();
				o.add("Present_ID", x.get("ID"));
				o.addProperty("Is_Show", x.get("Type").getAsInt() == 0 && x.get("Enable").getAsBoolean());
				o.addProperty("Amount", c.user == null ? 0 : c.user.items.getOrDefault(x.get("ID").getAsLong(), 0));
				return o;
			}).collect(Collectors.toList()));
			JsonArray gifts = new JsonArray();
			c.st.giftSections.forEach(gifts::add);
			c.out.add("Gifts", gifts);
		});

		String g = "Gift.php#";
		r.put(g + 1, ShopApi::sendPresent);
		r.put(g + 2, c -> {
			JsonObject it = useItem(c, c.l("item_id"), false);
			if (it.has("Lucky_Items"))
				c.result(spin(c, it));
			else
				c.result(c.st.itemWithAmount(it.get("ID").getAsLong(), c.me().items.getOrDefault(it.get("ID").getAsLong(), 0)));
		});
		r.put(g + 3, c -> {
			long rec = c.l("record_id"), section = c.l("category_id");
			c.page(donations(c, d -> rec > 0 ? d.recordId == rec
					: section == 0 || (c.st.shopItems.containsKey(d.itemId) && c.st.shopItems.get(d.itemId).get("Section_ID").getAsLong() == section)));
		});
		r.put(g + 4, c -> {
			long me = c.me().id;
			c.page(donations(c, d -> d.to == me));
		});
		// the signed-in user's fans: who gave her gifts, by the diamonds (and beans) of what they gave
		r.put(g + 5, c -> {
			long me = c.me().id;
			Map<Long, double[]> given = new HashMap<>();
			c.st.donations.stream().filter(d -> d.to == me && c.st.users.containsKey(d.from) && c.st.shopItems.containsKey(d.itemId)).forEach(d -> {
				double[] sum = given.computeIfAbsent(d.from, k -> new double[2]);
				sum[0] += d.diamonds;
				sum[1] += c.st.shopItems.get(d.itemId).get("Beans").getAsInt() * d.quantity;
			});
			c.page(given.entrySet().stream().sorted(Comparator.comparingDouble(e -> -e.getValue()[0])).map(e -> {
				JsonObject o = c.st.userJson(c.st.users.get(e.getKey()), c.user, false);
				o.addProperty("Diamonds_Donated_Me", (int) e.getValue()[0]);
				o.addProperty("Beans_Donated_Me", (int) e.getValue()[1]);
				return o;
			}).collect(Collectors.toList()));
		});

		String p = "Postcard.php#";
		r.put(p + 1, c -> c.list(c.st.postcardCategories.stream().map(x -> {
			JsonObject o = x.deepCopy();
			o.add("Sub_Categories", new JsonArray());
			return o;
		}).collect(Collectors.toList())));
		r.put(p + 2, c -> {
			check(c.st.postcardCategories.stream().anyMatch(x -> x.get("ID").getAsLong() == c.l("category_id")), "This category does not exist.");
			c.list(c.st.cards.stream().filter(x -> x.get("Category_ID").getAsLong() == c.l("category_id")).collect(Collectors.toList()));
		});
		r.put(p + 3, c -> {
			JsonObject sent = c.st.postcards.stream().filter(x -> x.get("ID").getAsLong() == c.l("card_id")).findFirst().orElse(null);
			if (sent == null) {
				JsonObject card = c.st.cards.stream().filter(x -> x.get("ID").getAsLong() == c.l("card_id")).findFirst().orElse(null);
				check(card != null, "This postcard does not exist.");
				sent = new JsonObject();
				sent.add("ID", card.get("ID"));
				sent.add("Card", card);
				sent.add("Wish_Content", card.get("Wish_Content"));
				if (c.user != null) {
					sent.add("Sender", c.st.userBrief(c.user.id));
					sent.add("Sender_Display_Name", c.user.p.get("Username"));
				}
			}
			c.result(sent);
		});

		String ch = "Chat.php#";
		r.put(ch + 1, c -> c.result(c.st.groupJson(group(c))));
		r.put(ch + 2, c -> {
			User me = c.me();
			Group gr = new Group();
			gr.id = c.st.newId();
			gr.admin = me.id;
			gr.members.add(me.id);
			JsonObject in = c.o("group");
			gr.j.addProperty("Name", in.has("Name") && !in.get("Name").getAsString().trim().isEmpty() ? in.get("Name").getAsString() : "Group " + gr.id);
			gr.j.addProperty("Thumbnail", in.has("Thumbnail") ? in.get("Thumbnail").getAsString() : "");
			gr.j.addProperty("Type", in.has("Type") ? in.get("Type").getAsInt() : 0);
			gr.preventAdd = in.has("Is_Free_Invite") && !in.get("Is_Free_Invite").getAsBoolean();
			addMembers(c, gr, c.ids("member_ids"));
			c.st.groups.put(gr.id, gr);
			c.result(c.st.groupJson(gr));
		});
		r.put(ch + 3, c -> {
			Group gr = group(c);
			check(gr.admin == c.me().id || gr.mods.contains(c.me().id), "Only the group's admins can edit it.");
			JsonObject in = c.o("group");
			for (String k : new String[]{"Name", "Thumbnail"})
				if (in.has(k) && !in.get(k).isJsonNull())
					gr.j.add(k, in.get(k));
			if (in.has("Is_Free_Invite") && !in.get("Is_Free_Invite").isJsonNull())
				gr.preventAdd = !in.get("Is_Free_Invite").getAsBoolean(); // the admin's "freely add members"; Chat.php#4 honours it
			c.result(c.st.groupJson(gr));
		});
		r.put(ch + 4, c -> {
			Group gr = group(c);
			long me = c.me().id;
			check(gr.members.contains(me), "You are not in this group.");
			check(!gr.preventAdd || gr.admin == me || gr.mods.contains(me), "Only the group's admins can add members.");
			addMembers(c, gr, c.ids("member_ids"));
		});
		r.put(ch + 5, c -> {
			Group gr = group(c);
			long member = c.l("member_id");
			check(gr.admin == c.me().id, "Only the group's admin can change members.");
			check(gr.members.contains(member), "This user is not in the group.");
			gr.mods.remove(member);
			if (c.i("action") == 1) {
				check(gr.mods.size() < MAX_MODS, "The group has the most admins it can have.");
				gr.mods.add(member);
			} else if (c.i("action") == 11) {
				check(member != gr.admin, "The admin cannot be removed.");
				gr.members.remove(member);
			}
		});
		r.put(ch + 6, c -> {
			// a member leaves (GroupChatPropertiesFragment.leaveGroup); prevent_add: nobody may add them back
			Group gr = group(c);
			long me = c.me().id;
			check(gr.admin != me, "The admin removes the group instead.");
			check(gr.members.remove(me), "You are not in this group.");
			gr.mods.remove(me);
			if (c.f("prevent_add"))
				gr.refused.add(me);
		});
		r.put(ch + 7, c -> {
			// the admin's "remove group" (GroupChatPropertiesFragment.exitGroup): the group goes for everyone
			Group gr = group(c);
			long me = c.me().id;
			check(gr.members.remove(me), "You are not in this group.");
			gr.mods.remove(me);
			if (gr.members.isEmpty() || gr.admin == me)
				c.st.groups.remove(gr.id);
		});
		r.put(ch + 8, c -> c.page(UserApi.idsToUsers(c, group(c).members)));
		r.put(ch + 9, c -> {
			long me = c.me().id;
			c.page(c.st.groups.values().stream().filter(x -> x.members.contains(me)).map(c.st::groupJson).collect(Collectors.toList()));
		});

		String m = "Message.php#";
		r.put(m + 1, c -> c.list(c.st.slots.stream().filter(x -> x.get("Time_End").getAsString().compareTo(Store.time(Store.now())) > 0).collect(Collectors.toList())));
		r.put(m + 2, ShopApi::sendCmh);
		r.put(m + 3, c -> {
			long me = c.me().id;
			c.page(reversed(c.st.showRequests.stream().filter(x -> x.get("User").getAsJsonObject().get("ID").getAsLong() == me)));
		});
		r.put(m + 4, c -> c.list(c.st.showRequests.stream().filter(x -> x.get("State").getAsInt() == 0).collect(Collectors.toList())));
		r.put(m + 5, c -> {
			User me = c.me();
			JsonObject req = c.st.showRequests.stream().filter(x -> x.get("ID").getAsLong() == c.l("request_id")).findFirst().orElse(null);
			check(req != null, "This request does not exist.");
			check(req.get("State").getAsInt() == 0, "This request was already processed.");
			long owner = req.get("User").getAsJsonObject().get("ID").getAsLong();
			int status = c.i("status");
			check(status >= 1 && status <= 3, "Unknown request state.");
			check(status == 3 ? owner == me.id : owner != me.id, status == 3 ? "Only the sender can cancel a request." : "You cannot process your own request.");
			req.addProperty("State", status);
			req.addProperty("Processed_Time", Store.time(Store.now()));
			JsonObject slot = req.get("Time_Slot").getAsJsonObject();
			if (status == 1) {
				c.st.slots.stream().filter(x -> x.get("ID").equals(slot.get("ID"))).forEach(x -> c.st.add(x, "Approved_Messages", 1));
			} else {
				double back = req.get("Diamonds").getAsDouble();
				c.st.add(c.st.users.get(owner).p, "Diamonds", back);
				req.addProperty("Diamonds_Reverted", back);
				c.st.slots.stream().filter(x -> x.get("ID").equals(slot.get("ID"))).forEach(x -> c.st.add(x, "Current_Messages", -1));
			}
		});
		r.put(m + 6, c -> c.result(special(c, true).size()));
		r.put(m + 7, c -> {
			long me = c.me().id;
			JsonObject msg = c.st.specialMessages.stream().filter(x -> x.get("ID").getAsLong() == c.l("message_id")).findFirst().orElse(null);
			check(msg != null && (partyId(msg, "Receiver") == me || partyId(msg, "Sender") == me), "This message does not exist.");
			if (partyId(msg, "Receiver") == me)
				msg.addProperty("Is_Seen", true);
			c.result(msg);
		});
		r.put(m + 8, c -> c.list(special(c, true)));
		r.put(m + 9, c -> c.page(special(c, false)));
		r.put(m + 10, c -> sendSpecial(c, true));
		r.put(m + 11, c -> sendSpecial(c, false));

		String e = "Effect.php#";
		r.put(e + 2, c -> {
			User me = c.me();
			JsonObject ef = effect(c, c.l("effect_id"));
			int type = Math.max(1, c.i("subscript_type"));
			double price = price(ef, type);
			pay(c, price);
			JsonObject sub = new JsonObject();
			sub.addProperty("ID", c.st.newId());
			sub.addProperty("User_ID", me.id);
			sub.add("Effect", ef);
			sub.add("Type", ef.get("Type"));
			sub.addProperty("Subscripted_Type", type);
			sub.addProperty("Subscripted_Diamonds", price);
			sub.addProperty("Is_Auto_Renewal", c.f("is_auto_renewal"));
			sub.addProperty("State", 1);
			sub.addProperty("Expired_Time", Store.time(Store.now() + days(type) * 86400L));
			c.st.subscriptions.add(sub);
		});
		r.put(e + 3, c -> {
			long me = c.me().id;
			// id 0 is "No effect" (the app's Effect.create): it clears the slot of the type sent
			JsonObject ef = c.l("effect_id") == 0 ? null : effect(c, c.l("effect_id"));
			check(ef == null || mySubs(c, me).stream().anyMatch(x -> x.get("Effect").getAsJsonObject().get("ID").equals(ef.get("ID"))), "You do not own this effect.");
			// the slot of the effect's type (the app's Effect.isSelected): 2, 3, 4 are the room f_id's, the others the user f_id's
			int type = ef == null ? c.i("effect_type") : ef.get("Type").getAsInt();
			int id = ef == null ? 0 : ef.get("ID").getAsInt();
			if (type >= 2 && type <= 4) {
				Store.Room room = c.st.rooms.get(c.l("f_id"));
				check(room != null && room.owner == me, "This is not your room.");
				room.j.addProperty(type == 2 ? "Effect_ID_Thumbnail" : type == 3 ? "Effect_ID_Background" : "Effect_ID_Selfie", id);
			} else
				c.userArg("f_id").p.addProperty(type == 0 ? "Effect_ID_Avatar" : type == 1 ? "Effect_ID_Join" : type == 5 ? "Effect_ID_VIP" : "Effect_ID_Profile", id);
		});
		r.put(e + 4, c -> c.list(c.st.effects));
		r.put(e + 5, c -> {
			long me = c.me().id;
			JsonObject sub = mySubs(c, me).stream().filter(x -> x.get("ID").getAsLong() == c.l("subscripted_id")).findFirst().orElse(null);
			check(sub != null, "You have no such subscription.");
			sub.addProperty("Is_Auto_Renewal", c.f("is_auto_renewal"));
			int type = c.i("subscripted_type");
			if (type > 0 && type != sub.get("Subscripted_Type").getAsInt()) {
				double price = price(sub.get("Effect").getAsJsonObject(), type);
				pay(c, price);
				sub.addProperty("Subscripted_Type", type);
				sub.addProperty("Subscripted_Diamonds", price);
				sub.addProperty("Expired_Time", Store.time(Store.now() + days(type) * 86400L));
			}
		});
		r.put(e + 6, c -> c.list(mySubs(c, c.me().id)));

		String pu = "Purchase.php#";
		r.put(pu + 1, c -> {
			String product = storeReceipt(c);
			int diamonds = 0;
			for (int[] pack : Seed.IN_APP_PRODUCTS)
				if (product.equals("diamonds_" + pack[1]))
					diamonds = pack[1];
			check(diamonds > 0, "This product is not sold here.");
			c.st.add(c.me().p, "Diamonds", diamonds);
		});
		r.put(pu + 2, c -> {
			if (c.text("purchase_token").isEmpty()) {
				subscribe(c, true);
				return;
			}
			User me = c.me();
			String product = storeReceipt(c);
			int level = product.endsWith(".viponemonth") ? 11 : product.endsWith(".vip3months") ? 12 : product.endsWith(".viponeyear") ? 14 : 0;
			check(level > 0 && c.i("level") == level, "This purchase is not this membership.");
			me.p.addProperty("Is_Subscripted", true);
			me.p.addProperty("Subscripted_Type", level);
			me.p.addProperty("Subscripted_Time", Store.time(Store.now()));
			me.p.addProperty("Subscripted_Expire", Store.time(Store.now() + (level == 11 ? 30 : level == 12 ? 90 : 365) * 86400L));
		});
		r.put(pu + 3, c -> subscribe(c, true));
		r.put(pu + 4, c -> subscribe(c, false));
		r.put(pu + 5, c -> {
			JsonObject props = c.me().p.has("Room_Properties") ? c.me().p.getAsJsonObject("Room_Properties") : new JsonObject();
			props.addProperty(String.valueOf(c.i("property")), c.f("value"));
			c.me().p.add("Room_Properties", props);
		});
		r.put(pu + 6, ShopApi::redeem);
		r.put(pu + 7, c -> {
			long me = c.me().id;
			c.page(reversed(c.st.topups.stream().filter(x -> x.get("User_ID").getAsLong() == me)));
		});

		r.put("Report.php#1", c -> c.list(c.st.reportReasons.stream().filter(x -> x.get("Type").getAsInt() == c.i("kind")).collect(Collectors.toList())));
		r.put("Report.php#22", c -> {
			check(c.l("ls_id") > 0, "Nothing to report.");
			check(c.l("reason_id") == 0 || c.st.reportReasons.stream().anyMatch(x -> x.get("ID").getAsLong() == c.l("reason_id")), "Unknown reason.");
			JsonObject rep = c.b.deepCopy();
			rep.addProperty("Reporter", c.user != null ? c.user.id : 0);
			rep.addProperty("Time", Store.time(Store.now()));
			c.st.reports.add(rep);
		});

		String f = "Fame.php#";
		r.put(f + 1, c -> c.list(c.st.fames.stream().map(x -> fame(c, x)).collect(Collectors.toList())));
		// the signed-in user's standing in every fame (the assets screen splits it by Is_Achieved)
		r.put(f + 2, c -> {
			c.me();
			List<JsonObject> mine = c.st.fames.stream().map(x -> fame(c, x)).collect(Collectors.toList());
			if (c.st.selfFames.containsKey(c.me().id))
				mine.add(0, c.st.selfFames.get(c.me().id));
			c.list(mine);
		});
		r.put(f + 3, c -> {
			JsonObject fm = c.st.fames.stream().filter(x -> x.get("ID").getAsLong() == c.l("fame_id")).findFirst().orElse(null);
			check(fm != null, "This fame does not exist.");
			check(fame(c, fm).get("Is_Achieved").getAsBoolean(), "You have not reached this fame yet.");
			c.me().fames.add(c.l("fame_id"));
		});
		// a self-made fame: the typed title and colours, kept waiting for approval (Creation_Type 1) as the user's shown fame
		r.put(f + 4, c -> {
			User me = c.me();
			JsonObject sent = c.o("fame");
			check(sent != null && sent.has("Title") && !sent.get("Title").getAsString().trim().isEmpty(), "Please enter the fame's title.");
			JsonObject fm = new JsonObject();
			for (String k : new String[]{"Name", "Title", "Title_Color", "Title_Bg_Color", "Height"})
				if (sent.has(k))
					fm.add(k, sent.get(k));
			JsonObject old = c.st.selfFames.get(me.id);
			fm.addProperty("ID", old != null ? old.get("ID").getAsLong() : c.st.newId());
			fm.addProperty("Creation_Type", 1);
			fm.addProperty("Is_Special", true);
			fm.addProperty("User_ID", me.id);
			c.st.selfFames.put(me.id, fm);
		});
	}

	// ---------------------------------------------------------------- diamonds and items

	static void pay(Call c, double diamonds) {
		User me = c.me();
		if (c.st.num(me.p, "Diamonds") < diamonds)
			fail(NOT_ENOUGH_DIAMONDS, "You do not have enough diamonds.");
		c.st.add(me.p, "Diamonds", -diamonds);
	}

	static JsonObject item(Call c, long id) {
		JsonObject it = c.st.shopItems.get(id);
		if (it == null)
			fail(2, "This item does not exist.");
		return it;
	}

	/** Uses one owned item; without one, buys it with diamonds when `buy`, else fails. */
	static JsonObject useItem(Call c, long id, boolean buy) {
		User me = c.me();
		JsonObject it = item(c, id);
		int have = me.items.getOrDefault(id, 0);
		if (have > 0)
			me.items.put(id, have - 1);
		else if (buy)
			pay(c, it.get("Diamonds").getAsDouble());
		else
			fail(2, "You do not have this item.");
		return it;
	}

	/** A lucky envelope's 8 prizes per tier (Sub_Type), as {amount, kind}: kind 1 diamonds, 2 exps, 3 beans. */
	static final int[][][] ENVELOPE_TIERS = {
			{{200, 2}, {1000, 2}, {2000, 2}, {5000, 2}, {5, 1}, {10, 1}, {20, 1}, {50, 1}},
			{{2000, 2}, {10000, 2}, {20000, 2}, {50000, 2}, {50, 1}, {100, 1}, {200, 1}, {500, 1}},
			{{20000, 2}, {100000, 2}, {200000, 2}, {500000, 2}, {500, 1}, {1000, 1}, {2000, 1}, {5000, 1}},
			{{100, 2}, {200, 2}, {1000, 2}, {5000, 2}, {100, 3}, {200, 3}, {1000, 3}, {5000, 3}},
			{{200, 2}, {500, 2}, {2000, 2}, {10000, 2}, {5, 1}, {10, 1}, {15, 1}, {20, 1}},
			{{500, 2}, {1000, 2}, {5000, 2}, {20000, 2}, {10, 1}, {20, 1}, {50, 1}, {100, 1}},
			{{1000, 2}, {2000, 2}, {10000, 2}, {50000, 2}, {50, 1}, {100, 1}, {200, 1}, {500, 1}},
			{{2000, 2}, {5000, 2}, {20000, 2}, {100000, 2}, {100, 1}, {200, 1}, {500, 1}, {1000, 1}}};

	/** Opens a lucky envelope (item type 3): draws one prize of its tier and credits it; answers Beans, Diamonds, Exps (one non-zero). */
	static void envelope(Call c, JsonObject it) {
		int tier = it.has("Sub_Type") ? it.get("Sub_Type").getAsInt() : 0;
		int[][] prizes = ENVELOPE_TIERS[tier >= 0 && tier < ENVELOPE_TIERS.length ? tier : 0];
		int[] won = prizes[new Random().nextInt(prizes.length)];
		String key = won[1] == 1 ? "Diamonds" : won[1] == 3 ? "Beans" : "Exps";
		c.st.add(c.me().p, key, won[0]);
		c.put("Beans", won[1] == 3 ? won[0] : 0);
		c.put("Diamonds", won[1] == 1 ? won[0] : 0);
		c.put("Exps", won[1] == 2 ? won[0] : 0);
	}

	static JsonObject buff(Call c, String expireKey) {
		JsonObject it = useItem(c, c.l("item_id"), false);
		double hours = it.has("Buff_Hours") ? it.get("Buff_Hours").getAsDouble() : 24;
		c.me().p.addProperty(expireKey, Store.time(Store.now() + (long) (hours * 3600)));
		return it;
	}

	static List<JsonObject> owned(Call c, User u) {
		return u.items.entrySet().stream().filter(e -> e.getValue() > 0 && c.st.shopItems.containsKey(e.getKey()))
				.map(e -> c.st.itemWithAmount(e.getKey(), e.getValue())).collect(Collectors.toList());
	}

	static void sendPresent(Call c) {
		User me = c.me();
		JsonObject it = item(c, c.l("item_id"));
		int qty = Math.max(1, c.i("quantity"));
		Rec rec = c.l("record_id") > 0 ? c.recordArg("record_id") : null;
		long to = c.l("f_id") > 0 ? c.l("f_id") : rec != null ? rec.userId : c.l("target_id");
		User receiver = c.st.users.get(to);
		check(receiver != null, "Choose who receives the present.");
		check(receiver.id != me.id, "You cannot send a present to yourself.");
		check(!receiver.blocked.contains(me.id), "You cannot send presents to this user.");
		int have = me.items.getOrDefault(it.get("ID").getAsLong(), 0), fromStock = Math.min(have, qty);
		double price = it.get("Diamonds").getAsDouble() * (qty - fromStock);
		pay(c, price);
		me.items.put(it.get("ID").getAsLong(), have - fromStock);
		Donation d = new Donation();
		d.id = c.st.newId();
		d.from = me.id;
		d.to = receiver.id;
		d.recordId = rec != null ? rec.id : 0;
		d.itemId = it.get("ID").getAsLong();
		d.quantity = qty;
		d.diamonds = it.get("Diamonds").getAsDouble() * qty;
		d.time = Store.now();
		c.st.donations.add(d);
		c.st.add(me.p, "Diamonds_Donated", d.diamonds);
		c.st.add(receiver.p, "Point_Received", it.get("Point").getAsInt() * qty);
		c.st.add(receiver.p, "Diamonds_Donated_Me", d.diamonds);
		JsonObject entry = rec != null ? c.st.recordJson(rec, null) : c.st.itemWithAmount(d.itemId, qty);
		Store.Note n = c.st.notify(receiver.id, me.id, 1001, entry, me.p.get("Username").getAsString() + " sent you " + qty + " " + it.get("Name").getAsString());
		if (n != null)
			n.entryType = rec != null ? 0 : 2; // Activity2: 0 a Record (a gift on a record), 2 a RewardConfig
		c.message("Sent.");
	}

	/** A lucky-wheel turn: draws one of the item's lucky items by its Percent and credits it; answers it with its index as ID. */
	static JsonObject spin(Call c, JsonObject wheel) {
		User me = c.me();
		JsonArray items = wheel.getAsJsonObject("Lucky_Items").getAsJsonArray("Items");
		double total = 0;
		for (int k = 0; k < items.size(); k++)
			total += items.get(k).getAsJsonObject().get("Percent").getAsDouble();
		double draw = new Random().nextDouble() * total;
		int k = 0;
		while (k < items.size() - 1 && (draw -= items.get(k).getAsJsonObject().get("Percent").getAsDouble()) >= 0)
			k++;
		JsonObject won = items.get(k).getAsJsonObject().deepCopy();
		won.addProperty("ID", k);
		int type = won.get("Type").getAsInt(), amount = won.has("Amount") ? won.get("Amount").getAsInt() : 0;
		if (type == 0)
			c.st.add(me.p, "Diamonds", amount);
		else if (type == 1)
			c.st.add(me.p, "Exps", amount);
		else if (type == 4)
			c.st.add(me.p, "Beans", amount);
		else if (type != 2)
			me.items.merge(won.get("Present_ID").getAsLong(), Math.max(1, amount), Integer::sum);
		return won;
	}

	static List<JsonObject> donations(Call c, java.util.function.Predicate<Donation> which) {
		List<Donation> list = c.st.donations.stream().filter(which).collect(Collectors.toList());
		Collections.reverse(list);
		return list.stream().filter(d -> c.st.shopItems.containsKey(d.itemId)).map(d -> {
			JsonObject o = new JsonObject();
			o.addProperty("ID", d.id);
			JsonObject donor = c.st.userBrief(d.from);
			donor.addProperty("Point_Donated", c.st.shopItems.get(d.itemId).get("Point").getAsInt() * d.quantity); // what this gift gave the receiver
			o.add("User", donor);
			JsonObject donation = c.st.itemWithAmount(d.itemId, d.quantity);
			donation.addProperty("Created_Time", Store.time(d.time));
			o.add("Donation", donation);
			Rec rec = c.st.records.get(d.recordId);
			o.addProperty("Entry_Type", rec != null ? 0 : 2); // 0 record, 2 user
			o.add("Entry", rec != null ? c.st.recordJson(rec, c.user) : c.st.userBrief(d.to));
			return o;
		}).collect(Collectors.toList());
	}

	static void buyArtifact(Call c) {
		User me = c.me();
		JsonObject art = c.st.artifacts.get(c.l("item_id"));
		check(art != null, "This item does not exist.");
		JsonObject redeem = me.p.has("Redeem_Info") ? me.p.getAsJsonObject("Redeem_Info") : null; // User.php 20 keeps the 4-digit redeem password
		check(redeem != null && redeem.has("Password"), "Please enter your redeem information first.");
		check(redeem.get("Password").getAsString().equals(c.s("password")), "The password is wrong.");
		int qty = Math.max(1, c.i("quantity"));
		pay(c, art.get("Diamonds").getAsDouble() * qty);
		JsonObject p = art.deepCopy();
		Random random = new Random();
		p.addProperty("ID", c.st.newId());
		p.addProperty("Amount", qty);
		p.addProperty("Status", 1);
		p.addProperty("Code", String.format("%012d", (long) (random.nextDouble() * 1e12)));
		p.addProperty("Serial", String.format("SV%010d", random.nextInt(1_000_000_000)));
		p.addProperty("Created_Time", Store.time(Store.now()));
		p.addProperty("Message", "Bought " + qty + " x " + art.get("Name").getAsString());
		p.addProperty("User_ID", me.id);
		c.st.cardPurchases.add(p);
		c.result(p);
	}

	// ---------------------------------------------------------------- rewards

	static int today() {
		return (int) (Store.now() / 86400);
	}

	static JsonObject rule(Call c, int actType) {
		return c.st.rewardRules.stream().filter(x -> x.get("Act_Type").getAsInt() == actType).findFirst().orElse(null);
	}

	/** RewardRule keys with what the user earned today for the act type. */
	static JsonObject progress(User u, int actType) {
		int[] got = u.rewards.get(actType);
		boolean fresh = got != null && got[2] == today();
		JsonObject o = new JsonObject();
		o.addProperty("Act_Type", actType);
		o.addProperty("Exps", fresh ? got[0] : 0);
		o.addProperty("Beans", fresh ? got[1] : 0);
		o.addProperty("Rewarded_Time", fresh ? Store.time(Store.now()) : "");
		return o;
	}

	/** Credits the act type's reward (the store's rule, else the request's amounts) within its daily maximum. */
	static int[] reward(Call c, User u, int actType, int exps, int beans, double factor) {
		JsonObject rule = rule(c, actType);
		int expsMax = Integer.MAX_VALUE, beansMax = Integer.MAX_VALUE;
		if (rule != null) {
			exps = rule.get("Exps_Per_Once").getAsInt();
			beans = rule.get("Beans_Per_Once").getAsInt();
			expsMax = rule.get("Exps_Max").getAsInt();
			beansMax = rule.get("Beans_Max").getAsInt();
		}
		if (factor > 0)
			exps = (int) Math.round(exps * factor);
		int[] got = u.rewards.get(actType);
		if (got == null || got[2] != today())
			u.rewards.put(actType, got = new int[]{0, 0, today()});
		int addExps = Math.max(0, Math.min(exps, expsMax - got[0])), addBeans = Math.max(0, Math.min(beans, beansMax - got[1]));
		got[0] += addExps;
		got[1] += addBeans;
		c.st.add(u.p, "Exps", addExps);
		c.st.add(u.p, "Beans", addBeans);
		return new int[]{addExps, addBeans};
	}

	/** A reward earned once per place (room, target) and act type. */
	static void once(Call c, int actType, String place) {
		User me = c.me();
		check(rule(c, actType) != null, "This action earns no reward.");
		check(me.rewarded.add(actType + ":" + place), "You already got this reward.");
		int[] got = reward(c, me, actType, 0, 0, 1);
		JsonObject p = progress(me, actType);
		c.out.add("Exps", p.get("Exps"));
		c.out.add("Beans", p.get("Beans"));
		c.put("Exps_Add", got[0]);
		c.put("Beans_Add", got[1]);
	}

	// ---------------------------------------------------------------- groups and messages

	static Group group(Call c) {
		Group gr = c.st.groups.get(c.l("group_id"));
		if (gr == null)
			fail(2, "This group does not exist.");
		return gr;
	}

	static void addMembers(Call c, Group gr, List<Long> ids) {
		for (long id : ids) {
			User u = c.st.users.get(id);
			if (u == null || gr.members.contains(id) || gr.refused.contains(id) || u.blocked.contains(c.me().id))
				continue;
			check(gr.members.size() < MAX_GROUP, "The group is full.");
			gr.members.add(id);
			c.st.notify(id, c.me().id, 95, c.st.groupJson(gr), null);
		}
	}

	static List<JsonObject> reversed(java.util.stream.Stream<JsonObject> s) {
		List<JsonObject> list = s.collect(Collectors.toList());
		Collections.reverse(list);
		return list;
	}

	static void sendCmh(Call c) {
		User me = c.me();
		JsonObject msg = c.o("message");
		String text = msg.has("Message") ? msg.get("Message").getAsString().trim() : "";
		check(!text.isEmpty(), "The message is empty.");
		List<Long> ids = c.ids("slots");
		check(!ids.isEmpty(), "Choose a time slot.");
		List<JsonObject> chosen = new ArrayList<>();
		for (long id : ids) {
			JsonObject slot = c.st.slots.stream().filter(x -> x.get("ID").getAsLong() == id).findFirst().orElse(null);
			check(slot != null, "This time slot does not exist.");
			check(slot.get("Current_Messages").getAsInt() < slot.get("Max_Messages").getAsInt(), "The time slot is full.");
			chosen.add(slot);
		}
		pay(c, chosen.stream().mapToDouble(x -> x.get("Diamonds").getAsDouble()).sum());
		for (JsonObject slot : chosen) {
			JsonObject req = new JsonObject();
			req.addProperty("ID", c.st.newId());
			req.add("User", c.st.userBrief(me.id));
			req.addProperty("Message", text);
			for (String k : new String[]{"Background_Path", "Background_SV", "Tint_Color", "Entry_Type", "Entry"})
				if (msg.has(k))
					req.add(k, msg.get(k));
			req.add("Time_Slot", slot.deepCopy());
			req.add("Diamonds", slot.get("Diamonds"));
			req.addProperty("State", 0);
			req.addProperty("Created_Time", Store.time(Store.now()));
			// how the apps show it: seconds on screen each time, and times one viewer sees it
			req.addProperty("Show_In_Seconds", 10);
			req.addProperty("Max_One_Views", 3);
			c.st.showRequests.add(req);
			c.st.add(slot, "Current_Messages", 1);
		}
	}

	static long partyId(JsonObject msg, String key) {
		return msg.has(key) ? msg.get(key).getAsJsonObject().get("ID").getAsLong() : 0;
	}

	static List<JsonObject> special(Call c, boolean unseenOnly) {
		long me = c.me().id;
		return reversed(c.st.specialMessages.stream().filter(x -> partyId(x, "Receiver") == me && (!unseenOnly || !x.get("Is_Seen").getAsBoolean())));
	}

	static void sendSpecial(Call c, boolean paid) {
		User me = c.me();
		JsonObject in = c.o("message");
		if (!paid && !c.text("reply_message").isEmpty()) {
			// a reply to a received message: free, once
			long id = in.has("ID") ? in.get("ID").getAsLong() : 0;
			JsonObject got = c.st.specialMessages.stream().filter(x -> x.get("ID").getAsLong() == id).findFirst().orElse(null);
			check(got != null && partyId(got, "Receiver") == me.id, "This message does not exist.");
			check(!got.has("Reply_Message"), "You already replied to this message.");
			got.addProperty("Reply_Message", c.text("reply_message"));
			got.addProperty("Replied_Time", Store.time(Store.now()));
			c.st.notify(partyId(got, "Sender"), me.id, 50, got, c.text("reply_message"));
			c.result(got);
			return;
		}
		User to = in.has("Receiver") ? c.st.users.get(Call.obj(in.get("Receiver")).get("ID").getAsLong()) : null;
		check(to != null, "Choose who receives the message.");
		check(to.id != me.id, "You cannot send a message to yourself.");
		check(!to.blocked.contains(me.id), "You cannot send messages to this user.");
		String text = in.has("Message") ? in.get("Message").getAsString().trim() : "";
		check(!text.isEmpty(), "The message is empty.");
		if (paid) {
			pay(c, SPECIAL_MESSAGE_PRICE);
		} else {
			if (c.st.num(me.p, "Flying_Message_Frees") < 1)
				fail(NOT_ENOUGH_DIAMONDS, "You have no free messages left.");
			c.st.add(me.p, "Flying_Message_Frees", -1);
		}
		JsonObject msg = new JsonObject();
		msg.addProperty("ID", c.st.newId());
		if (in.has("Effect"))
			msg.add("Effect", in.get("Effect"));
		msg.add("Sender", c.st.userBrief(me.id));
		msg.add("Receiver", c.st.userBrief(to.id));
		msg.addProperty("Message", text);
		msg.addProperty("Is_Anonymous", in.has("Is_Anonymous") && in.get("Is_Anonymous").getAsBoolean());
		msg.addProperty("Is_Seen", false);
		msg.addProperty("Created_Time", Store.time(Store.now()));
		c.st.specialMessages.add(msg);
		c.st.notify(to.id, me.id, 50, msg, text);
	}

	// ---------------------------------------------------------------- effects, subscriptions, cards

	static JsonObject effect(Call c, long id) {
		JsonObject ef = c.st.effects.stream().filter(x -> x.get("ID").getAsLong() == id).findFirst().orElse(null);
		if (ef == null)
			fail(2, "This effect does not exist.");
		return ef;
	}

	static double price(JsonObject effect, int type) {
		return effect.get(type == 2 ? "Diamonds_M" : type == 3 ? "Diamonds_Y" : "Diamonds_W").getAsDouble();
	}

	static int days(int type) {
		return type == 2 ? 30 : type == 3 ? 365 : 7;
	}

	static List<JsonObject> mySubs(Call c, long userId) {
		String now = Store.time(Store.now());
		return c.st.subscriptions.stream().filter(x -> x.get("User_ID").getAsLong() == userId && x.get("Expired_Time").getAsString().compareTo(now) > 0)
				.collect(Collectors.toList());
	}

	/**
	 * A store receipt (order_id, purchase_token) is credited once, and only when the store issued
	 * it; with no real store reachable, the one store asked is the billing stand-in's ledger.
	 * Answers the purchased product id.
	 */
	static String storeReceipt(Call c) {
		List<String> products = com.android.billingclient.api.BillingClient.storeIssuedProducts(c.text("order_id"), c.text("purchase_token"));
		check(products != null && !products.isEmpty(), "This purchase could not be verified.");
		check(c.st.creditedReceipts.add(c.text("purchase_token")), "This purchase was already credited.");
		return products.get(0);
	}

	/** VIP subscription paid with diamonds (2 without a receipt, 3), or its change / end (4). */
	static void subscribe(Call c, boolean start) {
		User me = c.me();
		if (!c.f("subscribe")) {
			check(me.p.has("Is_Subscripted") && me.p.get("Is_Subscripted").getAsBoolean(), "You have no subscription.");
			me.p.addProperty("Is_Subscripted", false);
			return;
		}
		check(c.i("level") > 0 && c.d("diamonds") > 0, "Choose a subscription.");
		check(start || me.p.has("Is_Subscripted"), "You have no subscription.");
		pay(c, c.d("diamonds"));
		me.p.addProperty("Is_Subscripted", true);
		me.p.addProperty("Subscripted_Type", c.i("level"));
		me.p.addProperty("Subscripted_Diamonds", (int) c.d("diamonds"));
		me.p.addProperty("Subscripted_Time", Store.time(Store.now()));
		me.p.addProperty("Subscripted_Expire", Store.time(Store.now() + 30 * 86400L));
		c.result(c.st.userJson(me, me, false)); // the user with her new subscription
	}

	/** A scratch card: must be one of the store's cards, unused, of the given type and value. */
	static void redeem(Call c) {
		User me = c.me();
		String code = c.text("code"), serial = c.text("serial");
		Store.ScratchCard card = c.st.scratchCards.stream().filter(x -> x.code.equals(code) && x.serial.equalsIgnoreCase(serial)).findFirst().orElse(null);
		JsonObject row = new JsonObject();
		row.addProperty("ID", c.st.newId());
		row.addProperty("User_ID", me.id);
		row.addProperty("Code", code);
		row.addProperty("Serial", serial);
		row.addProperty("Type", c.i("payment_type"));
		row.addProperty("Created_Time", Store.time(Store.now()));
		String error = card == null ? "The card code or serial is wrong." : card.usedBy != 0 ? "This card was already used."
				: (c.i("payment_type") != 0 && c.i("payment_type") != card.type) ? "The card is not of this network."
				: (c.i("value") != 0 && c.i("value") != card.value) ? "The card value is wrong." : null;
		row.addProperty("Status_Num", error == null ? 1 : 0);
		row.addProperty("Amount", error == null ? card.diamonds : 0);
		row.addProperty("Message", error == null ? "+" + card.diamonds + " diamonds" : error);
		c.st.topups.add(row);
		if (error != null)
			fail(2, error);
		card.usedBy = me.id;
		c.st.add(me.p, "Diamonds", card.diamonds);
		c.result(card.diamonds);
	}

	/** Achievement keys with the user's progress toward each threshold of the fame's stat. */
	static JsonObject fame(Call c, JsonObject fame) {
		JsonObject o = fame.deepCopy();
		double value = 0;
		if (c.user != null) {
			JsonObject u = c.st.userJson(c.user, c.user, false);
			value = u.has(fame.get("Stat").getAsString()) ? u.get(fame.get("Stat").getAsString()).getAsDouble() : 0;
		}
		for (int k = 1; k <= 3; k++)
			o.addProperty("Progress_" + k, (int) Math.min(value, fame.get("Threshold_" + k).getAsInt()));
		o.addProperty("Is_Achieved", value >= fame.get("Threshold_1").getAsInt());
		o.addProperty("Is_New", c.user != null && value >= fame.get("Threshold_1").getAsInt() && !c.user.fames.contains(fame.get("ID").getAsLong()));
		o.remove("Stat");
		return o;
	}
}
