/*
 * Shows live search results in a ListView, each row with the product's image, name and formatted
 * selling price. The list is passed at construction and can be replaced through setProducts, and a
 * null list reads as zero rows. The ListView recycles rows, so each bind rewrites both texts
 * before it optionally starts an image load.
 */
package com.qualaro.robin.adapter;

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
 * Lists the products a live search found: image, title and price.
 */
public class ProductSearchAdapter extends BaseAdapter {

    private Context context;
    private List<Product2> products;

    public ProductSearchAdapter(Context context, List<Product2> products) {
        this.context = context;
        this.products = products;
    }

    /**
     * Replaces the reference only; the ListView shows the new results after it is told the data
     * changed.
     */
    public void setProducts(List<Product2> products) {
        this.products = products;
    }

    @Override
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled row is passed in.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product_search, parent, false);
        }
        Product2 product = products.get(position);
        ((TextView) convertView.findViewById(R.id.search_product_name_textview)).setText(product.getName());
        ((TextView) convertView.findViewById(R.id.search_product_price_textview)).setText(PriceFormatter.formatPrice(product.getSellingPrice()));
        ImageView imageView = convertView.findViewById(R.id.search_product_imageview);
        // The loader runs only for a non-null, non-empty image URL.
        if (product.getImageUrl() != null && product.getImageUrl().length() > 0) {
            ImageLoader.with(context).load(product.getImageUrl()).into(imageView);
        }
        return convertView;
    }
}
