/*
 * Shows postcard categories as a two-level expandable list and passes the chosen category on to
 * the card list screen. onCreate builds the views and the adapter, then asks the server for
 * categories. The callback fills the groups vector and childrenMap that the adapter was built on,
 * notifies the adapter and expands every group. Tapping a child, or a group that has no
 * subcategories, stores that category in CategoryHolder, starts ListCardActivity and finishes this
 * screen. The header back icon leaves the screen and the help text opens GiftHelpActivity.
 */
package com.tortefen.mykara.gift;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.util.ToastHelper;

import qc.CategoryAdapter;

import uc.CategoryHolder;
import app.comment.CommentTracker;

import app.model2.Record;
import app.model2.PostcardCategory;
import app.model2.ServerApi2;

import java.util.HashMap;
import java.util.Vector;

public class CategoryActivity extends BaseActivity implements
        View.OnClickListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener{
    private ExpandableListView categoryList;
    private TextView songNameView;
    private TextView titleView;
    private ImageView backImage;
    private TextView helpView;
    private CategoryAdapter adapter;
    /**
     * Set in onCreate, so it refers to the most recently created instance of this activity.
     */
    static CategoryActivity instance;

    // data
    private Vector<PostcardCategory> groups = new Vector<PostcardCategory>();
    /**
     * Maps each group object to its children. The adapter gets both collections by reference, so
     * they are filled in place and never replaced.
     */
    private HashMap<PostcardCategory, Vector<PostcardCategory>> childrenMap = new HashMap<PostcardCategory, Vector<PostcardCategory>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_gift);

        initViews();
        // Must run after initViews, because the callback uses adapter and categoryList.
        loadCategories();
    }

    private void loadCategories() {
        ServerApi2.loadPostCards(this,
                new ServerApi2.ItemListCallback2() {
                    @Override
                    public void onLounges(Vector<PostcardCategory> categories, String message) {
                        // A null message means success. Any other message is shown as a toast and
                        // the list is left as it is.
                        if(message==null){
                            // An empty result returns early, which leaves the list empty with
                            // nothing expanded.
                            if(categories.size()==0){
                                return;
                            }
                            // The collections are not cleared first, so every successful call
                            // appends to whatever is already there.
                            for (int i = 0; i < categories.size(); i++) {
                                groups.add(categories.elementAt(i));
                                childrenMap.put(categories.elementAt(i), categories.elementAt(i).subCategories);
                            }
                            adapter.notifyDataSetChanged();
                            // Expanding comes after notifyDataSetChanged so that getGroupCount
                            // already counts the new groups.
                            expandAllGroups();
                        }else {
                            ToastHelper.showSuccessToast(CategoryActivity.this, message);
                        }
                    }
                });
    }

    private void expandAllGroups() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            categoryList.expandGroup(i);
        }
    }

    private void initViews() {
        // A performance must already be in CommentTracker; its name is shown as the song name.
        Record performance = CommentTracker.getInstance().getPerformance();

        titleView = findViewById(R.id.tvTitle);
        titleView.setText(R.string.gift_category);

        helpView = findViewById(R.id.tvDone);
        helpView.setText(R.string.gift_help);
        helpView.setVisibility(View.VISIBLE);
        helpView.setOnClickListener(this);

        backImage = findViewById(R.id.imgBack);
        backImage.setRotation(-90);
        backImage.setOnClickListener(this);

        songNameView = findViewById(R.id.tv_song_name);
        songNameView.setText(performance.name);

        categoryList = findViewById(R.id.listView);
        categoryList.setOnChildClickListener(this);
        categoryList.setOnGroupClickListener(this);

        adapter = new CategoryAdapter(this, groups, childrenMap);

        // place the group indicator near the right edge
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Puts the indicator in a band near the right edge. For example, on a 1080 px wide screen
        // at density 3, dpToPx(50) is 150 and dpToPx(25) is 75, so the indicator is drawn from
        // x=930 to x=1005.
        categoryList.setIndicatorBounds(width - dpToPx(50), width - dpToPx(25));

        categoryList.setAdapter(adapter);
    }

    private void openCategory(PostcardCategory category) {
        CategoryHolder.getInstance().setSelectedCategory(category);
        startActivity(new Intent(this, ListCardActivity.class));
        // Finishing removes this screen from the back stack; ListCardActivity's back icon
        // therefore starts a new CategoryActivity.
        finish();
    }

    public int dpToPx(final float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 25 dp at density
        // 1.5 gives 37.5 + 0.5 = 38.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        openCategory((PostcardCategory) adapter.getChild(groupPosition, childPosition));
        // Returning true consumes the click so the list does nothing more with it.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.tvDone:
                startActivity(new Intent(this, GiftHelpActivity.class));
                break;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        PostcardCategory category = (PostcardCategory) adapter.getGroup(groupPosition);
        // A group with no subcategories acts as a leaf and opens directly. Returning false for
        // other groups lets the list expand or collapse them as usual.
        if (category.subCategories.size() == 0) {
            openCategory(category);
            return true;
        }
        return false;
    }
}
