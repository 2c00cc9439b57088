/*
 * Builds the menu tree from AppConfig's collection nodes each time the view is created, copying
 * their nesting into TreeNode objects shown by AndroidTreeView. Each node's click listener
 * captures its CollectionNode. A click on a leaf turns that node's title, type and url into an
 * ActionItem and passes it to LinkNavigator; clicks on nodes with children take no action here.
 * drawerMode decides whether the activity's DrawerLayout is closed after a leaf opens.
 */
package com.qualaro.robin.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualaro.carplus.R;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConfig;
import com.qualaro.model.CollectionNode;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.widget.treeview.ChildNodeViewBinder;
import com.qualaro.widget.treeview.ParentNodeViewBinder;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.List;

/**
 * The drawer menu: the shop's collection tree. A node with children expands; a leaf opens its
 * action, and in drawer mode the drawer then closes.
 */
public class DrawerFragment extends Fragment {

    /**
     * Can be set directly on the field; a "drawer" argument, when present, overrides it.
     */
    public boolean drawerMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The current field value is the default, so a missing key keeps what was set
            // directly.
            drawerMode = getArguments().getBoolean("drawer", drawerMode);
        }
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        TreeNode root = TreeNode.root();
        addNodes(root, AppConfig.getCollectionNodes(), true);
        AndroidTreeView treeView = new AndroidTreeView(getContext(), root);
        ((FrameLayout) view.findViewById(R.id.drawer_tree_container)).addView(treeView.getView());
        return view;
    }

    // Top-level entries and entries with children use the parent row, nested leaves the child row.
    private void addNodes(TreeNode parent, List<CollectionNode> nodes, boolean topLevel) {
        for (final CollectionNode node : nodes) {
            TreeNode treeNode;
            // A top-level leaf still gets the parent row, while a second-level node with no
            // children gets the child row.
            if (topLevel || !node.getChildren().isEmpty()) {
                treeNode = new TreeNode(new ParentNodeViewBinder.ParentNode(node.getTitle(), ""))
                        .setViewHolder(new ParentNodeViewBinder(getContext()));
            } else {
                treeNode = new TreeNode(new ChildNodeViewBinder.ChildNode(node.getTitle(), ""))
                        .setViewHolder(new ChildNodeViewBinder(getContext()));
            }
            // The lambda captures this loop's node, so each click reports its own collection
            // entry.
            treeNode.setClickListener((n, value) -> onNodeClicked(n, node));
            // Recursion stops at nodes with an empty child list. getChildren must not return null,
            // since isEmpty is called on it above.
            addNodes(treeNode, node.getChildren(), false);
            parent.addChild(treeNode);
        }
    }

    private void onNodeClicked(TreeNode treeNode, CollectionNode node) {
        // Only leaves open an action; clicks on nodes with children return here.
        if (!treeNode.isLeaf()) {
            return;
        }
        ActionItem actionItem = new ActionItem();
        actionItem.setTitle(node.getTitle());
        actionItem.setType(node.getType());
        actionItem.setValue(node.getUrl());
        LinkNavigator.openAction(getActivity(), getContext(), actionItem, "Drawer");
        if (drawerMode) {
            ((DrawerLayout) getActivity().findViewById(R.id.drawer)).closeDrawers();
        }
    }
}
