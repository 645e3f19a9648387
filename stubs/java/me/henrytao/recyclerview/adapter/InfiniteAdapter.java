// Stand-in for henrytao's recyclerview library (not served): an adapter that asks for more rows.
package me.henrytao.recyclerview.adapter;

public interface InfiniteAdapter {

    interface OnLoadMoreListener {
        void onReachThreshold(InfiniteAdapter adapter);
    }
}
