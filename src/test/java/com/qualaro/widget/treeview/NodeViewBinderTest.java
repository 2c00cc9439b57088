/*
 * Builds single tree-node views with ParentNodeViewBinder and ChildNodeViewBinder on Robolectric's
 * application context and checks which parts each view shows. A parent shows its expand icon only
 * when its TreeNode has children. The category image is hidden when the image string is empty and
 * visible when a URL is given.
 */
package com.qualaro.widget.treeview;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.unnamed.b.atv.model.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NodeViewBinderTest {

    @Test
    public void parentWithoutChildrenOrIconShowsOnlyItsTitle() {
        // An empty image string is the case that hides the category image.
        ParentNodeViewBinder.ParentNode value = new ParentNodeViewBinder.ParentNode("Shoes", "");
        TreeNode node = new TreeNode(value);
        View view = new ParentNodeViewBinder(RuntimeEnvironment.getApplication()).createNodeView(node, value);

        assertEquals("Shoes", ((TextView) view.findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.drawer_item_img).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.cateogry_image).getVisibility());
    }

    @Test
    public void parentWithChildrenShowsTheExpandIcon() {
        ParentNodeViewBinder.ParentNode value = new ParentNodeViewBinder.ParentNode("Men", "");
        TreeNode node = new TreeNode(value);
        // The child is added before createNodeView is called, because the binder decides the
        // icon's visibility from the node's children at that point.
        node.addChild(new TreeNode(new ChildNodeViewBinder.ChildNode("Boots", "")));
        View view = new ParentNodeViewBinder(RuntimeEnvironment.getApplication()).createNodeView(node, value);

        assertEquals(View.VISIBLE, view.findViewById(R.id.drawer_item_img).getVisibility());
    }

    @Test
    public void childWithIconShowsTitleAndIcon() {
        // The URL only needs to be non-empty; the test checks that the image view becomes visible,
        // not that any image loads.
        ChildNodeViewBinder.ChildNode value = new ChildNodeViewBinder.ChildNode("Boots", "http://127.0.0.1:9/boots.png");
        View view = new ChildNodeViewBinder(RuntimeEnvironment.getApplication())
                .createNodeView(new TreeNode(value), value);

        assertEquals("Boots", ((TextView) view.findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.cateogry_image).getVisibility());
    }
}
