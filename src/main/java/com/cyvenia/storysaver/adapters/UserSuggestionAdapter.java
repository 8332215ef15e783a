/*
 * Supplies a dropdown list of user summaries, each row showing the profile picture and the
 * username. getItem returns the summary itself, and getItemId returns the user's pk, so item ids
 * are those numeric keys. getView reuses a recycled row through a ViewHolder kept in its tag, so
 * findViewById runs only when a row is first inflated. Counts and items come from the list
 * reference held here, which is the same list given to the superclass.
 */
package com.cyvenia.storysaver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvenia.storysaver.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.util.List;

public class UserSuggestionAdapter extends ArrayAdapter {
    private Context context;
    private List<InstagramUserSummary> users;

    public UserSuggestionAdapter(Context context, List<InstagramUserSummary> users) {
        // The one-line layout is only ArrayAdapter's default; getView below overrides it and
        // inflates item_popup_list.
        super(context, android.R.layout.simple_dropdown_item_1line, users);
        this.context = context;
        this.users = users;
    }

    public InstagramUserSummary getUser(int position) {
        return users.get(position);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public long getItemId(int position) {
        return users.get(position).getPk();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; its holder is stored as the
        // tag so later reuse skips the lookups.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_list, parent, false);
            holder = new ViewHolder();
            holder.profilePic = convertView.findViewById(R.id.popup_profile_pic);
            holder.username = convertView.findViewById(R.id.popup_username);
            convertView.setTag(holder);
        } else {
            // The tag must be the ViewHolder set above, so this cast relies on every view passed
            // back having been created by this method.
            holder = (ViewHolder)convertView.getTag();
        }

        String url = users.get(position).getProfile_pic_url();
        Picasso.get().load(url).fit().centerCrop().into(holder.profilePic);
        holder.username.setText(users.get(position).getUsername());

        return convertView;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);

    }

    class ViewHolder {
        RoundedImageView profilePic;
        TextView username;
    }
}
