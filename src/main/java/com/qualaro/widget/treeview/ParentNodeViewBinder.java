/*
 * Builds the view for an expandable tree node from a ParentNode. It shows the title, a 50dp icon
 * loaded by Picasso with a fallback image on error, and an expand icon only when the node has
 * children. The binder keeps the title and expand icon of the view it built last, and toggle uses
 * them to swap the plus and minus icons and the title weight. So toggle must follow
 * createNodeView, or those fields are still null.
 */
package com.qualaro.widget.treeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unnamed.b.atv.model.TreeNode;
import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageLoader;
import com.qualaro.widget.other.FontTextView;

public class ParentNodeViewBinder extends TreeNode.BaseNodeViewHolder<ParentNodeViewBinder.ParentNode> {

    /**
     * Overwritten on each createNodeView; toggle reads them.
     */
    private FontTextView titleView;
    private ImageView expandIcon;
    public static class ParentNode {
        public String title;
        public String iconUrl;
        public int heightDp;
        public int textSize = -1;

        public ParentNode(String name, String iconUrl) {
            this.title = name;
            this.iconUrl = iconUrl;
        }
    }

    public ParentNodeViewBinder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, ParentNode parentNode) {
        View view = LayoutInflater.from(context).inflate(R.layout.template_treeview_parent, null, false);
        // These fields are overwritten on every bind, so toggle(boolean) always styles the view bound
        // last.
        titleView = view.findViewById(R.id.text_title);
        expandIcon = view.findViewById(R.id.drawer_item_img);
        ImageView ivIcon = view.findViewById(R.id.cateogry_image);
        titleView.setText(parentNode.title);
        // The expand icon is hidden when node.getChildren() is empty.
        if (node.getChildren().size()==0){
            expandIcon.setVisibility(View.GONE);
        }
        try {
        // With no icon URL, the title's start margin is removed so it lines up at the left edge
        // without the icon.
        if(parentNode.iconUrl.length()>0){
            try{
                ImageLoader.getPicasso(context).load(parentNode.iconUrl)
                        .resize(AppUtils.dpToPx(50.0), AppUtils.dpToPx(50.0))
                        .noFade().error(R.mipmap.ic_history).into(ivIcon);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        } else {
            LinearLayout.LayoutParams params
                    = (LinearLayout.LayoutParams)titleView.getLayoutParams();
            params.setMarginStart(0);
            titleView.setLayoutParams(params);
        }

            if(parentNode.textSize>0){
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, parentNode.textSize);
            }
            if(parentNode.iconUrl.equalsIgnoreCase("")){
                ivIcon.setVisibility(View.GONE);
            }else{
                ivIcon.setVisibility(View.VISIBLE);
            }

            // Unlike the child binder, the full heightDp is applied at once, whatever the line
            // count.
            if(parentNode.heightDp>0){

                LinearLayout.LayoutParams params
                        = (LinearLayout.LayoutParams)titleView.getLayoutParams();
                params.height = AppUtils.dpToPx(parentNode.heightDp);
                titleView.setLayoutParams(params);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public void toggle(boolean expand) {
        // A minus icon marks an expanded node and a plus icon a collapsed one.
        expandIcon.setImageDrawable(context.getResources().getDrawable(expand ? R.mipmap.ic_action_minus : R.mipmap.ic_action_plus));
        // The title is bold while expanded.
        titleView.setTypeface(null, expand ? Typeface.BOLD : Typeface.NORMAL);
    }
}
