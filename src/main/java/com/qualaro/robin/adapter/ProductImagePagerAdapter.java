/*
 * Supplies a ViewPager with one page per product image. instantiateItem inflates a page, uses the
 * product name as the image's content description, starts loading the image and adds the page to
 * the container. destroyItem removes that page again. The page view itself is the key object,
 * which isViewFromObject compares by identity.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualaro.carplus.R;
import com.qualaro.model.Product2;
import com.qualaro.utils.ImageLoader;

import org.json.JSONObject;

import java.util.List;

/**
 * One page per product image on the product page. The page widgets config is not needed here.
 */
public class ProductImagePagerAdapter extends PagerAdapter {

    private Context context;
    private Product2 product;
    private List<Product2.ProductImage> images;

    public ProductImagePagerAdapter(Context context, Product2 product, List<Product2.ProductImage> images, JSONObject widgets) {
        this.context = context;
        this.product = product;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity match works because instantiateItem returns the very view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_product_image, container, false);
        ImageView imageView = page.findViewById(R.id.product_imageview);
        // Every page gets the same description, so each image is announced by the product name.
        imageView.setContentDescription(product.getName());
        String url = images.get(position).url;
        // A page whose image URL is null or empty is still added, but no load is started for it.
        if (url != null && url.length() > 0) {
            ImageLoader.with(context).load(url).into(imageView);
        }
        // PagerAdapter requires instantiateItem to add the page itself; returning it without
        // adding it would leave the page empty.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object here is the view returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }
}
