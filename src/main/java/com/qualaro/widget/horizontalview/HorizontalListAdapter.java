/*
 * Binds a list of action items into rows of a horizontal list, styling each row from the JSON
 * object returned by config.getConfig(). onCreateViewHolder hands off to createItemView, which
 * inflates the row and caches its views in an ItemViewHolder. onBindViewHolder hands off to
 * bindItem, which reads the config keys again on every bind and applies the title, padding and
 * image settings in that order. Any exception during a bind is caught and printed, so a missing or
 * malformed key leaves the rest of that row's steps unapplied.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.model.ActionItem;
import com.qualaro.model.BannerData;
import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.AspectRatioImageView;

import java.util.List;

import org.json.JSONException;

/**
 * RecyclerView adapter for action items. Every style setting comes from keys read from config.getConfig().
 */
public class HorizontalListAdapter extends RecyclerView.Adapter {

    private List<ActionItem> items;
    private BannerData config;
    Context context;

    @Override
    public int getItemCount() {
        // The list given to the constructor is read directly, so it must be non-null and any
        // change to it needs a notify call on this adapter.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemView is the only factory and always returns an
        // ItemViewHolder.
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    public HorizontalListAdapter(Context context,
                                 BannerData config, List<ActionItem> items) {
        this.items = items;
        this.context = context;
        this.config = config;

    }

    public HorizontalListAdapter.ItemViewHolder createItemView(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_dynamic_horizontallist, parent, false);
        return new HorizontalListAdapter.ItemViewHolder(view);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        final ActionItem item = items.get(position);

        try {
            // getBoolean throws when "showTitle" is absent, which jumps to the catch and skips the
            // padding and image steps for this row.
            if (config.getConfig().getBoolean("showTitle")) {
                if (item.getTitle() != null) {
                    holder.title.setText(item.getTitle());
                }
                holder.title.setVisibility(View.VISIBLE);
                if (config.getConfig().has("fontSize")) {
                    // "fontSize" is stored as a string and parsed. A non-numeric value throws
                    // NumberFormatException, which the general catch handles.
                    int fontSize = Integer.parseInt(config.getConfig().getString("fontSize"));
                    holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    // "fontType" is read only when "fontSize" exists, and getString throws if it
                    // is then missing.
                    if (config.getConfig().getString("fontType").equals("bold")) {
                        holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                }
                if (config.getConfig().has("fontColor")) {
                    holder.title.setTextColor(Color.parseColor(config.getConfig().getString("fontColor")));
                    // "textWidth" is required whenever "fontColor" is present; without it the bind
                    // stops here.
                    int width = config.getConfig().getInt("textWidth");
                    // With textWidth 80 at density 2.0, dpToPx gives 80 * 2.0 + 0.5 = 160.5, so
                    // the width is 160 px.
                    holder.title.getLayoutParams().width = dpToPx(width);
                }

            } else {
                holder.title.setVisibility(View.GONE);
            }
            if (config.getConfig().has("padding")) {
                int padding = Integer.parseInt(config.getConfig().getString("padding"));
                // Only right padding is set, which spaces the items apart along the horizontal
                // list.
                holder.parent.setPadding(0, 0, AppUtils.dpToPx(padding), 0);
            }

            // The image is sized and loaded only for a non-null URL while the holder's loaded flag
            // is false.
            if (item.getImageUrl() != null && !holder.loaded) {
                int imageWidth = config.getConfig().getInt("imageWidth");
                float aspectRatio = (float) config.getConfig().getDouble("aspectRatio");
                holder.image.getLayoutParams().width = dpToPx(imageWidth);
                // The layout-params width is changed in place, so a new layout pass is requested
                // for it to take effect.
                holder.image.requestLayout();
                holder.image.setAspectRatioEnabled(true);
                holder.image.setAspectRatio(aspectRatio);
                // A random color placeholder is used only when "hide_color_placeholder" exists and
                // is false. When the key is absent or true, the placeholder is transparent.
                if (config.getConfig().has("hide_color_placeholder")) {
                    if (!config.getConfig().getBoolean("hide_color_placeholder")) {
                        RequestOptions requestOptions = new RequestOptions().placeholder(AppUtils.randomPlaceholderColor())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .priority(Priority.HIGH)
                                .dontAnimate()
                                .dontTransform();
                        Glide.with(context).load(item.getImageUrl())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(requestOptions)
                                .into(holder.image);
                    } else {
                        RequestOptions requestOptions = new RequestOptions().placeholder(R.color.transparent)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .priority(Priority.HIGH)
                                .dontAnimate()
                                .dontTransform();
                        Glide.with(context).load(item.getImageUrl())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(requestOptions)
                                .into(holder.image);
                    }
                } else {
                    RequestOptions requestOptions = new RequestOptions().placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH)
                            .dontAnimate()
                            .dontTransform();
                    Glide.with(context).load(item.getImageUrl())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(requestOptions)
                            .into(holder.image);
                }
            }

        } catch (JSONException j) {
            j.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to px using the system display density, not the context's. It rounds by adding
     * 0.5 before truncating: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Looks up each child view by id once per inflated row. RecyclerView reuses holders across
     * positions, so the loaded flag belongs to the holder, not to an item.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout parent;
        TextView title;
        AspectRatioImageView image;
        LinearLayout container;
        Boolean loaded = false;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.product_text);
            image = itemView.findViewById(R.id.product_image);
            parent = itemView.findViewById(R.id.parent);
            container = itemView.findViewById(R.id.container_layout);
        }

    }
}
