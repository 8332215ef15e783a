/*
 * Supplies ViewPager pages, one per story item in the given UserStories, each showing the item's
 * first image candidate. The returned view is the page key: isViewFromObject compares by identity,
 * and destroyItem casts the key back to a View and removes it from the container.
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
import com.cyvenia.storysaver.core.UserStories;
import com.squareup.picasso.Picasso;

import dev.niekirk.com.instagram4android.requests.payload.InstagramFeedItem;

import java.util.List;

public class FeedItemPagerAdapter extends PagerAdapter {
    private Context context;
    private List<InstagramFeedItem> feedItems;

    public FeedItemPagerAdapter(Context context, UserStories stories) {
        this.context = context;
        // Held by reference and never copied, so getCount follows whatever this list contains when
        // the pager asks; it must not be null.
        this.feedItems = stories.getStoryItems();
    }

    @Override
    public int getCount() {
        return feedItems.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        InstagramFeedItem story = feedItems.get(position);

        View view = LayoutInflater.from(context).inflate(R.layout.item_story_view, container, false);

        ImageView img = view.findViewById(R.id.img_story);

        // Always uses the first candidate of the item's image versions, which is the same choice
        // StoryListAdapter makes for its row background; an item with no candidates makes get(0)
        // throw.
        String imageUrl = story.getImage_versions2().getCandidates().get(0).getUrl();
        Picasso.get().load(imageUrl).fit().centerCrop().into(img);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
