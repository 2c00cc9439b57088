package com.qualaro.widget.gridview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.qualaro.model.BannerData;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.robin.AttributeStyles;

import java.util.List;

import org.json.JSONObject;

/**
 * The Class ProductGridView provide a view for list/grid representation of list of products.
 *
 */
public class ProductGridView extends ObservableGridView {

    /** The item click listener. */
    private OnItemClickedListener itemClickListener;

    /** The height locked. */
    public boolean heightLocked = false;

    /** The num columns. */
    public Integer numColumns = 2;

    /** The adapter. */
    ProductAdapter adapter;

    /** The context. */
    Context context;


    /**
     * Instantiates a new product grid view.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public ProductGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    /**
     * Instantiates a new product grid view.
     *
     * @param context the context
     */
    public ProductGridView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new product grid view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public ProductGridView(Context context, AttributeSet attrs, int defStyle) {
        // The other two constructors come here, so every way of building the view creates the
        // adapter and reads the theme attributes.
        super(context, attrs, defStyle);
        this.context = context;
        adapter = new ProductAdapter(this.context);
        // Only click, add-to-cart and remove refresh the adapter afterwards. The listener is used
        // without a null check, so it must be set before the user can act.
        adapter.setActionListener(new ProductAdapter.ProductActionListener() {

            @Override
            public void onItemClick(int position) {
                itemClickListener.onItemClicked(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAddToCart(Product2 product, boolean optionsSelected) {
                itemClickListener.onCartUpdated(product, optionsSelected);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemRemoved(int position) {
                itemClickListener.onItemRemoved(position);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onShare(int position) {
                itemClickListener.onShareClicked(position);

            }

            @Override
            public void onWishlist(int position) {
                itemClickListener.onWishlistClicked(position);

            }
        });
        setAdapter(adapter);

        setAttributes(attrs);
    }

    /**
     * Sets the attributes.
     *
     * @param attrs the new attributes
     */
    protected void setAttributes(AttributeSet attrs) {

        // Updating the default attributes.
        TypedArray typedArray =
                this.context.
                        obtainStyledAttributes(attrs,
                                AttributeStyles.AttributeStyleSet.GridViewAttributes);

        if(typedArray==null) return;

        // The attribute indexes are 0 background, 1 primary, 2 secondary and 3 struck-out text.
        // Any color not given falls back to a color resource.
        ColorStateList primaryColors = typedArray.getColorStateList(1);
        ColorStateList secondarycolors = typedArray.getColorStateList(2);
        ColorStateList strikedoutColors = typedArray.getColorStateList(3);
        ColorStateList backgroundColors = typedArray.getColorStateList(0);


        if(strikedoutColors==null) {
            strikedoutColors = getResources().getColorStateList(R.color.strikedout_text);
        }
        if(primaryColors==null) {
            primaryColors = getResources().getColorStateList(R.color.primary_text_color);
        }
        if(backgroundColors==null) {
            backgroundColors = getResources().getColorStateList(R.color.white);
        }
        if(secondarycolors==null) {
            secondarycolors = getResources().getColorStateList(R.color.secondary_text_color);
        }
        // setPadding takes raw pixels, so this top inset is 2 px at every density.
        this.setPadding(0,2,0,0);

        adapter.setTextColors(primaryColors,secondarycolors,strikedoutColors,backgroundColors);

        typedArray.recycle();
    }

    /**
     * Sets the configuration.
     *
     * @param uiConfig the new configuration
     */
    public void setConfig(BannerData uiConfig)
    {
        setConfig(uiConfig.getConfig());
    }

    /**
     * Sets the configuration.
     *
     * @param config the new configuration
     */
    public void setConfig(JSONObject config) {
        try
        {
            // An unparsable color throws and is caught here, so the adapter still receives the
            // config.
            if (config.has("gridlines_color")) {
                setBackgroundColor(Color.parseColor(config.getString("gridlines_color")));
            }
        }
        catch (Exception ex){ex.printStackTrace();}
        adapter.applyConfig(config);
    }

    /**
     * Sets the items.
     *
     * @param products the products
     * @param displayType the display type
     */
    public void setItems(List<Product2> products, String displayType) {
        // The match is case-sensitive, so any other value, including "list", is laid out as a
        // grid.
        if(displayType.equals("List")){
            setNumColumns(1);
            setVerticalSpacing(0);
            setBackgroundColor(getResources().getColor(R.color.gray_light));
        } else {
            setBackgroundColor(getResources().getColor(R.color.white));
            setNumColumns(numColumns);
        }

        this.adapter.setProducts(products, displayType);
        this.adapter.notifyDataSetChanged();

        // Fit the height of the list/grid to its content unless it is locked
        if (!heightLocked) {
            if(displayType.equals("List")){
                updateListHeight();
            } else {
                updateGridHeight();
            }
        }
    }

    /**
     * Update grid height.
     *
     * @return true, if successful
     */
    private boolean updateGridHeight() {
        // We have the adapter set, method will add item heights to find the final height
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            int numberOfItems = adapter.getCount();
            int totalHeight = 0;
            // Rows are the item count divided by columns, rounded up, with a minimum of one. For
            // example, 5 items in 2 columns give 3 rows, while 2 or 0 items give 1. numColumns
            // must be at least 1.
            int rows = numberOfItems / numColumns;

            // Find if there are any extra rows
            if (numberOfItems > numColumns) {
                if (numberOfItems % numColumns != 0) {
                    rows++;
                }
            } else {
                rows = 1;
            }

            // Sum the heights of as many items as there are rows
            for (int row = 0; row < rows; row++) {
                try {
                    // Each of the first rows items stands in for one row's height. An item whose
                    // view fails to build adds nothing.
                    View item = adapter.getView(row, null, this);
                    // Both specs of 0 mean MeasureSpec.UNSPECIFIED, so each item reports its
                    // preferred size.
                    item.measure(0, 0);
                    totalHeight += item.getMeasuredHeight();
                }
                catch (Exception e)
                {e.printStackTrace();}
            }

            // One spacing gap goes above, below and between the rows; for example, 3 rows with 8
            // px spacing add 32 px.
            totalHeight += (getVerticalSpacing() * (rows + 1));

            // Apply total height to the grid view
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = totalHeight;
            setLayoutParams(params);
            requestLayout();
            return true;
        }

        return false;
    }

    /**
     * Update list height.
     *
     * @return true, if successful
     */
    private boolean updateListHeight() {
        // We have the adapter set, method will add all heights of all items to find the final height
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            int numberOfItems = adapter.getCount();
            int totalHeight = 0;

            // Get all items heights
            for (int row = 0; row < numberOfItems; row++) {
                try {
                    View item = adapter.getView(row, null, this);
                    item.measure(0, 0);
                    totalHeight += item.getMeasuredHeight();
                }
                catch (Exception e)
                {e.printStackTrace();}
            }

            // setItems sets vertical spacing to 0 in list mode, so this adds nothing on that path.
            totalHeight += (getVerticalSpacing() * numberOfItems);

            // Apply total height to the grid view, at least the screen height
            float screenHeight = getPhoneheight();
            // Content shorter than the display is stretched to the display height; for example,
            // 900 px of rows on a 1920 px display gives 1920 px.
            if(totalHeight < screenHeight)totalHeight = (int) screenHeight;
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = totalHeight ;
            setLayoutParams(params);
            requestLayout();
            return true;
        }

        return false;
    }

    /**
     * Gets the phoneheight.
     *
     * @return the phoneheight
     */
    private float getPhoneheight() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Sets the on item clicked listener.
     *
     * @param listener the new on item clicked listener
     */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.itemClickListener = listener;
    }



    /**
     * The listener interface for receiving onItemClicked events.
     * The class that is interested in processing a onItemClicked
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's setOnItemClickedListener method. When
     * the onItemClicked event occurs, that object's appropriate
     * method is invoked.
     *
     */
    public interface OnItemClickedListener {

        /**
         * On item clicked.
         *
         * @param position the position
         */
        void onItemClicked(int position);

        /**
         * On wishlist clicked.
         *
         * @param position the position
         */
        void onWishlistClicked(int position);

        /**
         * On share clicked.
         *
         * @param position the position
         */
        void onShareClicked(int position);

        /**
         * On item removed.
         *
         * @param position the position
         */
        void onItemRemoved(int position);

        /**
         * On cart updated.
         *
         * @param product the product
         * @param optionsSelected whether every required option has a value
         */
        void onCartUpdated(Product2 product, boolean optionsSelected);
    }

    /**
     * Draws a separator line along the top of every child.
     *
     * @param canvas the canvas
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            int bottom = child.getBottom();
            int left = child.getLeft();
            int right = child.getRight();
            int top = child.getTop();
            // The 4 px stroke is centered on the child's top edge, so 2 px fall above it.
            Paint linePaint = new Paint();
            linePaint.setColor(0xFFECECEC);
            linePaint.setStrokeWidth(Math.round(4.0));
            canvas.drawLine(left, top, right, top, linePaint);
        }
        // The lines are drawn before super.dispatchDraw, so children paint over them where they
        // overlap.
        super.dispatchDraw(canvas);
    }
}
