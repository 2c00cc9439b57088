/*
 * Binds a list of cart products to editable rows and keeps each product's quantity and selling
 * price in step with the user's edits. getView inflates a row once, attaches its minus, plus,
 * overflow and quantity-field handlers, and then on every bind writes the name, delivery text,
 * variant lines, prices and image of the product at that position. Every quantity change, whether
 * from the buttons or typed, goes through updateCart. updateCart reprices through updatePrice,
 * stores the product through CartManager and reports the whole list to the listener, and
 * notifyDataSetChanged then redraws the rows. setData and setListener must be called before rows
 * are shown or tapped, because binding and the handlers use the list, the activity and the
 * listener directly.
 */
package com.qualaro.widget.verticallist.cart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.boldsubscription.PriceOptionHelper;
import com.qualaro.boldsubscription.ProductMatcher;
import com.qualaro.carplus.R;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.OptionQuantity;
import com.qualaro.model.Product2;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

class CartListAdapter extends BaseAdapter {

    public interface AdapterListener {
        void onViewProduct(Product2 product);

        void onRemoveProduct(Product2 product, int position);

        void onCartChanged(List<Product2> cart);
    }

    /**
     * Receives view, remove and cart-changed events; removal is left entirely to it, since the
     * adapter never deletes from items itself.
     */
    private AdapterListener listener;
    /**
     * Cart rows shown and edited in place: quantity, price and variant setters write straight into
     * these objects.
     */
    private List<Product2> items;
    /**
     * Catalogue list, read only by updatePrice to find a matching product or price option.
     */
    private List<Product2> products;
    private Context context;
    private LayoutInflater inflater;
    private Toast toast;
    /**
     * Read only by the keyboard Done handler, to get the focused view whose window token hides the
     * soft input.
     */
    private Activity activity;
    private com.qualaro.robin.database.CartDatabase cartDatabase;

    public CartListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        toast = new Toast(this.context);
        items = new ArrayList<>();
        cartDatabase = new com.qualaro.robin.database.CartDatabase(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The row position serves as the id, so an item's id changes whenever items before it are
     * added or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Product2 product = items.get(i);
        ViewHolder holder;
        // A null view means a fresh row: the holder and all listeners are set up once here, and
        // recycled rows reuse them.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.template_cart, null);
            holder.productName = view.findViewById(R.id.productName);
            holder.minusButton = view.findViewById(R.id.minus_iv);
            holder.plusButton = view.findViewById(R.id.plus_iv);
            holder.productImage = view.findViewById(R.id.productImage);
            holder.retailPriceView = view.findViewById(R.id.retail_price_tv);
            holder.sellingPriceView = view.findViewById(R.id.selling_price_tv);
            holder.variantTitleView = view.findViewById(R.id.variant_title_tv);
            holder.shippingTimeView = view.findViewById(R.id.shipping_time_textview);
            holder.quantityField = view.findViewById(R.id.quantity);
            holder.overflowButton = view.findViewById(R.id.overflow_imageview);
            view.setTag(holder);

            // The lambda reads holder.position when tapped rather than when created, so a recycled
            // row acts on whatever item it is bound to now; the button handlers below follow the
            // same rule.
            holder.overflowButton.setOnClickListener(v -> showOverflowMenu(holder, holder.position, v));

            // Selecting all on focus lets a typed digit replace the current quantity instead of
            // appending to it.
            holder.quantityField.setSelectAllOnFocus(true);
            holder.quantityField.setOnClickListener(v -> focusQuantityField(holder, v));

            holder.quantityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Only the Done action is consumed: it hides the keyboard and cursor, and
                    // every other action returns false so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        View currentFocus = activity.getCurrentFocus();
                        if (currentFocus != null) {
                            holder.quantityField.setCursorVisible(false);
                            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

            });

            // The tag marks whether the user has touched the field, so programmatic text changes are ignored before that
            holder.quantityField.setTag(false);
            holder.quantityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining or losing focus both set the flag, and nothing sets it back to
                    // false. After the first focus, every later text change goes through the clamp
                    // below, including a setText made while binding, which comes only when the
                    // quantity shown differs.
                    holder.quantityField.setTag(true);
                }
            });


            holder.quantityField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    try {
                        // Until the field has had focus once, text changes (including the setText
                        // in binding) are ignored, so binding alone never changes the cart.
                        if ((boolean) holder.quantityField.getTag()) {


                            holder.quantityField.setCursorVisible(true);
                            if (holder.quantityField.getText().length() == 0) {
                                // This setText fires this watcher again before the outer call
                                // continues, so the inner call handles the "1" first.
                                holder.quantityField.setText("1");
                            }
                            Product2 variant = items.get(holder.position);
                            int quantity;

                            // Clamp the entered quantity between 1 and the available quantity
                            if (holder.quantityField.getText().length() > 0) {
                                // A value that Integer.parseInt rejects, for example one beyond
                                // int range, throws into the catch below, and the stored quantity
                                // is left unchanged.
                                quantity = Integer.parseInt(holder.quantityField.getText().toString());
                                // For example, with 5 in stock, typing 8 stores 5, typing 0 stores
                                // 1, and typing 3 stores 3.
                                if (quantity > variant.getAvailableQuantity()) {
                                    variant.setQuantity(variant.getAvailableQuantity());
                                } else if (quantity < 1) {
                                    variant.setQuantity(1);
                                } else {
                                    variant.setQuantity(quantity);
                                }
                                // updateCart reprices and notifies the listener.
                                // notifyDataSetChanged then rebinds the rows, which sets the field
                                // text again only where it differs, so the rebind ends there.
                                updateCart(holder.position);
                                notifyDataSetChanged();
                            }
                            if (Integer.parseInt(holder.quantityField.getText().toString()) >= variant.getAvailableQuantity()) {
                                holder.quantityField.setText(variant.getAvailableQuantity().intValue());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            holder.minusButton.setOnClickListener(v -> onMinusClick(holder.position, v));

            holder.plusButton.setOnClickListener(v -> onPlusClick(holder.position, v));
            // Runs only when a row is first inflated, so creating each new row also reprices it,
            // writes it through CartManager and notifies the listener.
            updateCart(i);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set on every bind so the listeners created above always act on the item currently shown
        // in this row.
        holder.position = i;
        try {
            holder.productName.setText(product.getName());
            // Delivery text is treated as HTML and shown in the configured shipping colour; when
            // it is empty the view is removed from layout.
            if (product.getDeliveryText().length() > 0) {
                holder.shippingTimeView.setTextColor(Color.parseColor(AppConstants.shippingTimeColor));
                holder.shippingTimeView.setText(Html.fromHtml(product.getDeliveryText()));
                holder.shippingTimeView.setVisibility(View.VISIBLE);
            } else {
                holder.shippingTimeView.setVisibility(View.GONE);
            }

            // Text is written only when it differs, which stops the text watcher from running
            // again on a rebind that changes nothing.
            if (!holder.quantityField.getText().toString().equals(product.getQuantity().toString()))
                holder.quantityField.setText(product.getQuantity().toString());

            if (product.getVariant().length() > 0) {
                // Parts are separated by "^,^": "Red^,^Large" becomes "- Red\n- Large", and
                // split("- ") on that yields 3 pieces, so min and max lines are both 3.
                String variantTitle = "- " + product.getVariant().replace("^,^", "\n- ");
                holder.variantTitleView.setMinLines(variantTitle.split("- ").length);
                holder.variantTitleView.setMaxLines(variantTitle.split("- ").length);
                holder.variantTitleView.setText(variantTitle);
                holder.variantTitleView.setVisibility(View.VISIBLE);
            } else {
                holder.variantTitleView.setVisibility(View.GONE);
            }

            // With totals on, each price is multiplied by the quantity: 3 at 2.50 shows 7.50;
            // otherwise the unit prices are shown.
            if (AppConfig.showTotalPrice) {
                Float sellingPriceTotal = product.getQuantity() * product.getSellingPrice();
                holder.sellingPriceView.setText(PriceFormatter.formatPrice(sellingPriceTotal));

                Float retailPriceTotal = product.getQuantity() * product.getRetailPrice();
                holder.retailPriceView.setText(PriceFormatter.formatPrice(retailPriceTotal));
            } else {
                holder.sellingPriceView.setText(PriceFormatter.formatPrice(product.getSellingPrice()));
                holder.retailPriceView.setText(PriceFormatter.formatPrice(product.getRetailPrice()));
            }

            // The retail price is shown, struck through, only when it is above the selling price.
            if (product.getRetailPrice() <= product.getSellingPrice()) {
                holder.retailPriceView.setVisibility(View.GONE);
            } else {
                holder.retailPriceView.setPaintFlags(holder.retailPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.retailPriceView.setVisibility(View.VISIBLE);
            }

            // The image loads only when it is not hidden and the URL is non-empty, at a fixed 75dp
            // square with disk caching of every variant.
            if (!product.isImageHidden() && product.getImageUrl().length() > 0) {
                try {
                    RequestOptions options = new RequestOptions()
                            .override(AppUtils.dpToPx(75.0), AppUtils.dpToPx(75.0))
                            .centerCrop()
                            .placeholder(AppUtils.randomPlaceholderColor())
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .priority(com.bumptech.glide.Priority.HIGH)
                            .dontAnimate()
                            .dontTransform();

                    Glide.with(context)
                            .load(product.getImageUrl())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(holder.productImage);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }

    private void showOverflowMenu(ViewHolder holder, int position, View v) {
        PopupMenu popup = new PopupMenu(context, holder.overflowButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_cart_popup, popup.getMenu());
        // The position is captured when the menu opens, so the chosen action applies to the row
        // that was tapped.
        popup.setOnMenuItemClickListener(item -> onMenuItemClick(position, item));
        popup.show();
    }

    private boolean onMenuItemClick(int position, MenuItem item) {
        Product2 product = items.get(position);
        if (item.getItemId() == R.id.view_product) {
            listener.onViewProduct(product);
        } else if (item.getItemId() == R.id.remove_product) {
            listener.onRemoveProduct(product, position);
        }
        // Returns true for every item, so the click is consumed even when it matches neither menu
        // entry.
        return true;
    }

    private static void focusQuantityField(ViewHolder holder, View v) {
        holder.quantityField.requestFocus();
        holder.quantityField.setCursorVisible(true);
    }

    private void onMinusClick(int position, View v) {
        Product2 variant = items.get(position);
        // At quantity 1, minus asks the listener to remove the item rather than lowering the
        // quantity to 0.
        if (variant.getQuantity() == 1) {
            listener.onRemoveProduct(variant, position);
        } else {
            // When decreaseQuantity returns false, nothing is repriced or redrawn.
            if (variant.decreaseQuantity()) {
                updateCart(position);
                notifyDataSetChanged();
            }
        }
    }

    private void onPlusClick(int position, View v) {
        Product2 variant = items.get(position);
        // When increaseQuantity refuses, the quantity is unchanged and only a stock-limit toast is
        // shown.
        if (variant.increaseQuantity()) {
            updateCart(position);
            notifyDataSetChanged();
        } else {
            Toast.makeText(context, "Limited stock available. Please use our search for more products", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The lists are stored as given, so later changes the caller makes to them show up here once
     * the adapter is notified.
     */
    public void setData(List<Product2> cartItems, List<Product2> products, Activity activity) {
        this.items = cartItems;
        this.products = products;
        this.activity = activity;
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    // With price options enabled every item is repriced, otherwise only the changed one
    private void updateCart(int position) {
        if (AppConfig.priceOptionsEnabled && PriceOptionHelper.enabled) {
            for (int i = 0; i < items.size(); i++) {
                updatePrice(i);
                com.qualaro.robin.database.CartManager.updateProduct(items.get(i));
            }
            listener.onCartChanged(items);
        } else {
            updatePrice(position);
            com.qualaro.robin.database.CartManager.updateProduct(items.get(position));
            listener.onCartChanged(items);
        }
    }

    // The applied price never exceeds the item's base price
    private void updatePrice(int position) {
        Product2 product = items.get(position);

        float price;
        if (AppConstants.platform.equals("KartRocket")) {
            Product2 matchingProduct = ProductMatcher.findMatchingProduct(product, products);
            price = matchingProduct.getSellingPrice();
            items.get(position).variantInfo = matchingProduct.variantInfo;
        } else if (AppConfig.priceOptionsEnabled && AppConstants.platform.equals("Shopify")) {
            OptionQuantity variant = PriceOptionHelper.findPriceOption(products, items, product);
            if (variant != null) {
                price = variant.price;
                items.get(position).originalVariantId = product.variantId;
                items.get(position).variantId = variant.variantId;
                items.get(position).optionQuantity = variant.quantity;
            } else {
                price = product.getBasePrice();
            }
            // A price of -1 is treated as no option price, so the base price is used instead.
            if (price == -1) {
                price = product.getBasePrice();
            }
        } else {
            price = product.getBasePrice();
        }
        // The chosen price is capped at the base price: with a base of 20, an option at 18 sets
        // 18, and one at 25 sets 20.
        if (product.getBasePrice() >= price) {
            items.get(position).setSellingPrice(price);
        } else {
            items.get(position).setSellingPrice(product.getBasePrice());
        }
    }


    /**
     * Caches a row's views, and the position of the item it is currently bound to, so recycled
     * rows skip the findViewById lookups.
     */
    static class ViewHolder {
        FontTextView productName;
        FontTextView retailPriceView;
        FontTextView sellingPriceView;
        FontTextView variantTitleView;
        FontTextView shippingTimeView;
        EditText quantityField;
        ImageView productImage;
        ImageView minusButton;
        ImageView plusButton;
        ImageView overflowButton;
        int position;
    }
}
