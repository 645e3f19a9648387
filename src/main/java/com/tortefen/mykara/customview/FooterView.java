/*
 * Load-more footer that inflates load_more_footer into itself and exposes the bottom margin of its
 * content view and the visibility of its progress view. setState takes integer codes: 0 and 2 show
 * the progress view, and any other value leaves it hidden.
 */
package com.tortefen.mykara.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.tortefen.mykara.R;

public class FooterView extends LinearLayout {

    private Context context;
    private View contentView;
    private View progressView;


    public FooterView(Context context) {
        super(context);
        init(context);
    }

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        // Inflating with a null root discards the layout's root parameters, so full width and
        // wrap-content height are set here.
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.load_more_footer, null);
        this.addView(moreView);
        moreView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        contentView = moreView.findViewById(R.id.xlistview_footer_content);
        progressView = moreView.findViewById(R.id.xlistview_footer_progressbar);

    }

    public int getBottomMargin() {
        // The cast needs contentView's parent to supply LinearLayout parameters.
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * bottomMargin height
     *
     * @param height
     */
    public void setBottomMargin(int height) {
        // Negative heights are ignored and leave the margin unchanged.
        if (height < 0)
            return ;
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }


    public void setState(int state) {

        // Hidden first, so codes 1, 3 and unknown values all end hidden.
        progressView.setVisibility(View.GONE);

        if (state == 1) {
        } else if (state == 2) {
            progressView.setVisibility(View.VISIBLE);
        } else if (state == 0) {
            progressView.setVisibility(View.VISIBLE);
        } else if (state == 3) {
            progressView.setVisibility(View.GONE);
        }
    }
}
