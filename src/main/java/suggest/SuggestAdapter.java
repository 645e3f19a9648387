/*
 * Backs an autocomplete field with search suggestions fetched over HTTP. The Filter's
 * performFiltering starts a SuggestTask for the lowercased text and at once returns a copy of the
 * suggestions already held; publishResults only refreshes. The task downloads JSON from searchUrl
 * with the encoded keyword appended. In onPostExecute, on the main thread, it replaces suggestions
 * and notifies, so the list changes when each download finishes rather than when filtering
 * returns.
 */
package suggest;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.util.NetworkUtils;

import app.logging.Logger2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestAdapter extends BaseAdapter implements Filterable {

    private List<String> unfilteredSuggestions = new ArrayList<>();
    /**
     * Replaced whole by each finished task; getCount, getItem and getView read it.
     */
    private List<String> suggestions = new ArrayList<>();

    private Context context;
    /**
     * The keyword is appended right after q=, so it must already be URL-encoded.
     */
    private String searchUrl = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&hjson=t&q=";

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public SuggestAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.item_suggestion, null);
        }
        TextView key = convertView.findViewById(R.id.key);
        key.setText((String) getItem(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new SuggestFilter();
    }

    private class SuggestFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint == null) return filterResults;

            String keyword = constraint.toString().toLowerCase(Locale.getDefault());
            if (keyword == null) return filterResults;
            new SuggestTask().execute(keyword);
            // The copy only fills FilterResults; publishResults does not read it, so the data
            // shown comes from the task.
            List<String> unfilteredCategories = new ArrayList<>();
            for (int i = 0; i < suggestions.size(); i++) {
                unfilteredCategories.add(suggestions.get(i));
            }

            filterResults.count = unfilteredCategories.size();
            filterResults.values = unfilteredCategories;
            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (suggestions) {
                notifyDataSetChanged();
            }
        }
    }

    private class SuggestTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected List<String> doInBackground(String... params) {
            // Without a network the task returns an empty list, which onPostExecute installs,
            // clearing the suggestions shown.
            if (!NetworkUtils.isNetworkAvailable(context)) return new ArrayList<>();

            List<String> result = new ArrayList<>();
            String keyword = params[0];
            try {
                // The query is URL-encoded (spaces become "+", the query-string form of a space).
                keyword = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                e.printStackTrace();
            }


            String url = searchUrl + keyword;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // Html.fromHtml decodes HTML entities in the body before the text is parsed as
                    // JSON.
                    String json = String.valueOf(Html.fromHtml(response.body().string()));
                    Logger2.log(json);
                    // Expects an array whose element 1 is a list of entries, each an array with
                    // the suggestion at element 0. For example, ["ab",[["abc",0],["abd",0]]] gives
                    // abc and abd. A JSON error keeps the entries added so far.
                    JSONArray jArr = new JSONArray(json);
                    jArr = jArr.getJSONArray(1);
                    for (int i = 0; i < jArr.length(); i++) {
                        result.add(jArr.getJSONArray(i).optString(0));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            synchronized (suggestions) {
                // onPostExecute runs on the main thread, the same thread that calls getView.
                suggestions = result;
                notifyDataSetChanged();
            }

        }
    }
}
