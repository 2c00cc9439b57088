/*
 * Binds Product2 items to grid or list cells, with display flags taken from a JSON config and
 * static AppConstants settings. setProducts supplies the items and the layout style, and
 * applyConfig sets the flags. getView reuses or inflates a cell, then runs bindItem for text,
 * prices and image and bindPlusMinus for the quantity stepper, and fills an optional HTML first or
 * last cell. Tap handlers change a product's quantity in place, write stepper changes through
 * CartManager, show toasts and report to the ProductActionListener. selectedPosition marks the
 * single cell whose stepper is open, and changing it redraws the visible cells via
 * notifyDataSetChanged.
 */
package com.qualaro.widget.gridview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.model.AppConstants;
import com.qualaro.model.ProductOption;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductAdapter extends BaseAdapter {
    /**
     * Static, so one value is shared by every adapter instance. When it is above zero and
     * AppConstants.screenWidth is known, applyConfig derives the image height from it and replaces
     * any configured imageHeight: 0.5 on a 1080 px screen gives 540 px. bindItem also casts it to
     * int and passes it as the width to Glide's override.
     */
    public static float imageScale = -1.0f;
    /**
     * Set by setTextColors. primary colors the name, the selling price and the per-unit title,
     * secondary colors both struck-through retail prices, and subtitle colors the description
     * line.
     */
    private ColorStateList primaryTextColor;
    private ColorStateList secondaryTextColor;
    private ColorStateList subtitleTextColor;
    /**
     * Holds the caller's list itself, because setProducts assigns the reference. The quantity
     * handlers mutate these Product2 objects in place, so the caller sees the new quantities.
     */
    private List<Product2> products;
    private ProductActionListener actionListener;
    /**
     * "Grid" selects the flat template and the grid bindings. Any other value inflates the list
     * template, but bindItem runs its list-specific bindings only for exactly "List".
     */
    private String layoutStyle;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The most recent toast from showToast, kept so it can be cancelled when the next message
     * arrives.
     */
    private Toast toast;
    /**
     * Kept after applyConfig so getView can read the HTML strings of the first and last cells on
     * every bind. It stays null until applyConfig runs, and while it is null no HTML cell is
     * shown.
     */
    private JSONObject config;
    /**
     * Only one position can have its stepper open at a time. onTriggerCardClick sets it, and
     * clearSelection or a grid decrement to zero resets it.
     */
    private int selectedPosition = -1; // -1 means no item is expanded
    private boolean showDiscount = true;
    private boolean showMrp = true;
    /**
     * Target image height in pixels. The default 200 is used as is, while a configured imageHeight
     * is treated as dp and converted, and a positive imageScale overrides both. A value of zero or
     * less leaves the template's own height.
     */
    private Integer imageHeight = 200;
    /**
     * Applied to the name view only when above 1, so a value of 1 keeps the template's line
     * setting.
     */
    private Integer nameLineCount = 1;
    private boolean hidePlaceholderColor = true;
    private boolean htmlFirstCellEnabled = false;
    private boolean htmlLastCellEnabled = false;
    /**
     * When true, applyConfig forces showMrp off, and bindItem shows the struck-through price in
     * secondaryRetailPrice for discounted items.
     */
    private boolean verticalPriceDisplay = false;
    private boolean decimalDisabled = false;
    private boolean showPlusMinus = false;
    private boolean centerContents = false;
    private boolean showVendor = false;
    private boolean showSubtitle = false;
    private boolean showPerUnit = false;
    /**
     * true gives the product image no padding; false gives it 5 dp on every side.
     */
    private boolean removeImagePadding = true;
    /**
     * When false, both the discount badge and its height-matching view are removed from the cell.
     */
    private boolean showSecondaryDiscount = false;

    /**
     * Starts with an empty list so getCount returns 0 before setProducts is called. layoutStyle
     * stays null until then.
     */
    public ProductAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        products = new ArrayList<Product2>();
    }

    /**
     * Must be called before the first getView, which calls equals on layoutStyle. It does not
     * notify observers, so the caller must trigger the redraw. Recycled views keep the holder of
     * the template they were inflated from, so changing the style affects only newly inflated
     * cells.
     */
    public void setProducts(List<Product2> products, String layoutStyle) {
        this.products = products;
        this.layoutStyle = layoutStyle;
    }

    /**
     * Only keys present in config change a field, and absent ones keep their current value, so
     * repeated calls layer on each other. A wrong-typed value throws inside the try, and the catch
     * then skips every key after it in this order. The final showMrp override and the stored
     * config still apply in that case.
     */
    public void applyConfig(JSONObject config) {
        try {
            // "showMrp" is read whenever "showDiscount" exists; without it showMrp keeps its value.
            if (config.has("showDiscount")) {
                this.showDiscount = config.getBoolean("showDiscount");
                this.showMrp = config.optBoolean("showMrp", this.showMrp);
            }
            if (config.has("nameLineCount")) {
                this.nameLineCount = config.getInt("nameLineCount");
            }
            // Read after nameLineCount, so when both keys exist this one wins.
            if (config.has("namesLines")) {
                this.nameLineCount = config.getInt("namesLines");
            }
            // The configured value is in dp: 150 becomes dpToPx(150) pixels.
            if (config.has("imageHeight")) {
                this.imageHeight = config.getInt("imageHeight");
                this.imageHeight = AppUtils.dpToPx(this.imageHeight);
            }
            // Runs on every call whether or not the key is present, so a positive scale with a
            // known screen width replaces the configured height.
            if (imageScale > 0 && AppConstants.screenWidth > 0) {
                this.imageHeight = (int) (imageScale * AppConstants.screenWidth);
            }
            if (config.has("hide_placeholder_color")) {
                this.hidePlaceholderColor = config.getBoolean("hide_placeholder_color");
            }
            if (config.has("vertical_price_display")) {
                this.verticalPriceDisplay = config.getBoolean("vertical_price_display");
            }
            if (config.has("decimal_disabled")) {
                this.decimalDisabled = config.getBoolean("decimal_disabled");
            }
            // These two keys write static AppConstants fields, so they change the behaviour of
            // every adapter, not just this one.
            if (config.has("outOfStockImage")) {
                AppConstants.showOutOfStockImage = config.getBoolean("outOfStockImage");
            }
            if (config.has("hideOutOfStock")) {
                AppConstants.hideOutOfStock = config.getBoolean("hideOutOfStock");
            }
            if (config.has("show_plus_minus")) {
                this.showPlusMinus = config.getBoolean("show_plus_minus");
            }
            if (config.has("show_vendor")) {
                this.showVendor = config.getBoolean("show_vendor");
            }
            if (config.has("center_contents")) {
                this.centerContents = config.getBoolean("center_contents");
            }
            if (config.has("show_subtitle")) {
                this.showSubtitle = config.getBoolean("show_subtitle");
            }
            if (config.has("show_per_unit")) {
                this.showPerUnit = config.getBoolean("show_per_unit");
            }
            if (config.has("remove_image_padding")) {
                this.removeImagePadding = config.getBoolean("remove_image_padding");
            }

            // Needs both a first_cell and a last_cell object, each with an enabled flag. If
            // last_cell is missing, the first flag is already set when the exception skips
            // show_secondary_discount.
            if (config.has("html_cell")) {
                this.htmlFirstCellEnabled = config.getJSONObject("html_cell").getJSONObject("first_cell").getBoolean("enabled");
                this.htmlLastCellEnabled = config.getJSONObject("html_cell").getJSONObject("last_cell").getBoolean("enabled");
            }

            if (config.has("show_secondary_discount")) {
                this.showSecondaryDiscount = config.getBoolean("show_secondary_discount");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the try so it holds even when parsing stops early. With vertical display
        // the struck-through price goes to secondaryRetailPrice, and this keeps the inline
        // retailPrice hidden.
        if (verticalPriceDisplay) {
            showMrp = false;
        }
        // Stored even when parsing failed, so getView's HTML lookup still sees the object.
        this.config = config;
    }

    /**
     * The colors are read on each bindItem, so a call made after cells are shown takes effect when
     * those cells are next bound.
     */
    void setTextColors(ColorStateList primary, ColorStateList subtitle, ColorStateList secondary, ColorStateList background) {
        this.primaryTextColor = primary;
        this.subtitleTextColor = subtitle;
        this.secondaryTextColor = secondary;
    }

    // ---------- ADAPTER CORE METHODS ----------

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when the list changes
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated only when there is none to reuse. The ViewHolder stored as its tag
        // saves repeated findViewById calls on later binds.
        if (convertView == null) {
            if (layoutStyle.equals("Grid")) {
                // Grid holders leave list-only fields such as listQuantityText, discountLayout and
                // optionsSpinner null.
                convertView = inflater.inflate(R.layout.template_product_flat, null);
                holder = new ViewHolder();
                holder.productName = convertView.findViewById(R.id.product_text);
                holder.image = convertView.findViewById(R.id.product_image);
                holder.sellingPrice = convertView.findViewById(R.id.selling_price);
                holder.retailPrice = convertView.findViewById(R.id.retail_price);
                holder.secondaryRetailPrice = convertView.findViewById(R.id.secondary_retail_price);
                holder.vendorText = convertView.findViewById(R.id.vendor_text);
                holder.selectedOptionTitle = convertView.findViewById(R.id.selected_option_title_text);
                holder.subtitleText = convertView.findViewById(R.id.subtitle_text);
                holder.priceLayout = convertView.findViewById(R.id.price_layout);
                holder.productNameLayout = convertView.findViewById(R.id.product_name_layout);
                holder.gridQuantityText = convertView.findViewById(R.id.quantity_text);
                holder.discountText = convertView.findViewById(R.id.discount_textview);
                holder.alternateDiscountText = convertView.findViewById(R.id.alternate_discount_textview);
                holder.heightMatcherText = convertView.findViewById(R.id.height_matcher_textview);
                holder.quickCartLayout = convertView.findViewById(R.id.quick_cart_layout);
                holder.quickWishLayout = convertView.findViewById(R.id.quick_wish_layout);
                holder.quickShareLayout = convertView.findViewById(R.id.quick_share_layout);
                holder.productLayout = convertView.findViewById(R.id.product_layout);
                holder.parentLayout = convertView.findViewById(R.id.parent);
                holder.outOfStockLayout = convertView.findViewById(R.id.outofstock_layout);
                holder.outOfStockText = convertView.findViewById(R.id.outofstock_text);
                holder.htmlCellLayout = convertView.findViewById(R.id.htmlcell_layout);
                holder.htmlCellContent = convertView.findViewById(R.id.htmlcell_content);
                holder.triggerPlusImage = convertView.findViewById(R.id.trigger_plus_imageview);
                holder.plusIv = convertView.findViewById(R.id.plusiv);
                holder.minusIv = convertView.findViewById(R.id.minusiv);
                holder.minusPlusLayout = convertView.findViewById(R.id.minus_plus_layout);
                holder.plusMinusTriggerLayout = convertView.findViewById(R.id.plus_minus_trigger_layout);
                holder.minusContainer = convertView.findViewById(R.id.minus_container);
                holder.plusContainer = convertView.findViewById(R.id.plus_container);
                holder.triggerCardView = convertView.findViewById(R.id.trigger_card_view);
                holder.triggerQuantityText=convertView.findViewById(R.id.trigger_quantity_textview);
                convertView.setTag(holder);
            } else {
                // List holders leave grid-only fields such as gridQuantityText,
                // triggerQuantityText, productLayout and plusMinusTriggerLayout null.
                convertView = inflater.inflate(R.layout.template_product_list, null);
                holder = new ViewHolder();
                holder.productName = convertView.findViewById(R.id.product_text);
                holder.image = convertView.findViewById(R.id.product_image);
                holder.sellingPrice = convertView.findViewById(R.id.selling_price);
                holder.retailPrice = convertView.findViewById(R.id.retail_price);
                holder.discountLayout = convertView.findViewById(R.id.discount_layout);
                holder.selectedOptionText = convertView.findViewById(R.id.selected_option_textview);
                holder.spinnerLayout = convertView.findViewById(R.id.spinner_layout);
                holder.optionsSpinner = convertView.findViewById(R.id.options_spinner);
                holder.discountText = convertView.findViewById(R.id.discount_textview);
                holder.parentLayout = convertView.findViewById(R.id.parent);
                holder.variantsListView = convertView.findViewById(R.id.variants_listview);
                holder.plusIv = convertView.findViewById(R.id.plus_iv);
                holder.minusIv = convertView.findViewById(R.id.minus_iv);
                holder.listQuantityText = convertView.findViewById(R.id.quantity);
                holder.minusPlusLayout = convertView.findViewById(R.id.plus_minus_layout);
                holder.addToCartLayout = convertView.findViewById(R.id.add_to_cart_layout);
                // bindItem and the HTML cell also use these views of the grid template.
                holder.secondaryRetailPrice = convertView.findViewById(R.id.secondary_retail_price);
                holder.vendorText = convertView.findViewById(R.id.vendor_text);
                holder.selectedOptionTitle = convertView.findViewById(R.id.selected_option_title_text);
                holder.subtitleText = convertView.findViewById(R.id.subtitle_text);
                holder.productNameLayout = convertView.findViewById(R.id.product_name_layout);
                holder.alternateDiscountText = convertView.findViewById(R.id.alternate_discount_textview);
                holder.heightMatcherText = convertView.findViewById(R.id.height_matcher_textview);
                holder.htmlCellLayout = convertView.findViewById(R.id.htmlcell_layout);
                holder.htmlCellContent = convertView.findViewById(R.id.htmlcell_content);
                holder.optionsSpinner.setTag(-1);
                convertView.setTag(holder);
            }
        } else {
            // Reuses the holder set when the view was inflated, which assumes the view came from
            // the current layout style.
            holder = (ViewHolder) convertView.getTag();
        }
        // bindItem first hides the HTML cell. A recycled view that showed it at another position
        // is reset before the block below shows it again for position 0 or the last position.
        bindItem(holder, position);
        bindPlusMinus(holder, position); // Bind plus/minus logic

        // Handle HTML cell logic
        try{
            if (config != null && config.has("html_cell")) {
                try {
                    // Position 0 wins when both cells are enabled and there is only one product,
                    // because the last-cell branch is an else.
                    if (htmlFirstCellEnabled && position == 0) {
                        String htmlText = config.getJSONObject("html_cell").getJSONObject("first_cell").getString("html");
                        // The viewport meta tag makes the WebView lay the snippet out at device
                        // width at scale 1.
                        htmlText = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " + htmlText;
                        holder.htmlCellLayout.setVisibility(View.VISIBLE);
                        holder.htmlCellContent.loadData(htmlText, "text/html", "utf-8");
                        // A tap on the HTML cell reports the cell's position to onItemClick. This
                        // is the only listener call that checks for a null listener first.
                        holder.htmlCellLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (actionListener != null) {
                                    actionListener.onItemClick(position);
                                }
                            }
                        });
                    } else if (htmlLastCellEnabled && position == products.size() - 1) {
                        String htmlText = config.getJSONObject("html_cell").getJSONObject("last_cell").getString("html");
                        htmlText = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " + htmlText;
                        holder.htmlCellLayout.setVisibility(View.VISIBLE);
                        holder.htmlCellContent.loadData(htmlText, "text/html", "utf-8");
                        holder.htmlCellLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (actionListener != null) {
                                    actionListener.onItemClick(position);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    // ---------- ITEM BINDING ----------

    private void bindItem(final ViewHolder holder, final int position) {
        holder.htmlCellLayout.setVisibility(View.GONE);
        final Product2 product = products.get(position);

        // Create fade-in and fade-out animations
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(300);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(300);
        fadeOut.setDuration(300);

        // Create an animation set
        final AnimationSet textAnimationSet = new AnimationSet(false);

        if (layoutStyle.equals("Grid")) {

            // The out-of-stock overlay views are toggled only when
            // AppConstants.showOutOfStockImage is on. Otherwise this method leaves them as they
            // are.
            if (AppConstants.showOutOfStockImage) {
                if (!product.isInStock()) {
                    holder.outOfStockLayout.setVisibility(View.VISIBLE);
                    holder.outOfStockText.setVisibility(View.VISIBLE);
                } else {
                    holder.outOfStockLayout.setVisibility(View.GONE);
                    holder.outOfStockText.setVisibility(View.GONE);
                }
            }
            // Listeners are assigned again on every bind, so a recycled view acts on the product
            // and position it now shows.
            holder.quickCartLayout.setOnClickListener(v -> onAddToCartClick(product, v));
            holder.quickWishLayout.setOnClickListener(v -> onWishlistClick(position, v));
            holder.quickShareLayout.setOnClickListener(v -> onShareClick(position, v));

            String quantityText = Integer.toString(product.getQuantity());
            holder.gridQuantityText.setText(quantityText);
            holder.triggerQuantityText.setText(quantityText);
        } else if (layoutStyle.equals("List")) {
            holder.listQuantityText.setText(product.getQuantity().toString());
            // Setting any click listener makes a view clickable. Taps on the quantity text are
            // therefore consumed there instead of reaching parentLayout's item click.
            holder.listQuantityText.setOnClickListener(ProductAdapter::onNoOpTap);

            holder.plusIv.setOnClickListener(v -> onListAddClick(product, holder, v));
            holder.minusIv.setOnClickListener(v -> onListRemoveClick(product, holder, position, v));

            // For the same reason as the quantity text, this keeps taps on the discount area from
            // opening the item.
            holder.discountLayout.setOnClickListener(ProductAdapter::onNoOpClick);

            // Products with at least one option show the add-to-cart layout. Products without
            // options show the plus/minus stepper directly.
            if (product.getOptions().size() > 0) {
                holder.addToCartLayout.setVisibility(View.VISIBLE);
                holder.minusPlusLayout.setVisibility(View.GONE);
            } else {
                holder.addToCartLayout.setVisibility(View.GONE);
                holder.minusPlusLayout.setVisibility(View.VISIBLE);
            }
            holder.listQuantityText.setText(product.getQuantity().toString());
            holder.selectedOptionText.setVisibility(View.GONE);
            holder.spinnerLayout.setVisibility(View.GONE);
        }

        if (centerContents) {
            holder.productNameLayout.setGravity(Gravity.CENTER);
        } else {
            holder.productNameLayout.setGravity(Gravity.LEFT);
        }

        if (showVendor) {
            holder.vendorText.setVisibility(View.VISIBLE);
            holder.vendorText.setText(product.getVendor());
            holder.vendorText.setTextColor(Color.parseColor(AppConstants.vendorTextColor));
        } else {
            holder.vendorText.setVisibility(View.GONE);
        }

        if (showSubtitle) {
            holder.subtitleText.setVisibility(View.VISIBLE);
            // Jsoup strips the description's markup down to plain text: "<p>Fresh <b>milk</b></p>"
            // becomes "Fresh milk".
            String htmlText = org.jsoup.Jsoup.parse(product.getDescription()).text();
            holder.subtitleText.setText(htmlText);
            holder.subtitleText.setTextColor(subtitleTextColor);
        } else {
            holder.subtitleText.setVisibility(View.GONE);
        }

        if (showPerUnit) {
            holder.selectedOptionTitle.setVisibility(View.VISIBLE);
            // A selected option title of "kg" shows as "PER KG".
            holder.selectedOptionTitle.setText("PER " + product.getSelectedOptionTitle().toUpperCase());
            holder.selectedOptionTitle.setTextColor(primaryTextColor);
        } else {
            holder.selectedOptionTitle.setVisibility(View.GONE);
        }

        holder.productName.setTextColor(primaryTextColor);
        holder.retailPrice.setTextColor(secondaryTextColor);
        holder.secondaryRetailPrice.setTextColor(secondaryTextColor);
        holder.sellingPrice.setTextColor(primaryTextColor);

        holder.productName.setText(product.getName());
        if (nameLineCount > 1) {
            holder.productName.setLines(nameLineCount);
        }
        // Taps on the cell body open the item through the listener, in both styles.
        holder.parentLayout.setOnClickListener(v -> onItemClick(position, v));

        // Price visibility is settled in layers, and later steps win. First comes the retail
        // branch below, then the showMrp, showDiscount and showSecondaryDiscount overrides, then
        // the zero-price check.
        if (product.getSellingPrice() != null) {
            holder.sellingPrice.setVisibility(View.VISIBLE);
            holder.sellingPrice.setText(PriceFormatter.formatPriceOptionalDecimals(product.getSellingPrice(), this.decimalDisabled));
        }
        if (product.getRetailPrice() != null) {
            // A zero selling price hides every price view. heightMatcherText turns INVISIBLE
            // rather than GONE, so it still takes up its space.
            if (product.getSellingPrice().floatValue() == 0) {
                holder.retailPrice.setVisibility(View.GONE);
                holder.sellingPrice.setVisibility(View.GONE);
                holder.discountText.setVisibility(View.GONE);
                holder.alternateDiscountText.setVisibility(View.GONE);
                holder.heightMatcherText.setVisibility(View.INVISIBLE);
                holder.secondaryRetailPrice.setVisibility(View.GONE);
            } else if (product.getRetailPrice().equals(product.getSellingPrice()) || product.getRetailPrice() < product.getSellingPrice()) {
                // There is no discount when the retail price equals or is below the selling price.
                // In each branch exactly one of alternateDiscountText and heightMatcherText
                // occupies space.
                holder.retailPrice.setVisibility(View.GONE);
                holder.discountText.setVisibility(View.GONE);
                holder.alternateDiscountText.setVisibility(View.GONE);
                holder.heightMatcherText.setVisibility(View.INVISIBLE);
                holder.secondaryRetailPrice.setVisibility(View.GONE);
            } else {
                holder.retailPrice.setVisibility(View.VISIBLE);
                holder.discountText.setVisibility(View.VISIBLE);
                holder.alternateDiscountText.setVisibility(View.VISIBLE);
                holder.heightMatcherText.setVisibility(View.GONE);
                // The secondary struck-through price appears only in vertical price display.
                // Otherwise this branch leaves its visibility unchanged.
                if(verticalPriceDisplay){
                    holder.secondaryRetailPrice.setVisibility(View.VISIBLE);
                }
                holder.retailPrice.setText(PriceFormatter.formatPriceOptionalDecimals(product.getRetailPrice(), this.decimalDisabled));
                holder.retailPrice.setPaintFlags(holder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.secondaryRetailPrice.setText(PriceFormatter.formatPriceOptionalDecimals(product.getRetailPrice(), this.decimalDisabled));
                // Takes its flags from retailPrice, which has just been given the strike-through
                // flag, so both prices are struck through.
                holder.secondaryRetailPrice.setPaintFlags(holder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // Computes the percentage off retail: a retail price of 200 and a selling price of
                // 150 give (50 / 200) * 100 = 25, which formatDiscount turns into the label.
                float discount = ((product.getRetailPrice() - product.getSellingPrice()) / product.getRetailPrice()) * 100.0f;
                holder.discountText.setText(PriceFormatter.formatDiscount(discount));
                // The five spaces on each side widen the badge, so more of its colored background
                // shows around the text.
                holder.alternateDiscountText.setText("     " + PriceFormatter.formatDiscount(discount) + "     ");
            }
            // The badge background is tinted according to the drawable type the template supplies.
            // A discount color that fails to parse is caught here, and the previous colors stay.
            try {
                holder.discountText.setTextColor(Color.parseColor(AppConstants.discountColor));
                holder.alternateDiscountText.setTextColor(Color.WHITE);
                Drawable background = holder.alternateDiscountText.getBackground();
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable) background).getPaint().setColor(Color.parseColor(AppConstants.discountColor));
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(Color.parseColor(AppConstants.discountColor));
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(Color.parseColor(AppConstants.discountColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!showMrp) {
            holder.retailPrice.setVisibility(View.GONE);
        }
        if (!showDiscount) {
            holder.discountText.setVisibility(View.GONE);
        }

        if(!showSecondaryDiscount){
            holder.alternateDiscountText.setVisibility(View.GONE);
            holder.heightMatcherText.setVisibility(View.GONE);
        }

        // Applies even when the retail price is null, in which case the branch above is skipped.
        if (product.getSellingPrice().floatValue() == 0) {
            holder.sellingPrice.setVisibility(View.GONE);
        }
        try {
            // An empty URL loads the no_image drawable and skips the height, scale type, padding
            // and Glide settings below.
            if (product.getImageUrl().length() == 0) {
                ImageLoader.with(context).load(R.drawable.no_image).into(holder.image);
            } else {
                // Writes the height straight into the view's existing layout params.
                if (imageHeight > 0) {
                    holder.image.getLayoutParams().height = imageHeight;
                }
                // AppConstants.cropImages chooses between filling the view by cropping and fitting
                // the whole image inside it.
                if (AppConstants.cropImages) {
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                int px = AppUtils.dpToPx(5.0);
                if (removeImagePadding) {
                    px = 0;
                }
                holder.image.setPadding(px, px, px, px);

                // hidePlaceholderColor decides which drawable AppUtils returns as the placeholder
                // shown until the image arrives.
                Drawable placeholder = AppUtils.getBackgroundDrawable(context, hidePlaceholderColor);

                // Caches with DiskCacheStrategy.ALL and requests HIGH priority. The override size
                // is the int cast of imageScale as width and imageHeight as height.
                RequestOptions options = new RequestOptions()
                        .override((int) imageScale, imageHeight)
                        .centerCrop()
                        .placeholder(placeholder)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH).dontAnimate().dontTransform();

                Glide.with(context)
                        .load(product.getImageUrl()).transition(DrawableTransitionOptions.withCrossFade())
                        .apply(options)
                        .into(holder.image);
            }
        } catch (Exception ex) {
            // Any exception while setting up the image, such as a null URL, is logged here.
            Log.e("Error", ex.getMessage());
        }
    }

    // ---------- ACTION HANDLERS ----------

    private void onAddToCartClick(Product2 product, View v) {
        // The click is not gated on options here. The listener receives the result of
        // allOptionsSelected as its second argument.
        actionListener.onAddToCart(product, allOptionsSelected(product));
    }

    private void onWishlistClick(int position, View v) {
        actionListener.onWishlist(position);
    }

    private void onShareClick(int position, View v) {
        actionListener.onShare(position);
    }

    /**
     * List-style plus. A false result from increaseQuantity is reported as the getMaxQuantity
     * limit, and the listener hears only of a successful increase. No CartManager call is made
     * here.
     */
    private void onListAddClick(Product2 product, ViewHolder holder, View v) {
        if (allOptionsSelected(product)) {
            if (product.increaseQuantity()) {
                holder.listQuantityText.setText(product.getQuantity().toString());
                actionListener.onAddToCart(product, allOptionsSelected(product));
            } else {
                Toast.makeText(context, "You can add only " + product.getMaxQuantity() + " item to the cart", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Kindly select the required option and add to cart", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * List-style minus. The listener is told only when the quantity reaches 0, through
     * onItemRemoved. A decrement that leaves units only updates the text, and a failed
     * decreaseQuantity does nothing.
     */
    private void onListRemoveClick(Product2 product, ViewHolder holder, int position, View v) {
        if (allOptionsSelected(product)) {
            if (product.decreaseQuantity()) {
                holder.listQuantityText.setText(product.getQuantity().toString());
                if (product.getQuantity() == 0) {
                    actionListener.onItemRemoved(position);
                }
            }
        } else {
            Toast.makeText(context, "Kindly select the required option and add to cart", Toast.LENGTH_SHORT).show();
        }
    }

    private void onItemClick(int position, View v) {
        actionListener.onItemClick(position);
    }

    /**
     * Returns false at the first required option that has no selected value. Optional options, and
     * products with no options, pass. Example: a required size set to M plus an unset optional
     * gift wrap gives true.
     */
    private boolean allOptionsSelected(Product2 product) {
        for (ProductOption option : product.getOptions()) {
            if (option.getSelectedValue() == null && !option.isOptional()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Open state: the product area dims to half opacity behind the visible stepper.
     */
    private void showQuantityControls(ViewHolder holder) {
        holder.productLayout.setAlpha(0.5f);
        holder.minusPlusLayout.setVisibility(View.VISIBLE);
        holder.plusMinusTriggerLayout.setVisibility(View.GONE);
    }

    /**
     * Closed state, the inverse of showQuantityControls: full opacity, stepper hidden, trigger
     * shown.
     */
    private void showTriggerButton(ViewHolder holder) {
        holder.productLayout.setAlpha(1);
        holder.minusPlusLayout.setVisibility(View.GONE);
        holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after bindItem on every bind. An exception at any step is caught, and the remaining
     * steps of this binding are skipped.
     */
    private void bindPlusMinus(final ViewHolder holder, int position) {
        try {
            final Product2 product = products.get(position);
            // With the stepper disabled, only the trigger is hidden and the stepper's own
            // visibility is left unchanged.
            if (!showPlusMinus) {
                holder.plusMinusTriggerLayout.setVisibility(View.GONE);
                return;
            }
            // Refresh the quantity views
            updateQuantityViews(holder, product);
            holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            holder.triggerCardView.setCardBackgroundColor(Color.parseColor(AppConstants.primaryColor));
            // MULTIPLY with the primary color tints the plus and minus icons to match the trigger
            // card.
            holder.plusIv.setColorFilter(Color.parseColor(AppConstants.primaryColor), PorterDuff.Mode.MULTIPLY);
            holder.minusIv.setColorFilter(Color.parseColor(AppConstants.primaryColor), PorterDuff.Mode.MULTIPLY);
            holder.productLayout.setAlpha(1);
            // updateQuantityViews ran first, and this choice overrides the stepper and trigger
            // visibility it set. Only the cell at selectedPosition opens its stepper; every other
            // bound cell shows the trigger.
            if (position == selectedPosition) {
                showQuantityControls(holder);
            } else {
                showTriggerButton(holder);
            }
            holder.plusMinusTriggerLayout.setOnClickListener(v -> onTriggerCardClick(product, holder, position, v));
            // A tap on minusPlusLayout itself closes the stepper by clearing the selection.
            holder.minusPlusLayout.setOnClickListener(this::clearSelection);
            holder.minusContainer.setOnClickListener(v -> onMinusContainerClick(product, position, holder, v));
            holder.plusContainer.setOnClickListener(v -> onPlusContainerClick(holder, product, v));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A first tap on a product with quantity 0 tries to add one unit before opening. Either way
     * this position becomes the open one, and notifyDataSetChanged rebinds the visible cells so
     * the previously open cell closes.
     */
    private void onTriggerCardClick(Product2 product, ViewHolder holder, int position, View v) {
        try {
            if (product.quantity == 0) {
                addOrUpdateCart(holder, product);
            }
            selectedPosition = position;
            notifyDataSetChanged();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the selection to -1, then redraws so every cell shows its trigger again.
     */
    private void clearSelection(View v) {
        try {
            selectedPosition = -1;
            notifyDataSetChanged();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, with no toast, when a required option is unset or decreaseQuantity returns
     * false. At 0 the cell closes and the item leaves the listener and CartManager. Otherwise the
     * cart is updated and onAddToCart is called. Example: 3 units become 2, and the toast reads
     * "You have 2 units of this product".
     */
    private void onMinusContainerClick(Product2 product, int position, ViewHolder holder, View v) {
        try {
            if (allOptionsSelected(product) && product.decreaseQuantity()) {
            if (product.getQuantity() == 0) {
                selectedPosition = -1;
                notifyDataSetChanged();
                actionListener.onItemRemoved(position);
                CartManager.removeCartItem(product);
                showToast(LanguageUtils.translateOrDefault("static_key_toast_remove_cart", "Product is removed from cart"));
            } else if (product.getQuantity() != 0) {
                CartManager.updateProduct(product);
                actionListener.onAddToCart(product, allOptionsSelected(product));
                showToast(LanguageUtils.translateOrDefault("static_key_toast_update_cart", "You have {{count}} units of this product").replace("{{count}}", product.quantity.toString()));
            }
                // Runs after both branches, so the minus icon switches to the delete icon when one
                // unit remains.
                updateQuantityViews(holder, product);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void onPlusContainerClick(ViewHolder holder, Product2 product, View v) {
        addOrUpdateCart(holder, product);
    }

    /**
     * Does nothing, without a toast, while a required option is missing. A false increaseQuantity
     * means the limit was reached and only the stock toast is shown. The listener is called even
     * when addToCart returns false.
     */
    private void addOrUpdateCart(ViewHolder holder, Product2 product) {
        try {
            if (allOptionsSelected(product)) {
                if (product.increaseQuantity()) {
                    // Chooses update over add by looking the product up in the application's
                    // cartDatabase. A product already in the cart gets its quantity updated
                    // instead of being added again.
                    if (CartManager.isProductInCart(product, MyApplication.getInstance().cartDatabase)) {
                        CartManager.updateProduct(product);
                        showToast(LanguageUtils.translateOrDefault("static_key_toast_update_cart", "You have {{count}} units of this product").replace("{{count}}", product.quantity.toString()));
                    } else {
                        boolean result = CartManager.addToCart(product, MyApplication.getInstance().cartDatabase);
                        // The add toast appears only when CartManager reports success.
                        if (result)
                            showToast(LanguageUtils.translateOrDefault("static_key_toast_add_cart", "Product has been added to your Cart"));
                    }
                    // Refreshes the counts on both the update path and the add path.
                    updateQuantityViews(holder, product);
                    actionListener.onAddToCart(product, allOptionsSelected(product));
                } else {
                    showToast(LanguageUtils.translateOrDefault("static_key_toast_no_stock", "Limited stock available. Please use our search for more products"));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the count to both quantity texts, and a positive count replaces the trigger's plus
     * image with the number. At 0 it also closes the stepper and returns the product area to full
     * opacity.
     */
    private void updateQuantityViews(ViewHolder holder, Product2 product) {

        try {
            String quantityText = Integer.toString(product.getQuantity());
            // Update quantity views
            holder.gridQuantityText.setText(quantityText);
            holder.triggerQuantityText.setText(quantityText);
            if (product.quantity > 0) {
                holder.triggerQuantityText.setVisibility(View.VISIBLE);
                holder.triggerPlusImage.setVisibility(View.GONE);
            } else {
                holder.triggerQuantityText.setVisibility(View.GONE);
                holder.triggerPlusImage.setVisibility(View.VISIBLE);
            }
            // Handle UI updates based on product quantity
            if (product.getQuantity() == 0) {
                // Enable trigger layout
                holder.productLayout.setAlpha(1);
                holder.minusPlusLayout.setVisibility(View.GONE);
                holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            } else if (product.getQuantity() != 0) {
                // Show quantity text
                holder.triggerQuantityText.setVisibility(View.VISIBLE);
                holder.triggerPlusImage.setVisibility(View.GONE);
            }
            //Update the minus icon accordingly
            if (product.getQuantity() == 1) {
                // At exactly 1 the minus shows the delete icon, because the next decrement takes
                // the quantity to 0 and removes the item. Counts of 0 and of 2 or more show the
                // plain minus.
                holder.minusIv.setImageDrawable(context.getDrawable(R.drawable.delete_line_icon));
            } else {
                holder.minusIv.setImageDrawable(context.getDrawable(R.drawable.minus_line_icon));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the previous toast makes rapid taps replace the message instead of queueing one
     * toast per tap.
     */
    private void showToast(String message) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------- LISTENERS ----------

    public void setActionListener(ProductActionListener actionListener) {
        // Must be called before any cell is tapped, because every handler except the HTML cell's
        // calls the listener directly.
        this.actionListener = actionListener;
    }

    /**
     * onAddToCart receives the result of allOptionsSelected.
     */
    public interface ProductActionListener {
        /**
         * Called for taps on a cell body or on the HTML first or last cell.
         */
        void onItemClick(int position);

        /**
         * Called from the grid quick-cart button, a successful list plus, a grid decrement that
         * leaves units, and every successful grid increment.
         */
        void onAddToCart(Product2 product, boolean optionsSelected);

        /**
         * Called when a list or grid minus brings the quantity to 0.
         */
        void onItemRemoved(int position);

        /**
         * Called only from the grid quick-share button.
         */
        void onShare(int position);

        /**
         * Called only from the grid quick-wishlist button.
         */
        void onWishlist(int position);
    }

    /**
     * Holds the views of one inflated cell. Which fields are filled depends on the template chosen
     * in getView, and the rest stay null.
     */
    static class ViewHolder {
        FontTextView productName;
        ImageView image;
        FontTextView sellingPrice;
        FontTextView retailPrice;
        FontTextView secondaryRetailPrice;
        FontTextView vendorText;
        FontTextView subtitleText;
        FontTextView selectedOptionTitle;
        FontTextView discountText;
        FontTextView alternateDiscountText;
        FontTextView heightMatcherText;
        FrameLayout spinnerLayout;
        FrameLayout discountLayout;
        MaterialSpinner optionsSpinner;
        FrameLayout parentLayout;
        FrameLayout addToCartLayout;
        LinearLayout quickCartLayout;
        LinearLayout quickWishLayout;
        LinearLayout quickShareLayout;
        LinearLayout priceLayout;
        LinearLayout productNameLayout;
        ListView variantsListView;
        FontTextView listQuantityText;
        FontTextView selectedOptionText;
        LinearLayout productLayout;
        FrameLayout outOfStockLayout;
        FontTextView outOfStockText;
        LinearLayout htmlCellLayout;
        WebView htmlCellContent;
        FontTextView gridQuantityText;
        boolean expanded = false;
        LinearLayout minusPlusLayout;
        FrameLayout plusMinusTriggerLayout;
        FrameLayout minusContainer;
        FrameLayout plusContainer;
        ImageView plusIv;
        ImageView minusIv;
        ImageView triggerPlusImage;
        FontTextView triggerQuantityText;
        CardView triggerCardView;
    }

    /**
     * Do-nothing click targets. Registering them makes a view clickable, so it takes taps away
     * from parentLayout.
     */
    private static void onNoOpTap(View v) {}
    private static void onNoOpClick(View v) {}

}
