/*
 * Feeds an expandable list from two structures: groups gives the order of the top categories, and
 * children maps each top category to its sub-categories. Every child lookup goes through
 * childrenOf, which finds a group's list by using the category object itself as the key. The map's
 * key equality therefore decides whether a group's children are found. Ids are plain positions,
 * and hasStableIds reports false.
 */
package qc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.tortefen.mykara.R;

import java.util.HashMap;
import java.util.Vector;

import app.model2.PostcardCategory;

/**
 * Postcard categories as groups with their sub-categories as children. The caller's collections
 * are used as they are, so changes to them show after notifyDataSetChanged.
 */
public class CategoryAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final Vector<PostcardCategory> groups;
    private final HashMap<PostcardCategory, Vector<PostcardCategory>> children;

    public CategoryAdapter(Context context, Vector<PostcardCategory> groups, HashMap<PostcardCategory, Vector<PostcardCategory>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /**
     * A group with no entry in the map gets an empty Vector, so it counts zero children instead of
     * failing. A new Vector is made on each such call. Example: with groups [A, B] and children
     * only for A, getChildrenCount(1) is 0.
     */
    private Vector<PostcardCategory> childrenOf(int groupPosition) {
        Vector<PostcardCategory> list = children.get(groups.get(groupPosition));
        return list != null ? list : new Vector<PostcardCategory>();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group's position doubles as its id, so the id moves whenever the groups Vector is
        // reordered.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is only its position inside its own group, so the first child of every
        // group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False because the ids above are positions, which do not follow an item when the
        // collections change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Group rows and child rows use different layouts, but both must contain a TextView
            // with the id tv_category_name.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_postcard_category, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_category_name)).setText(groups.get(groupPosition).name);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_postcard_subcategory, parent, false);
        }
        // This goes through the same childrenOf lookup as getChild, so the row shown and the item
        // returned come from the same list.
        PostcardCategory category = childrenOf(groupPosition).get(childPosition);
        ((TextView) convertView.findViewById(R.id.tv_category_name)).setText(category.name);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
