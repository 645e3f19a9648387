package app.model2;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import app.json.SafeJsonObject;

/**
 * Effect and top-up card calls, in the protocol of ServerApi2 (see the table at its top):
 * Effect.php 4 requestAllEffects, Effect.php 6 requestEffects, Purchase.php 6 redeemSerialCode,
 * Purchase.php 7 fetchItemList. Results come back on the main thread.
 */
public class Api {

	public interface StatusCallback {
		void onResult(int state, String error);
	}

	public interface ResultCallback {
		void onSuccess(int state, Object result);

		void onError(int state, String message);
	}

	public interface ValueCallback2<T> {
		void onResult(T result, String error);
	}

	public interface ListCallback {
		void onSuccess(int state, boolean hasMore, ArrayList list);

		void onError(int state, String message);
	}

	/**
	 * Every effect of the store; the result is an ArrayList of Effect.
	 */
	public static void requestAllEffects(Context context, final ResultCallback callback) {
		ServerApi2.post(context, ServerApi2.effectEndpoint, 4, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, ServerApi2.readList(root, Effect::new));
			else
				callback.onError(state, error);
		});
	}

	/**
	 * The signed-in user's effect subscriptions; the result is a SafeJsonObject that maps each
	 * effect type ("%d") to an ArrayList of Subscription2.
	 */
	public static void requestEffects(Context context, final ResultCallback callback) {
		ServerApi2.post(context, ServerApi2.effectEndpoint, 6, new SafeJsonObject(), (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null) {
				SafeJsonObject byType = new SafeJsonObject();
				for (Subscription2 subscription : ServerApi2.readList(root, Subscription2::new)) {
					int type = subscription.effect != null ? subscription.effect.type : subscription.type;
					String key = String.format("%d", type);
					ArrayList<Subscription2> list = (ArrayList<Subscription2>) byType.readValue(key);
					if (list == null) {
						list = new ArrayList<Subscription2>();
						byType.putSafe(list, key);
					}
					list.add(subscription);
				}
				callback.onSuccess(state, byType);
			} else {
				callback.onError(state, error);
			}
		});
	}

	/**
	 * Redeems a scratch card; the result is the number of diamonds credited.
	 */
	public static void redeemSerialCode(Activity context, int paymentType, String code, String serial, int value, final ValueCallback2<Integer> callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(paymentType, "payment_type");
		json.putStringOrRemove(code, "code");
		json.putStringOrRemove(serial, "serial");
		json.putInt(value, "value");
		ServerApi2.post(context, ServerApi2.purchaseEndpoint, 6, json, (state, root, error) -> {
			if (callback != null)
				callback.onResult(error == null ? Integer.valueOf(root.readInt("Result")) : null, error);
		});
	}

	/**
	 * A page of the redeemed cards, from the item offset.
	 */
	public static void fetchItemList(Activity context, int offset, final ListCallback callback) {
		SafeJsonObject json = new SafeJsonObject();
		json.putInt(offset, "offset");
		ServerApi2.post(context, ServerApi2.purchaseEndpoint, 7, json, (state, root, error) -> {
			if (callback == null)
				return;
			if (error == null)
				callback.onSuccess(state, ServerApi2.hasNext(root), ServerApi2.readList(root, TopupCard::new));
			else
				callback.onError(state, error);
		});
	}
}
