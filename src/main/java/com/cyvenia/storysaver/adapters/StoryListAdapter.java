/*
 * Binds each UserStories in a list to a row showing the username, a rounded profile picture, a
 * background image and two badges, and reports row clicks to an optional listener. The
 * RecyclerView callbacks delegate to createHolder and bindHolder. The adapter keeps the caller's
 * list reference, so changes to it appear only after refresh. A click looks up the row's current
 * adapter position in that same list.
 */
package com.cyvenia.storysaver.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvenia.storysaver.R;
import com.cyvenia.storysaver.core.UserStories;
import com.cyvenia.storysaver.igtv.IgtvNode;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import dev.niekirk.com.instagram4android.requests.payload.InstagramBroadcast;
import dev.niekirk.com.instagram4android.requests.payload.InstagramFeedItem;

import java.util.List;

public class StoryListAdapter extends RecyclerView.Adapter<StoryListAdapter.StoryViewHolder> {
    private Context context;
    private List<UserStories> stories;
    /**
     * Null until setItemClickListener is called; while null, clicks are ignored rather than
     * failing.
     */
    private ItemClickListener listener;


    public StoryListAdapter(Context context, List<UserStories> stories) {
        this.context = context;
        this.stories = stories;
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    public StoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_story_mainlist, parent, false);

        return new StoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StoryViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Shows the list's current contents; call it after every change to the list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Example: a user with no story items and one broadcast gets that broadcast's cover as
     * background, a visible live badge, and an IGTV badge only if getDownloadedMedia is non-empty.
     */
    public void bindHolder(StoryViewHolder holder, int position) {
        holder.username.setText(stories.get(position).getUsername());

        List<InstagramFeedItem> feedItems = stories.get(position).getStoryItems();
        List<InstagramBroadcast> broadcasts = stories.get(position).getBroadcasts();

        // Background: first story image, else first live cover, else a fallback image
        String imageUrl;
        if(feedItems != null && !feedItems.isEmpty()) {
            // Assumes the first story item has at least one image candidate.
            imageUrl = feedItems.get(0).getImage_versions2().getCandidates().get(0).getUrl();
        }
        else if( broadcasts != null && !broadcasts.isEmpty() ) {
            imageUrl = broadcasts.get(0).getCover_frame_url();
        }
        else {
            imageUrl = "https://i.imgur.com/6iJCDVa.jpg";
        }

        String profilePicUrl = stories.get(position).getProfilePicUrl();
        List<IgtvNode> igtvNodes = stories.get(position).getDownloadedMedia();
        // Visibility is set in both branches because holders are reused; leaving one branch out
        // would keep a badge from a previously bound user.
        if (igtvNodes == null || igtvNodes.isEmpty()) {
            holder.igtvBadge.setVisibility(View.GONE);
        } else {
            holder.igtvBadge.setVisibility(View.VISIBLE);
        }

        if ( broadcasts == null || broadcasts.isEmpty()) {
            holder.liveBadge.setVisibility(View.GONE);
        } else {
            holder.liveBadge.setVisibility(View.VISIBLE);
        }

        // Both images load asynchronously through Picasso, so the row text appears before the
        // pictures.
        Picasso.get().load(imageUrl).fit().centerCrop().into(holder.background);
        Picasso.get().load(profilePicUrl).fit().centerCrop().into(holder.profilePic);
    }

    @NonNull
    @Override
    public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView background;
        RoundedImageView profilePic;
        TextView username;
        ImageView igtvBadge;
        ImageView liveBadge;

        public StoryViewHolder(View itemView) {
            super(itemView);

            background = itemView.findViewById(R.id.item_background_img);
            profilePic = itemView.findViewById(R.id.item_profile_img);
            username = itemView.findViewById(R.id.tv_username);
            igtvBadge = itemView.findViewById(R.id.img_has_igtv);
            liveBadge = itemView.findViewById(R.id.img_has_live);

            // The whole row is the click target, not just the picture or name.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onItemClicked(v);
        }

        private void onItemClicked(View view) {
            if(listener != null) {
                // getAdapterPosition gives the row's position in the current data, which can
                // differ from the position it was last bound at.
                listener.onItemClickListener(stories.get(getAdapterPosition()));
            }
        }
    }

    public interface ItemClickListener {
        public void onItemClickListener(UserStories userStories);
    }
}
