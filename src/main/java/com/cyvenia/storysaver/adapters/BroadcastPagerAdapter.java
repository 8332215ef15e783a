/*
 * Supplies ViewPager pages, one per live broadcast in the given UserStories, each showing the
 * broadcast's cover frame. The broadcast list is read once in the constructor. instantiateItem
 * inflates a page, starts an asynchronous Picasso load into its image, adds it to the container
 * and returns that view as the page key. This is why isViewFromObject compares by identity and
 * destroyItem can cast the key back to a View to remove it.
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

import dev.niekirk.com.instagram4android.requests.payload.InstagramBroadcast;

import java.util.List;

public class BroadcastPagerAdapter extends PagerAdapter {
    private Context context;
    private List<InstagramBroadcast> broadcasts;

    public BroadcastPagerAdapter(Context context, UserStories stories) {
        this.context = context;
        // getCount dereferences this list, so the UserStories passed in must return a non-null
        // broadcast list.
        this.broadcasts = stories.getBroadcasts();
    }

    @Override
    public int getCount() {
        return broadcasts.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        InstagramBroadcast story = broadcasts.get(position);

        View view = LayoutInflater.from(context).inflate(R.layout.item_story_view, container, false);

        ImageView img = view.findViewById(R.id.img_story);

        String imageUrl = story.getCover_frame_url();
        Picasso.get().load(imageUrl).fit().centerCrop().into(img);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
