/*
 * Backs a ViewPager with one page per node in the list it is given. The pager reads getCount and
 * then calls instantiateItem, which inflates a page, starts a Picasso load of the node's display
 * URL into the page's image and adds the page to the container. destroyItem later removes that
 * same view. The list is kept as passed in, so a change to it must be followed by
 * notifyDataSetChanged before the pager can show the new count.
 */
package com.cyvenia.storysaver.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvenia.storysaver.R;
import com.cyvenia.storysaver.igtv.IgtvNode;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Pages through IGTV nodes, one inflated image page per node, each showing the node's display URL.
 */
public class IgtvNodePagerAdapter extends PagerAdapter {
    private Context context;
    private List<IgtvNode> nodes;

    public IgtvNodePagerAdapter(Context context, List<IgtvNode> nodes) {
        this.context = context;
        this.nodes = nodes;
    }

    @Override
    public int getCount() {
        // The size is read on every call, so the page count follows the list's current size.
        return nodes.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so comparing by identity is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // position comes from the pager and stays below getCount(). The list must not shrink
        // between the count and this call, or get throws.
        IgtvNode node = nodes.get(position);

        // The view is not attached on inflate so it is added exactly once below.
        View view = LayoutInflater.from(context).inflate(R.layout.item_story_view, container, false);

        ImageView img = view.findViewById(R.id.img_story);

        String imageUrl = node.getDisplayUrl();
        // fit() waits until the ImageView has been measured and then resizes to its bounds, and
        // centerCrop fills it and trims the overflow. The image arrives asynchronously, after this
        // method has returned.
        Picasso.get().load(imageUrl).fit().centerCrop().into(img);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removing the view balances the addView in instantiateItem.
        container.removeView((View) object);
    }
}
