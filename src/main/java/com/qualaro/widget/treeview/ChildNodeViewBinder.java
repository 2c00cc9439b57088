/*
 * Builds the view for a leaf node of a tree view from a ChildNode holding a title, an icon URL and
 * optional size settings. When the URL is non-empty, Picasso loads the icon at 20dp square. When
 * it is empty, the icon is hidden and the title loses its start margin. A positive heightDp is
 * applied only after layout, and only if the title fits on one line.
 */
package com.qualaro.widget.treeview;

import android.content.Context;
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

public class ChildNodeViewBinder extends TreeNode.BaseNodeViewHolder<ChildNodeViewBinder.ChildNode> {

    public static class ChildNode {
        String title = "";
        String iconUrl= "";
        public ChildNode(String name, String iconUrl) {
            this.title = name;
            this.iconUrl = iconUrl;
        }
        /**
         * A value of 0 for heightDp and -1 for textSize both mean keep the layout's own value,
         * since only positive values are applied.
         */
        public int heightDp;
        public int textSize = -1;

    }

    public ChildNodeViewBinder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, ChildNode childNode) {
        View view = LayoutInflater.from(context).inflate(R.layout.template_treeview_child, null, false);
        FontTextView childName = view.findViewById(R.id.text_title);
        ImageView ivIcon = view.findViewById(R.id.cateogry_image);
        childName.setText(childNode.title);
        try {
            // A null iconUrl throws here and is caught by the outer catch, so the view is returned
            // with only its title set.
            if (childNode.iconUrl.length() > 0)
                try{
                    ImageLoader.getPicasso(context).load(childNode.iconUrl)
                            .resize(AppUtils.dpToPx(20.0), AppUtils.dpToPx(20.0))
                            .noFade().error(R.color.transparent).into(ivIcon);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
        else{
                LinearLayout.LayoutParams params
                        = (LinearLayout.LayoutParams)childName.getLayoutParams();
                params.setMarginStart(0);
                childName.setLayoutParams(params);
            }
            if(childNode.textSize>0){
                childName.setTextSize(TypedValue.COMPLEX_UNIT_SP, childNode.textSize);
            }
            if(childNode.iconUrl.equalsIgnoreCase("")){
                ivIcon.setVisibility(View.GONE);
            }else{
                ivIcon.setVisibility(View.VISIBLE);
            }
            if(childNode.heightDp>0){
                // Posted because getLineCount returns 0 until the text has been laid out.
                childName.post(() -> fixSingleLineHeight(childName, childNode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    private static void fixSingleLineHeight(FontTextView childName, ChildNode childNode) {
        int lines = childName.getLineCount();
        if (lines==1) {

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)childName.getLayoutParams();
            // Example: a heightDp of 60 sets the title height to 50dp.
            params.height = AppUtils.dpToPx(childNode.heightDp-10);
            childName.setLayoutParams(params);
        }
    }

    /**
     * Child nodes have nothing to expand, so toggling changes nothing.
     */
    @Override
    public void toggle(boolean expand) {

    }
}
