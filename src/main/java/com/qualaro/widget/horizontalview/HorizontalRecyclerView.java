/*
 * A RecyclerView subclass that can show products, action items or option values. Each setup method
 * enables fixed size, installs a fresh layout manager through setupLayoutManager, builds a new
 * adapter and attaches it. Clicks all reach the one OnItemClickedListener. Product callbacks
 * arrive through an anonymous CartActionListener, and action-item taps arrive through a
 * ClickTouchListener. spanCount and gridMode are kept on the view between calls, so earlier option
 * setups decide the layout of later ones.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.qualaro.model.ActionItem;
import com.qualaro.model.BannerData;
import com.qualaro.model.OptionValue;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.gridview.GridOptionRecyclerView;

import java.util.List;

import org.json.JSONObject;

/**
 * Horizontal list that hosts one of three adapters: products through setItemsWithOptions, action
 * items through setupListAdapter, or option values through setupOptionAdapter. Each setup
 * installs a new layout manager chosen by gridMode and spanCount.
 */
public class HorizontalRecyclerView extends RecyclerView {

    /**
     * Public, and kept so that updateOptions can push new selections into the option adapter.
     */
    public OptionValueAdapter adapter;
    private HorizontalProductAdapter productAdapter;
    private HorizontalListAdapter listAdapter;
    private OnItemClickedListener itemClickListener;
    private Context context;
    private CustomLinearLayoutManager layoutManager;
    /**
     * The default of 4 is replaced only by setupOptionAdapter and is read only in grid mode.
     */
    private int spanCount = 4;
    private boolean gridMode = false;

    public HorizontalRecyclerView(Context context) {
        super(context);
        this.context = context;
        // Only this constructor sets clipping and disables nested scrolling. Views built from XML
        // through the other two constructors keep the RecyclerView defaults.
        setClipToPadding(true);
        setNestedScrollingEnabled(false);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setItems(List<Product2> items, int colorRes) {
        // Passes null for both the option object and the attributes.
        setItemsWithOptions(items, colorRes, null, null);
    }

    /**
     * The adapter callbacks read itemClickListener when they fire, so the listener may be set
     * before or after this call. setAttributes must run after productAdapter is assigned because it
     * writes the text colors into it.
     */
    public void setItemsWithOptions(List<Product2> items, int colorRes, JSONObject option, AttributeSet attrs) {
        setHasFixedSize(true);
        setupLayoutManager();
        productAdapter = new HorizontalProductAdapter(context, items, colorRes, option);
        productAdapter.setActionListener(new HorizontalProductAdapter.CartActionListener() {

            @Override
            public void onProductSelected(int index) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClicked(index);
                }
            }

            @Override
            public void onCartUpdated(Product2 product, boolean optionsSelected) {
                if (itemClickListener != null) {
                    itemClickListener.onCartUpdated(product, optionsSelected);
                }
            }

            @Override
            public void onProductRemoved(int index) {
                if (itemClickListener != null) {
                    itemClickListener.onItemRemoved(index);
                }
            }
        });
        // The adapter is attached before setAttributes, which needs productAdapter to be non-null.
        setAdapter(productAdapter);
        setAttributes(attrs);
    }

    public void setupListAdapter(Context context, BannerData config, List<ActionItem> items) {
        this.setHasFixedSize(true);
        // Sets a 5 dp right padding in pixels. This is the only setup that sets padding here.
        this.setPadding(0, 0, AppUtils.dpToPx(5), 0);
        // Each call registers another touch listener on top of any added before. The lambda
        // forwards the tapped position to onChildClicked.
        this.addOnItemTouchListener(new ClickTouchListener(context, (view, position) -> onChildClicked(view, position)));
        setupLayoutManager();
        // The adapter gets the constructor's context; the context parameter goes only to the touch
        // listener.
        listAdapter = new HorizontalListAdapter(this.context, config, items);
        setAdapter(listAdapter);

    }

    private void onChildClicked(View view, int position) {
        if (itemClickListener != null) {
            itemClickListener.onItemClicked(position);
        }
    }

    public void setupOptionAdapter(List<OptionValue> items, boolean isGrid, int spanCount, int width) {
        setHasFixedSize(true);
        this.spanCount = spanCount;
        // Both fields are written before setupLayoutManager because it reads them to pick the
        // manager.
        this.gridMode = isGrid;
        setupLayoutManager();
        adapter = new OptionValueAdapter(this.context, items, isGrid, width);
        setAdapter(adapter);
    }

    /**
     * Does nothing until setupOptionAdapter has created the adapter. Otherwise it rebinds every
     * row.
     */
    public void updateOptions(List<OptionValue> items, int rowIndex, int selectedIndex) {
        if (adapter != null) {
            adapter.updateSelection(items, rowIndex, selectedIndex);
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        itemClickListener = listener;
    }

    private void setupLayoutManager() {
        // gridMode only changes in setupOptionAdapter, so the other setups use whichever mode was
        // set last (false at first).
        if (gridMode) {
            GridOptionRecyclerView manager = new GridOptionRecyclerView(spanCount, context);
            // Each grid setup adds another decoration, offsetting every cell 10 dp from the left
            // and top.
            addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(10)));
            manager.setAutoMeasureEnabled(true);
            setLayoutManager(manager);
        } else {
            layoutManager = new CustomLinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false);
            // Auto-measure lets the list wrap its content height inside a parent.
            layoutManager.setAutoMeasureEnabled(true);

            setLayoutManager(layoutManager);
        }
    }

    protected void setAttributes(AttributeSet attrs) {
        // Reads the GridViewAttributes styleable. Colors the XML leaves unset come back null and
        // fall back to resources below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.qualaro.carplus.R.styleable.GridViewAttributes);
        if (typedArray == null)
            return;

        // indices into the GridViewAttributes styleable
        ColorStateList primaryTextColorList = typedArray.getColorStateList(1);
        ColorStateList secondaryTextColorList = typedArray.getColorStateList(2);
        ColorStateList strikedTextColorList = typedArray.getColorStateList(3);
        ColorStateList bgColorList = typedArray.getColorStateList(0);

        if (strikedTextColorList == null)
            strikedTextColorList = getResources()
                    .getColorStateList(R.color.strikedout_text);
        if (primaryTextColorList == null)
            primaryTextColorList = getResources()
                    .getColorStateList(R.color.primary_text_color);
        if (bgColorList == null)
            bgColorList = getResources().getColorStateList(R.color.white);
        if (secondaryTextColorList == null)
            secondaryTextColorList = getResources()
                    .getColorStateList(R.color.secondary_text_color);

        // Replaces any earlier padding with 2 px at the top only.
        setPadding(0, 2, 0, 0);

        productAdapter.setTextColors(primaryTextColorList, secondaryTextColorList, strikedTextColorList, bgColorList);

        // Recycled only after every color has been read from it. The early return above skips this
        // step, but only when there is no array.
        typedArray.recycle();

    }

    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // Only left and top offsets are set, so items get no extra space on their right or
            // bottom sides.
            outRect.left = spacing;
            outRect.top = spacing;
        }
    }

    /**
     * Implemented by the host to receive taps, cart changes and removals. The index arguments are
     * adapter positions.
     */
    public interface OnItemClickedListener {
        void onItemClicked(int index);

        void onCartUpdated(Product2 product, boolean optionsSelected);

        void onItemRemoved(int index);
    }
}
