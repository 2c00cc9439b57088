/*
 * Shows each ActionItem as an image that Glide loads into an AspectRatioImageView, applies one
 * aspect ratio to every image, and reports image taps by position. setItems replaces the list and
 * the ratio without notifying, so the caller must refresh the adapter afterwards.
 */
package com.qualaro.widget.verticallist.grid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.model.ActionItem;
import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.AspectRatioImageView;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private List<ActionItem> items;
    private OnItemClickListener itemClickListener;
    private int columnCount;
    /**
     * 1 keeps images square until setItems sets another ratio.
     */
    float aspectRatio = 1f;
    private GridViewHolder holder;

    static class GridViewHolder {
        AspectRatioImageView imageView;
    }

    public interface OnItemClickListener {

        public void onItemClick(int position);
    }

    public GridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.template_grid, null);
            holder = new GridViewHolder();

            holder.imageView = convertView.findViewById(R.id.grid_imageview);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        try {
            ActionItem item = items.get(i);

            // Set on every bind so a recycled view reports its current position. The listener must
            // be set before any tap, because it is called without a null check.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(i);
                }
            });

            // Both values are applied on every bind, because the view may come from a row that was
            // bound earlier.
            holder.imageView.setAspectRatioEnabled(true);
            holder.imageView.setAspectRatio(aspectRatio);

            // A new options object is built for every row, so AppUtils.randomPlaceholderColor is called
            // again on each bind.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(AppUtils.randomPlaceholderColor())
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .priority(com.bumptech.glide.Priority.HIGH)
                    .dontAnimate()
                    .dontTransform();

            // Loading into the same view replaces Glide's earlier request for it, so a recycled
            // row does not later show the previous item's image.
            Glide.with(context)
                    .load(item.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(requestOptions)
                    .into(holder.imageView);

        } catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
        // A failed bind is logged and the row is still returned.
        return convertView;
    }


    /**
     * Keeps the caller's list as given. A new ratio reaches each row the next time that row is
     * bound.
     */
    public void setItems(List<ActionItem> items, int columnCount, float aspectRatio) {
        this.items = items;
        this.columnCount = columnCount;
        this.aspectRatio = aspectRatio;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
