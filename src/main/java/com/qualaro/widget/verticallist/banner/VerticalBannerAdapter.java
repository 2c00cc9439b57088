/*
 * A RecyclerView that builds its own vertical layout and adapter, so a caller only passes the
 * items and the banner JSON to setItems. Each row is an AspectRatioImageView whose height follows
 * its width. Glide loads the row's image with a placeholder color, and the row gets bottom padding
 * taken from the config.
 */
package com.qualaro.widget.verticallist.banner;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.carplus.R;
import com.qualaro.model.ActionItem;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.AspectRatioImageView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list of full-width banner images, one per action item. Each image keeps its item's
 * aspect ratio (height / width); the banner config's "padding" (dp) spaces the images.
 * Taps are handled by the caller through an OnItemTouchListener.
 */
public class VerticalBannerAdapter extends RecyclerView {

    private List<ActionItem> items = new ArrayList<>();
    private int placeholderColorRes;
    private int padding;

    public VerticalBannerAdapter(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Nested scrolling is off so that the surrounding scrolling parent handles the scroll
        // gestures for the whole page.
        setNestedScrollingEnabled(false);
        setAdapter(new BannerListAdapter());
    }

    public void setItems(List<ActionItem> items, JSONObject bannerJSON, int placeholderColorRes) {
        // The caller's list is kept as it is, not copied, and is read again on every bind.
        this.items = items;
        this.placeholderColorRes = placeholderColorRes;
        JSONObject config = bannerJSON.optJSONObject("config");
        if (config != null) {
            // optInt gives 0 when the padding key is missing; without a config object the previous
            // padding stays, which is 0 for a new view.
            padding = AppUtils.dpToPx(config.optInt("padding"));
        }
        getAdapter().notifyDataSetChanged();
    }

    private class BannerListAdapter extends RecyclerView.Adapter<BannerHolder> {

        @Override
        public BannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_vertical_banner, parent, false);
            return new BannerHolder(view);
        }

        @Override
        public void onBindViewHolder(BannerHolder holder, int position) {
            ActionItem item = items.get(position);
            holder.itemView.setPadding(0, 0, 0, padding);
            holder.image.setAspectRatioEnabled(true);
            // A null ratio leaves the image at whatever ratio the view already holds, 1 for a
            // newly made view. With a width of 1080 px and a ratio of 0.5 the banner is 540 px
            // tall.
            if (item.getAspectRatio() != null) {
                holder.image.setAspectRatio(item.getAspectRatio().floatValue());
            }
            Glide.with(getContext()).load(item.getImageUrl())
                    .apply(new RequestOptions().placeholder(placeholderColorRes))
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class BannerHolder extends RecyclerView.ViewHolder {
        AspectRatioImageView image;

        BannerHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.banner_imageview);
        }
    }
}
