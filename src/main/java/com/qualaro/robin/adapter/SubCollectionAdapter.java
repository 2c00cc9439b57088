/*
 * Feeds a RecyclerView with one title row per subcollection. Each holder finds its title view once
 * when it is created, and each bind sets that text from the node at the position. The node list
 * can be given at construction and replaced through setItems, and null means no items.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.CollectionNode;

import java.util.List;

/**
 * The horizontal strip of a collection's subcollections on the results screen.
 */
public class SubCollectionAdapter extends RecyclerView.Adapter<SubCollectionAdapter.ViewHolder> {

    private Context context;
    private List<CollectionNode> items;

    public SubCollectionAdapter(Context context, List<CollectionNode> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<CollectionNode> items) {
        // Stores the reference only; RecyclerView rebinds only after it is notified of the change.
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sub_collection, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleText.setText(items.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once in the constructor, so binds only need to set the text.
         */
        TextView titleText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.sub_collection_title_textview);
        }
    }
}
