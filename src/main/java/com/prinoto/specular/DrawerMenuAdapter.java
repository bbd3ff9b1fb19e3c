/*
 * Feeds a RecyclerView drawer menu whose first row is a header describing the given user and whose
 * later rows are the given menu entries. getItemViewType marks row 0 as the header, and
 * onCreateViewHolder inflates the matching layout. The ViewHolder looks up only that layout's
 * views, and onBindViewHolder fills them. Entries are shifted by one, so entry i of the list
 * appears at adapter position i + 1.
 */
package com.prinoto.specular;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinoto.api.User;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DrawerMenuAdapter extends RecyclerView.Adapter<DrawerMenuAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context context;
    /**
     * Menu entries shown below the header; the list is kept by reference, so later changes to it
     * appear only after the adapter is notified.
     */
    private List<DrawerItem> mItems;
    private User user;

    DrawerMenuAdapter(List<DrawerItem> items, User user, Context context) {
        this.context = context;
        this.user = user;
        mItems = items;
    }

    @Override
    public DrawerMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for a view type other than the two constants; getItemViewType only ever
        // returns those two.
        ViewHolder holder = null;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
            holder = new ViewHolder(v, viewType, context); //creating new view holder
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            holder = new ViewHolder(v, viewType, context); //creating new view holder
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(DrawerMenuAdapter.ViewHolder holder, int position) {

        if (holder.viewType == TYPE_ITEM) {

            // Subtracts one for the header row: position 3 reads entry 2 of mItems.
            holder.drawerItemText.setText(mItems.get(position - 1).text);
            int iconResourceID = mItems.get(position - 1).icon;
            // An icon ID of 0 means no icon; INVISIBLE rather than GONE keeps the icon's space in
            // the layout.
            if (iconResourceID != 0) {
                holder.drawerItemIcon.setImageResource(iconResourceID);
                holder.drawerItemIcon.setVisibility(View.VISIBLE);
            } else {
                holder.drawerItemIcon.setVisibility(View.INVISIBLE);
            }

        } else {
            // Drawer header
            Picasso.with(context).load(user.profilePictureURL).placeholder(R.drawable.default_profile).into(holder.drawerHeaderImage);
            holder.drawerHeaderName.setText(user.firstName + " " + user.lastName);
            holder.drawerHeaderNameDetail.setText(user.email);
            // Only users with a company get the company colour and logo. primaryColor must be a
            // string Color.parseColor accepts, such as #RRGGBB, or parsing throws.
            if (user.BSBCompany != null) {
                holder.headerLayout.setBackgroundColor(Color.parseColor(user.BSBCompany.primaryColor));
                Picasso.with(context).load(user.BSBCompany.invertedLogoURL).into(holder.drawerBusinessLogo);
                holder.drawerBusinessLogo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the number of entries, for the header; an empty list still shows the
        // header alone.
        return (mItems.size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    /**
     * Serves both row kinds; viewType decides which set of view fields is looked up, and the other
     * set stays null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public int viewType;
        Context context;

        // list view
        ImageView drawerItemIcon;
        TextView drawerItemText;

        // drawer
        RelativeLayout headerLayout;
        TextView drawerHeaderName;
        TextView drawerHeaderNameDetail;
        ImageView drawerHeaderImage;
        ImageView drawerBusinessLogo;


        public ViewHolder(View itemView, int viewType, Context context) {
            super(itemView);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            this.context = context;

            this.viewType = viewType;
            if (viewType == TYPE_ITEM) {
                drawerItemText = (TextView) itemView.findViewById(R.id.drawer_item_text);
                drawerItemIcon = (ImageView) itemView.findViewById(R.id.drawer_item_icon);
            } else {
                headerLayout = (RelativeLayout) itemView.findViewById(R.id.drawer_header);
                drawerHeaderName = (TextView) itemView.findViewById(R.id.drawer_header_name);
                drawerHeaderNameDetail = (TextView) itemView.findViewById(R.id.drawer_header_name_detail);
                drawerHeaderImage = (ImageView) itemView.findViewById(R.id.drawer_header_image);
                drawerBusinessLogo = (ImageView) itemView.findViewById(R.id.drawer_header_business_logo);
            }
        }

        @Override
        public void onClick(View v) {}
    }

    /**
     * One menu entry: text and icon are resource IDs, with 0 standing for no icon, and tag is any
     * value the caller supplies.
     */
    public static class DrawerItem {

        Object tag;
        int text;
        int icon;

        public DrawerItem(Object tag, int text, int icon) {
            this.tag = tag;
            this.text = text;
            this.icon = icon;
        }

        public DrawerItem(Object tag, int text) {
            this.tag = tag;
            this.text = text;
            this.icon = 0;
        }
    }
}
