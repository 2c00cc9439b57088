/*
 * Feeds a grid with product tiles. setProducts hands in the list, and getView binds each tile's
 * name, its selling price formatted by PriceFormatter and, when the product has an image address,
 * its picture loaded through ImageLoader. The adapter keeps the caller's list reference and does
 * not notify the grid itself, so callers set the products and then refresh the grid.
 */
package com.qualaro.robin.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.Product2;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.PriceFormatter;

import java.util.List;

/**
 * Grid of products (the wishlist): image, name and price.
 */
public class ProductGridAdapter extends BaseAdapter {

    private Context context;
    private List<Product2> products;

    public ProductGridAdapter(Context context, Activity activity) {
        this.context = context;
    }

    public void setProducts(List<Product2> products) {
        this.products = products;
    }

    @Override
    public int getCount() {
        // Empty until setProducts is called; a null list counts as no products.
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the product list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A tile is inflated only when the grid has no recycled view to reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product_grid, parent, false);
        }
        Product2 product = products.get(position);
        ((TextView) convertView.findViewById(R.id.grid_product_name_textview)).setText(product.getName());
        ((TextView) convertView.findViewById(R.id.grid_product_price_textview)).setText(PriceFormatter.formatPrice(product.getSellingPrice()));
        ImageView imageView = convertView.findViewById(R.id.grid_product_imageview);
        // A null or empty image address skips the loader, so no request is made for a product
        // without a picture.
        if (product.getImageUrl() != null && product.getImageUrl().length() > 0) {
            ImageLoader.with(context).load(product.getImageUrl()).into(imageView);
        }
        return convertView;
    }
}
