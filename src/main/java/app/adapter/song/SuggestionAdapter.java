/*
 * Gives a Filterable list view search suggestions fetched from a remote completion service. Each
 * filter pass starts a background task that requests suggestions for the lowercased text and
 * parses the XML reply. Meanwhile the filter returns a copy of the suggestions already held. When
 * the task ends, onPostExecute replaces the list and notifies the view, so rows first show earlier
 * results and then update. The parser factory and parser are created on first use and reused for
 * later fetches.
 */
package app.adapter.song;

import android.content.Context;
import android.os.AsyncTask;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SuggestionAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * The displayed rows. Each finished fetch replaces the whole list rather than editing it.
     */
    private List<String> suggestions = new ArrayList<String>();
    private List<String> cachedSuggestions = new ArrayList<String>();
    private XmlPullParserFactory parserFactory;
    private XmlPullParser parser;
    /**
     * The encoded query is appended to this string as the value of its last parameter.
     */
    private final String suggestUrl = "http://suggestqueries.google.com/complete/search?output=toolbar&ds=yt&q=";

    public SuggestionAdapter(Context context) {
        super();

        this.context = context;
    }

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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the application context rather than the parent's.
            convertView = LayoutInflater.from(BaseApplication.getInstance()).inflate(
                    R.layout.item_suggestion, null);
        }

        TextView key = convertView.findViewById(R.id.key);
        key.setText((String) getItem(position));

        return convertView;

    }

    @Override
    public Filter getFilter() {
        return new SuggestionFilter();
    }

    /**
     * doInBackground runs off the main thread and onPostExecute runs on the UI thread. When the
     * device is offline, an empty list is returned, which clears the displayed rows.
     */
    private class FetchSuggestionsTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected List<String> doInBackground(String... params) {

            if (NetworkUtils.isConnected(context) == false) {
                return new ArrayList<String>();
            }

            List<String> suggestions = new ArrayList<String>();
            String suggest = params[0];

            try {
                // The query is URL-encoded (spaces become '+') so it can be appended directly to the URL.
                suggest = URLEncoder.encode(suggest, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            InputStream is = null;

            // Every exception is swallowed, and whatever suggestions were parsed before the
            // failure are returned, possibly none.
            try {
                URL url = new URL(suggestUrl + suggest);
                is = url.openStream();
                if (parserFactory == null) {
                    parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                }
                if (parser == null) {
                    parser = parserFactory.newPullParser();
                }
                // The reply bytes are decoded as ISO-8859-1.
                parser.setInput(is, "ISO-8859-1");

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only suggestion start tags count. Each one's data attribute becomes a row,
                    // in document order.
                    if (eventType == XmlPullParser.START_TAG
                            && "suggestion".equals(parser.getName())) {
                        String sug = parser.getAttributeValue(null, "data");
                        suggestions.add(sug);
                    }
                    eventType = parser.next();
                }
            } catch (FileNotFoundException e) {

            } catch (MalformedURLException e) {

            } catch (IOException e) {

            } catch (XmlPullParserException e) {

            } catch (Throwable e) {

            } finally {
                // The stream is closed even after a failure, and an error while closing is
                // ignored.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
            return suggestions;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so swapping the list and notifying happen together before the
            // view reads it again.
            synchronized (suggestions) {
                suggestions = result;
                notifyDataSetChanged();
            }

        }

    }

    private class SuggestionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();

            if (constraint == null) {
                return filterResults;
            }
            String prefix = constraint.toString().toLowerCase(Locale.getDefault());
            if (prefix == null) {
                return filterResults;
            }

            new FetchSuggestionsTask().execute(prefix);
            // This is a copy of the rows held now, not the result of the fetch just started.
            List<String> suggestions = new ArrayList<String>();
            for (int i = 0; i < SuggestionAdapter.this.suggestions.size(); i++) {
                suggestions.add(SuggestionAdapter.this.suggestions.get(i));
            }

            filterResults.count = suggestions.size();
            filterResults.values = suggestions;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // results.values is not applied. The view re-reads the suggestions field after the
            // notify.
            synchronized (suggestions) {
                notifyDataSetChanged();
            }
        }
    }

}
