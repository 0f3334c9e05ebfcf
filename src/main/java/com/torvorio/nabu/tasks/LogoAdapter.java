/*
 * Feeds a list of Post objects to the logo grid. Each tile shows the post's title and passes its
 * imageUrl to an ImageLoader, which fills the image in the background. setList swaps the list and
 * tells the grid to redraw, and item ids are the posts' id fields.
 */
package com.torvorio.nabu.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvorio.nabu.R;

import java.util.List;

/**
 * The logo grid's tiles: each post's image and title.
 */
public class LogoAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private List<Post> mList;

    public LogoAdapter(Context context, List<Post> list) {
        mInflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoader(context);
        mList = list;
    }

    public void setList(List<Post> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Post getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a null convertView is inflated; a recycled tile is reused. attachToRoot is false
        // because the grid adds the view itself.
        if (view == null) {
            view = mInflater.inflate(R.layout.logo_item, parent, false);
        }
        Post post = getItem(position);
        TextView title = view.findViewById(R.id.logo_item_title);
        title.setText(post.title);
        ImageView image = view.findViewById(R.id.logo_item_image);
        // Runs on every bind, recycled or not. displayImage skips the reload when the view's tag
        // already holds this url and the view shows a drawable.
        mImageLoader.displayImage(post.imageUrl, image);
        return view;
    }
}
