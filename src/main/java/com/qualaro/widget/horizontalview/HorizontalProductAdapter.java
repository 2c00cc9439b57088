/*
 * Binds a list of Product2 items into fixed-width product cards in a RecyclerView. Each card shows
 * the name, an optional vendor, subtitle and per-unit label, prices with a struck-through retail
 * price and a discount percentage, and an image loaded with Glide. Display flags are read once
 * from an optional JSONObject in the constructor, and text colors come from setTextColors. When
 * plus/minus is enabled, each card gets a trigger that adds a first unit and opens a quantity
 * stepper; selectedIndex marks the single open card, and each selection change redraws every card
 * through notifyDataSetChanged. Quantity changes go through Product2, are stored through
 * CartManager and are reported to the CartActionListener set with setActionListener.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.model.AppConstants;
import com.qualaro.model.ProductOption;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HorizontalProductAdapter
        extends RecyclerView.Adapter<HorizontalProductAdapter.ProductViewHolder> {
    /**
     * Used for Glide requests, toasts and drawable lookups in every bind and click handler.
     */
    Context context;
    /**
     * Holds the caller's list itself, so getItemCount and every position lookup follow whatever
     * that list contains at the time.
     */
    private List<Product2> products = new ArrayList<>();
    /**
     * Defaults used when the constructor gets no options or a key is missing; the constructor is
     * the only place these flags change.
     */
    private boolean showDiscount = false, verticalPriceDisplay = false, showPlusMinus = false,
            centerContents = false, showVendor = false, showSubtitle = false,
            showOptionTitle = false, showSecondaryDiscount = false,
            showMrp = true, decimalDisabled = false, hidePlaceholderColor = true;
    /**
     * Set only by setTextColors; until that call they are null when bind passes them to
     * setTextColor.
     */
    private ColorStateList secondaryColor, selectedTitleColor, subtitleColor;
    /**
     * Passed to setLines on each name, so every card reserves the same name height.
     */
    private Integer nameLines = 1;
    /**
     * Position of the one card whose quantity stepper is open, or -1 when no card has it open.
     */
    private int selectedIndex = -1;
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        FontTextView productName, sellingPrice, secondaryRetailPrice, retailPrice, discountText,
                quantityText, vendorText, subtitleText, optionTitleText,
                alternateDiscountText, heightMatcherText, triggerQuantityText;
        ImageView productImage, plusImage, minusImage, triggerPlusImage;
        FrameLayout parent, minusContainer, plusContainer, plusMinusTriggerLayout;
        Boolean imageLoaded = false;
        LinearLayout productLayout, minusPlusLayout, nameLayout, priceLayout;
        CardView triggerCardView;

        public ProductViewHolder(View v) {
            super(v);
            productName = v.findViewById(R.id.product_text);
            productImage = v.findViewById(R.id.product_image);
            parent = v.findViewById(R.id.parent);
            sellingPrice = v.findViewById(R.id.selling_price);
            secondaryRetailPrice = v.findViewById(R.id.secondary_retail_price);
            retailPrice = v.findViewById(R.id.retail_price);
            discountText = v.findViewById(R.id.discount_textview);
            quantityText = v.findViewById(R.id.quantity_text);
            vendorText = v.findViewById(R.id.vendor_text);
            productLayout = v.findViewById(R.id.product_layout);
            nameLayout = v.findViewById(R.id.product_name_layout);
            priceLayout = v.findViewById(R.id.price_layout);
            subtitleText = v.findViewById(R.id.subtitle_text);
            optionTitleText = v.findViewById(R.id.selected_option_title_text);
            alternateDiscountText =
                    v.findViewById(R.id.alternate_discount_textview);
            heightMatcherText = v.findViewById(R.id.height_matcher_textview);
            triggerPlusImage = v.findViewById(R.id.trigger_plus_imageview);
            plusImage = v.findViewById(R.id.plusiv);
            minusImage = v.findViewById(R.id.minusiv);
            minusPlusLayout = v.findViewById(R.id.minus_plus_layout);
            plusMinusTriggerLayout = v.findViewById(R.id.plus_minus_trigger_layout);
            minusContainer = v.findViewById(R.id.minus_container);
            plusContainer = v.findViewById(R.id.plus_container);
            triggerCardView = v.findViewById(R.id.trigger_card_view);
            triggerQuantityText = v.findViewById(R.id.trigger_quantity_textview);
        }
    }

    /**
     * The adapter keeps the given product list itself rather than a copy.
     */
    public HorizontalProductAdapter(Context context, List<Product2> products, int colorRes,
                                    JSONObject options) {
        super();
        this.products = products;
        this.context = context;
        // A null options object keeps every display flag at its default.
        if (options == null) {
            return;
        }
        // A key with the wrong type makes getBoolean or getInt throw, which ends reading at that
        // key; flags already read keep their new values and the rest keep their defaults.
        try {
            if (options.has("showDiscount")) {
                this.showDiscount = options.getBoolean("showDiscount");
                // showMrp is read only when showDiscount is present. If showMrp is absent, it
                // keeps its default.
                this.showMrp = options.optBoolean("showMrp", this.showMrp);
            }
            if (options.has("nameLineCount"))
                this.nameLines = options.getInt("nameLineCount");
            // Read after nameLineCount, so nameLines wins when both keys are present.
            if (options.has("nameLines"))
                this.nameLines = options.getInt("nameLines");
            // A height in dp, applied to the image only when it is above 0; the field default is
            // 0.
            if (options.has("imageHeight"))
                this.imageHeight = options.getInt("imageHeight");
            if (options.has("hide_placeholder_color")) {
                this.hidePlaceholderColor = options.getBoolean("hide_placeholder_color");
            }
            if (options.has("vertical_price_display")) {
                // Checked after showDiscount, so a true vertical_price_display turns showMrp off
                // even when showMrp was set to true.
                this.verticalPriceDisplay = options.getBoolean("vertical_price_display");
                if (verticalPriceDisplay)
                    this.showMrp = false;
            }
            if (options.has("decimal_disabled")) {
                this.decimalDisabled = options.getBoolean("decimal_disabled");
            }
            if (options.has("show_plus_minus")) {
                this.showPlusMinus = options.getBoolean("show_plus_minus");
            }
            if (options.has("show_vendor")) {
                this.showVendor = options.getBoolean("show_vendor");
            }
            if (options.has("center_contents")) {
                this.centerContents = options.getBoolean("center_contents");
            }
            if (options.has("show_subtitle")) {
                this.showSubtitle = options.getBoolean("show_subtitle");
            }
            if (options.has("show_per_unit")) {
                // The show_per_unit key controls the "PER ..." label under the name.
                this.showOptionTitle = options.getBoolean("show_per_unit");
            }
            if (options.has("show_secondary_discount")) {
                showSecondaryDiscount = options.getBoolean("show_secondary_discount");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * primary colors the per-unit label, secondary colors the subtitle, and tertiary is stored as
     * secondaryColor.
     */
    void setTextColors(ColorStateList primary, ColorStateList secondary, ColorStateList tertiary,
                       ColorStateList background) {
        selectedTitleColor = primary;
        secondaryColor = tertiary;
        subtitleColor = secondary;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, so the RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.template_product_horizontallist, parent, false);
        return new ProductViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // The whole bind sits in one try block, so an exception at any step leaves the rest of
        // that card as it was and only prints the stack trace.
        try {
            // Sets the card width to 150 dp on every bind, whatever the layout file says.
            holder.parent.getLayoutParams().width = AppUtils.dpToPx(150.0);
            Product2 p2 = products.get(position);
            holder.productName.setText(p2.getName());
            holder.productName.setLines(nameLines);
            if (showVendor) {
                holder.vendorText.setVisibility(View.VISIBLE);
                holder.vendorText.setText(p2.getVendor());
                holder.vendorText.setTextColor(Color.parseColor(AppConstants.vendorTextColor));
            } else {
                holder.vendorText.setVisibility(View.GONE);
            }
            if (centerContents) {
                holder.productName.setGravity(Gravity.CENTER);
                holder.priceLayout.setGravity(Gravity.CENTER);
                holder.nameLayout.setGravity(Gravity.CENTER);
            } else {
                holder.productName.setGravity(Gravity.LEFT);
                holder.priceLayout.setGravity(Gravity.LEFT);
                holder.nameLayout.setGravity(Gravity.LEFT);
            }
            if (showSubtitle) {
                holder.subtitleText.setVisibility(View.VISIBLE);
                // Html.fromHtml turns the subtitle markup into plain text, and trim drops
                // surrounding whitespace.
                String text = Html.fromHtml(p2.getSubtitle()).toString().trim();
                holder.subtitleText.setText(text);
                holder.subtitleText.setTextColor(subtitleColor);
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }
            if (showOptionTitle) {
                holder.optionTitleText.setVisibility(View.VISIBLE);
                // The option title is upper-cased behind a fixed prefix, so "kg" becomes "PER KG".
                holder.optionTitleText.setText("PER " + p2.getSelectedOptionTitle().toUpperCase());
                holder.optionTitleText.setTextColor(selectedTitleColor);
            } else {
                holder.optionTitleText.setVisibility(View.GONE);
            }
            // The lambda keeps the position from this bind, and the click reports that position to
            // the listener.
            holder.parent.setOnClickListener((View v) -> onProductClicked(position, v));
            // Runs before the price logic, so an exception in the price steps does not stop the
            // quantity controls from being set up.
            setupQuantityControls(holder, position);
            holder.sellingPrice.setText(
                    PriceFormatter.formatPriceOptionalDecimals(p2.getSellingPrice(), this.decimalDisabled));
            // Writes 0 into the product itself, so the comparisons below never unbox a null retail
            // price.
            if (p2.getRetailPrice() == null)
                p2.setRetailPrice(0f);
            holder.discountText.setTextColor(Color.parseColor(AppConstants.discountColor));
            holder.sellingPrice.setVisibility(View.VISIBLE);
            // A selling price of 0 hides every price view and clears old text left on a recycled
            // card.
            if (p2.getSellingPrice().floatValue() == 0.0f) {
                holder.retailPrice.setVisibility(View.GONE);
                holder.sellingPrice.setVisibility(View.GONE);
                holder.discountText.setVisibility(View.GONE);
                holder.alternateDiscountText.setVisibility(View.GONE);
                holder.heightMatcherText.setVisibility(View.INVISIBLE);
                holder.retailPrice.setText("");
                holder.discountText.setText("");
                holder.secondaryRetailPrice.setText("");
            } else if (p2.getRetailPrice().equals(p2.getSellingPrice())
                    || p2.getRetailPrice() < p2.getSellingPrice()) {
                // Reached when the retail price is not above the selling price, including the 0
                // set above for a missing retail price: only the selling price stays visible and
                // every discount view is hidden.
                holder.retailPrice.setVisibility(View.GONE);
                holder.discountText.setVisibility(View.GONE);
                holder.alternateDiscountText.setVisibility(View.GONE);
                holder.heightMatcherText.setVisibility(View.INVISIBLE);
                holder.retailPrice.setText("");
                holder.discountText.setText("");
                holder.secondaryRetailPrice.setText("");
            } else {
                // From here the retail price is above the selling price, so the card has a
                // discount to show.
                if (showMrp) {
                    holder.retailPrice.setVisibility(View.VISIBLE);
                    holder.retailPrice.setText(PriceFormatter.formatPriceOptionalDecimals(p2.getRetailPrice(),
                            this.decimalDisabled));
                    holder.retailPrice.setPaintFlags(
                            holder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.retailPrice.setVisibility(View.GONE);
                }
                if (verticalPriceDisplay) {
                    holder.secondaryRetailPrice.setText(PriceFormatter.formatPriceOptionalDecimals(
                            p2.getRetailPrice(), this.decimalDisabled));
                    holder.secondaryRetailPrice.setPaintFlags(
                            holder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.secondaryRetailPrice.setVisibility(View.VISIBLE);
                } else {
                    holder.secondaryRetailPrice.setVisibility(View.GONE);
                }
                // Percentage off the retail price: retail 200 and selling 150 give (200 - 150) /
                // 200 * 100 = 25.
                float discount = (p2.getRetailPrice() - p2.getSellingPrice()) / p2.getRetailPrice() * 100;
                if (showDiscount) {
                    holder.discountText.setVisibility(View.VISIBLE);
                    holder.discountText.setText(PriceFormatter.formatDiscount(discount));
                    holder.discountText.setTextColor(Color.parseColor(AppConstants.discountColor));
                } else {
                    holder.discountText.setVisibility(View.GONE);
                }
                if (showSecondaryDiscount) {
                    try {
                        holder.alternateDiscountText.setVisibility(View.VISIBLE);
                        // Hidden while the discount badge shows; otherwise it is made INVISIBLE,
                        // which keeps its space so the card height matches cards that show the
                        // badge.
                        holder.heightMatcherText.setVisibility(View.GONE);
                        // Spaces on both sides widen the text and so the colored badge behind it.
                        holder.alternateDiscountText.setText(
                                "     " + PriceFormatter.formatDiscount(discount) + "     ");
                        // The badge background is recolored according to its drawable type; a
                        // background of any other type keeps its own color.
                        Drawable bgDrawable = holder.alternateDiscountText.getBackground();
                        if (bgDrawable instanceof ShapeDrawable) {
                            ShapeDrawable shapeDrawable = (ShapeDrawable) bgDrawable;
                            shapeDrawable.getPaint().setColor(Color.parseColor(AppConstants.discountColor));
                        } else if (bgDrawable instanceof GradientDrawable) {
                            GradientDrawable gradientDrawable = (GradientDrawable) bgDrawable;
                            gradientDrawable.setColor(Color.parseColor(AppConstants.discountColor));
                        } else if (bgDrawable instanceof ColorDrawable) {
                            ColorDrawable colorDrawable = (ColorDrawable) bgDrawable;
                            colorDrawable.setColor(Color.parseColor(AppConstants.discountColor));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    holder.alternateDiscountText.setVisibility(View.GONE);
                    holder.heightMatcherText.setVisibility(View.INVISIBLE);
                }
            }
            // An image loads only when the product has a URL and the holder's imageLoaded flag is
            // false.
            if (p2.getImageUrl() != null && !holder.imageLoaded) {
                try {
                    Drawable placeholder =
                            AppUtils.getBackgroundDrawable(context, this.hidePlaceholderColor);
                    // Decodes at a fixed 130 dp square with center crop, caches both source and
                    // result on disk, and shows a placeholder from AppUtils whose look depends on
                    // hidePlaceholderColor.
                    RequestOptions options = new RequestOptions().override(AppUtils.dpToPx(130.0),
                            AppUtils.dpToPx(130.0))  // Overriding the image dimensions
                                                     // when the image is loaded
                            .centerCrop()
                            .placeholder(placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH)
                            .dontAnimate()
                            .dontTransform();

                    Glide.with(context)
                            .load(p2.getImageUrl())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(holder.productImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Applied only on the image-loading branch, so a product without an image URL
                // keeps the layout height.
                if (imageHeight > 0) {
                    holder.productImage.getLayoutParams().height = AppUtils.dpToPx(imageHeight);
                }
            } else if (p2.getImageUrl() == null) {
                // A recycled card shows no image left from the product it showed before.
                Glide.with(context).clear(holder.productImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes only the adapter position to the listener; the listener looks up the product itself.
     */
    private void onProductClicked(int position, View v) {
        listener.onProductSelected(position);
    }

    @Override
    public int getItemCount() {
        // Size of the caller's list, so items added to it appear only after the caller notifies
        // the adapter.
        return products.size();
    }

    /**
     * Dims the card to half opacity and swaps the trigger for the minus/plus stepper.
     */
    private void showSelectedState(ProductViewHolder viewHolder) {
        viewHolder.productLayout.setAlpha(0.5f);
        viewHolder.minusPlusLayout.setVisibility(View.VISIBLE);
        viewHolder.plusMinusTriggerLayout.setVisibility(View.GONE);
    }

    /**
     * The reverse of showSelectedState: full opacity, stepper hidden, trigger shown.
     */
    private void showNormalState(ProductViewHolder viewHolder) {
        viewHolder.productLayout.setAlpha(1f);
        viewHolder.minusPlusLayout.setVisibility(View.GONE);
        viewHolder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * updateQuantityViews runs first, and the selected or normal state then decides which of the
     * trigger and stepper stays visible.
     */
    private void setupQuantityControls(ProductViewHolder viewHolder, int position) {
        try {
            // With plus/minus turned off, the trigger is hidden and no quantity click listeners
            // are attached.
            if (!showPlusMinus) {
                viewHolder.plusMinusTriggerLayout.setVisibility(View.GONE);
                return;
            }
            updateQuantityViews(viewHolder, position);
            viewHolder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            // The trigger background uses the accent color, and MULTIPLY tints the plus and minus
            // icons with it.
            viewHolder.triggerCardView.setCardBackgroundColor(Color.parseColor(AppConstants.accentColor));
            viewHolder.plusImage.setColorFilter(
                    Color.parseColor(AppConstants.accentColor), PorterDuff.Mode.MULTIPLY);
            viewHolder.minusImage.setColorFilter(
                    Color.parseColor(AppConstants.accentColor), PorterDuff.Mode.MULTIPLY);
            viewHolder.productLayout.setAlpha(1f);
            // Only the card at selectedIndex shows the stepper; every other card shows the
            // trigger.
            if (position == selectedIndex) {
                showSelectedState(viewHolder);
            } else {
                showNormalState(viewHolder);
            }
            // Each listener captures this holder and position, so a click changes the product the
            // card was bound to.
            viewHolder.plusMinusTriggerLayout.setOnClickListener(
                    (View v) -> { onTriggerClicked(position, viewHolder, v); });
            viewHolder.minusPlusLayout.setOnClickListener((View v) -> { clearSelection(v); });
            viewHolder.minusContainer.setOnClickListener(
                    (View v) -> { onMinusClicked(position, viewHolder, v); });
            viewHolder.plusContainer.setOnClickListener(
                    (View v) -> { onPlusClicked(viewHolder, position, v); });
            viewHolder.productLayout.setAlpha(1f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first tap on a product with quantity 0 adds one unit; the tap then opens the stepper on
     * this card, and the full refresh closes it on any other card.
     */
    private void onTriggerClicked(int position, ProductViewHolder viewHolder, View v) {
        try {
            Product2 p2 = products.get(position);
            if (p2.quantity == 0) {
                addToCart(viewHolder, position);
            }
            // Set even when addToCart added nothing, so the stepper can open with quantity still
            // 0.
            selectedIndex = position;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The full refresh closes the stepper and undims the card.
     */
    private void clearSelection(View v) {
        try {
            // Tapping the stepper's own background, outside the minus and plus buttons, reaches
            // this.
            selectedIndex = -1;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing happens unless every required option has a value and decreaseQuantity succeeds.
     * Reaching 0 removes the product from the cart and closes the stepper. A positive quantity
     * updates the cart entry.
     */
    private void onMinusClicked(int position, ProductViewHolder viewHolder, View v) {
        try {
            Product2 p2 = products.get(position);
            if (isVariantAvailable(p2) && p2.decreaseQuantity()) {
                if (p2.getQuantity() == 0) {
                    // Product is deleted from cart when quantity = 0
                    selectedIndex = -1;
                    // The refresh and the listener call both happen before CartManager removes the
                    // item.
                    notifyDataSetChanged();
                    // The listener gets the adapter position, not the product.
                    listener.onProductRemoved(position);
                    CartManager.removeCartItem(p2);
                    showToast(LanguageUtils.translateOrDefault(
                            "static_key_toast_remove_cart", "Product is removed from cart"));
                } else if (p2.getQuantity() != 0) {
                    // Update product quantity in cart
                    CartManager.updateProduct(p2);
                    listener.onCartUpdated(p2, isVariantAvailable(p2));
                    showToast(
                            LanguageUtils
                                    .translateOrDefault("static_key_toast_update_cart",
                                            "You have {{count}} units of this product")
                                    .replace("{{count}}", p2.quantity.toString()));
                }
                // Refreshes this card's counts and minus icon without waiting for a full rebind.
                updateQuantityViews(viewHolder, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPlusClicked(ProductViewHolder viewHolder, int position, View v) {
        addToCart(viewHolder, position);
    }

    /**
     * Adds one unit. An existing cart entry is updated, otherwise the product is added to cart
     * storage, with a toast only when addToCart returns true. A failed increment shows the stock
     * message. If a required option is unselected, nothing happens and nothing is shown.
     */
    private void addToCart(ProductViewHolder viewHolder, int position) {
        try {
            Product2 p2 = products.get(position);
            if (isVariantAvailable(p2)) {
                if (p2.increaseQuantity()) {
                    // Checks the cart database held by the application instance to decide between
                    // update and insert.
                    if (CartManager.isProductInCart(p2, MyApplication.getInstance().cartDatabase)) {
                        // Update product quantity in cart
                        CartManager.updateProduct(p2);
                        showToast(
                                LanguageUtils
                                        .translateOrDefault("static_key_toast_update_cart",
                                                "You have {{count}} units of this product")
                                        .replace("{{count}}", p2.quantity.toString()));
                    } else {
                        // The added-to-cart toast shows only when CartManager reports a successful
                        // insert.
                        if (CartManager.addToCart(p2, MyApplication.getInstance().cartDatabase)) {
                            showToast(LanguageUtils.translateOrDefault(
                                    "static_key_toast_add_cart",
                                    "Product has been added to your Cart"));
                        }
                    }
                    // Runs whether the cart update or insert succeeded, so the card and the
                    // listener always see the new quantity.
                    updateQuantityViews(viewHolder, position);
                    listener.onCartUpdated(p2, isVariantAvailable(p2));
                } else {
                    showToast(LanguageUtils.translateOrDefault(
                            "static_key_toast_no_stock",
                            "Limited stock available. Please use our search for more products"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the quantity to both the stepper and the trigger, and picks the trigger and minus
     * icons from it.
     */
    private void updateQuantityViews(ProductViewHolder viewHolder, int position) {
        try {
            Product2 p2 = products.get(position);
            String quantity = Integer.toString(p2.getQuantity());
            viewHolder.quantityText.setText(quantity);
            viewHolder.triggerQuantityText.setText(quantity);
            // At 0 the trigger shows a plus icon; above 0 it shows the count instead.
            if (p2.quantity > 0) {
                viewHolder.triggerQuantityText.setVisibility(View.VISIBLE);
                viewHolder.triggerPlusImage.setVisibility(View.GONE);
            } else {
                viewHolder.triggerQuantityText.setVisibility(View.GONE);
                viewHolder.triggerPlusImage.setVisibility(View.VISIBLE);
            }
            // At quantity 0 the stepper closes and the card is undimmed, whatever the selection.
            if (p2.getQuantity() == 0) {
                viewHolder.productLayout.setAlpha(1f);
                viewHolder.minusPlusLayout.setVisibility(View.GONE);
                viewHolder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            } else if (p2.getQuantity() != 0) {
                viewHolder.triggerQuantityText.setVisibility(View.VISIBLE);
                viewHolder.triggerPlusImage.setVisibility(View.GONE);
            }
            // At quantity 1 the next minus removes the product from the cart, so the minus icon
            // becomes a delete icon.
            if (p2.getQuantity() == 1) {
                // Context.getDrawable exists from API 21; older versions use the Resources method
                // instead.
                if (Build.VERSION.SDK_INT >= 21)
                    viewHolder.minusImage.setImageDrawable(
                            context.getDrawable(R.drawable.delete_line_icon));
                else
                    viewHolder.minusImage.setImageDrawable(
                            context.getResources().getDrawable(R.drawable.delete_line_icon));
            } else {
                if (Build.VERSION.SDK_INT >= 21)
                    viewHolder.minusImage.setImageDrawable(
                            context.getDrawable(R.drawable.minus_line_icon));
                else
                    viewHolder.minusImage.setImageDrawable(
                            context.getResources().getDrawable(R.drawable.minus_line_icon));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One toast at a time; a new message cancels the current toast instead of queueing after it.
     */
    private Toast toast;

    /**
     * Any exception while showing the toast is printed and ignored.
     */
    private void showToast(String message) {
        try {
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Every option needs a selected value unless it is optional
    private boolean isVariantAvailable(Product2 p2) {
        // An empty options list passes the check and returns true.
        for (ProductOption option : p2.getOptions()) {
            if (option.getSelectedValue() == null && !option.isOptional()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null until setActionListener is called; every cart and selection event goes to it.
     */
    private CartActionListener listener;
    /**
     * Image height in dp from the imageHeight option; 0 leaves the layout's height in place.
     */
    private int imageHeight;

    /**
     * Callbacks from the cards: a card was tapped, a cart quantity changed, or a product was
     * removed from the cart.
     */
    public interface CartActionListener {
        void onProductSelected(int position);
        /**
         * optionsSelected is the isVariantAvailable result for the product at the time of the
         * call.
         */
        void onCartUpdated(Product2 product, boolean optionsSelected);
        void onProductRemoved(int position);
    }

    /**
     * Replaces any earlier listener; only one listener is held at a time.
     */
    public void setActionListener(CartActionListener listener) {
        this.listener = listener;
    }

}
