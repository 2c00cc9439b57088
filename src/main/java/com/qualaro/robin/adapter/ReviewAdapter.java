/*
 * Lists a product's reviews in a ListView. Each row shows a star rating, a title, a message, and
 * the author joined to the date. The reviews arrive through setReviews after construction, and a
 * null list means no rows. Review values are read directly from Product2.Review's public fields.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.Product2;

import java.util.List;

/**
 * Lists a product's reviews: rating, title, message, author and date.
 */
public class ReviewAdapter extends BaseAdapter {

    private Context context;
    private List<Product2.Review> reviews;

    public ReviewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference rather than a copy.
     */
    public void setReviews(List<Product2.Review> reviews) {
        this.reviews = reviews;
    }

    @Override
    public int getCount() {
        return reviews == null ? 0 : reviews.size();
    }

    @Override
    public Object getItem(int position) {
        return reviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_review, parent, false);
        }
        Product2.Review review = reviews.get(position);
        ((RatingBar) convertView.findViewById(R.id.review_ratingbar)).setRating(review.rating);
        ((TextView) convertView.findViewById(R.id.review_title_textview)).setText(review.title);
        ((TextView) convertView.findViewById(R.id.review_message_textview)).setText(review.message);
        ((TextView) convertView.findViewById(R.id.review_author_textview)).setText(review.author + " - " + review.date);
        return convertView;
    }
}
