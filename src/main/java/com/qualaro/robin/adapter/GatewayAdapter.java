/*
 * Turns a list of payment gateways into tappable ListView rows, each showing a name and an
 * optional logo. Tapping a row builds the gateway's payment URL from its base URL, path and order
 * id. It then starts BrowserActivity with that URL, and with the gateway name as the screen name.
 * The context given at construction both inflates the rows and launches the activity.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.model.PaymentGateway;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.utils.ImageLoader;

import java.util.List;

/**
 * Lists the payment gateways of a pushed order. A tap opens the gateway's payment page for the
 * order in the browser, which watches for the payment server's success and failure pages.
 */
public class GatewayAdapter extends BaseAdapter {

    private Context context;
    private List<PaymentGateway> gateways;

    public GatewayAdapter(Context context, List<PaymentGateway> gateways) {
        this.context = context;
        this.gateways = gateways;
    }

    @Override
    public int getCount() {
        return gateways == null ? 0 : gateways.size();
    }

    @Override
    public Object getItem(int position) {
        return gateways.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gateway, parent, false);
        }
        final PaymentGateway gateway = gateways.get(position);
        ((TextView) convertView.findViewById(R.id.gateway_name_textview)).setText(gateway.getName());
        ImageView logo = convertView.findViewById(R.id.gateway_logo_imageview);
        if (gateway.getLogo() != null && gateway.getLogo().length() > 0) {
            // The loader runs only for a non-null, non-empty logo URL; otherwise the loader call
            // is skipped entirely.
            ImageLoader.with(context).load(gateway.getLogo()).into(logo);
        }
        // A new listener is set on every bind, so a recycled row always opens the gateway now at
        // its position. The gateway is declared final so the lambda can capture it.
        convertView.setOnClickListener(v -> openGateway(gateway));
        return convertView;
    }

    private void openGateway(PaymentGateway gateway) {
        Intent intent = new Intent(context, BrowserActivity.class);
        // The parts are joined with no separators added: base B, path P and order id 42 give B + P
        // + "?orderid=42". Any slash between base and path must therefore already be in the data.
        intent.putExtra("url", gateway.getBaseUrl() + gateway.getPath() + "?orderid=" + gateway.getOrderId());
        intent.putExtra("screenName", gateway.getName());
        context.startActivity(intent);
    }
}
