/*
 * Fills a list of categories, one reused row per Category, each showing the title and a count
 * badge. The count's source depends on the category id and, for ids -1 and -2, on the mode given
 * to setMode and on whether KidsMode is on. Other ids count their child channels plus child
 * categories. Rows are inflated once and their child views cached in a ViewHolder stored as the
 * view's tag, so later calls only rebind text and visibility.
 */
package com.valterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    private final Context context;
    private final List<Category> categories;
    /**
     * Passed unchanged to KidsMode and Global for the favourites and history counts; it stays -1
     * until setMode is called, and setMode only stores the value, so rows already bound keep their
     * old counts until they are rebound.
     */
    private int mode = -1;

    public CategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    public void setMode(int mode) { this.mode = mode; }

    @Override public int getCount() { return categories.size(); }
    @Override public Category getItem(int pos) { return categories.get(pos); }
    /**
     * Ids are plain list positions, so they are not stable when the list changes.
     */
    @Override public long getItemId(int pos) { return pos; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so findViewById runs only for
        // freshly inflated rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_category, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.tv_category_image);
            holder.index = convertView.findViewById(R.id.tv_category_index);
            holder.name  = convertView.findViewById(R.id.tv_category_name);
            holder.info  = convertView.findViewById(R.id.tv_category_info);
            holder.year  = convertView.findViewById(R.id.tv_category_year);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = categories.get(position);

        // ── Name ──────────────────────────────────────────────
        holder.name.setText(category.title != null ? category.title : "");
        // Colour is set on every bind so a recycled row shows the same opaque white text.
        holder.name.setTextColor(0xFFFFFFFF);

        // ── Count badge ───────────────────────────────────────
        if (holder.info != null) {
            // The layout may lack the info view, hence the null check; id -3 shows no count at
            // all.
            if (category.id == -3) {
                holder.info.setVisibility(View.GONE);
            } else if (category.id == -1 || category.id == -2) {
                // favorites / history; kids mode counts only the allowed items
                int m = mode;
                boolean kid = KidsMode.isOn();
                int count;
                if (category.id == -1) {
                    // With kids mode on, favourites count only what KidsMode.itemsFor returns for
                    // the mode, not the full favourites count.
                    if (kid) {
                        count = KidsMode.itemsFor(m).size();
                    } else {
                        count = Global.favCount(m);
                    }
                } else {
                    count = kid
                            ? KidsMode.allowedHistoryCount(m)
                            : Global.getHistoryForMode(m).size();
                }
                holder.info.setText(String.valueOf(count));
                holder.info.setVisibility(View.VISIBLE);
            } else {
                // For an ordinary category with, say, 12 channels and 3 subcategories, the badge
                // reads 15.
                int count = category.pChannels.size() + category.pCategories.size();
                holder.info.setText(String.valueOf(count));
                holder.info.setVisibility(View.VISIBLE);
            }
        }

        // ── Hide unused index/image ───────────────────────────
        if (holder.index != null) holder.index.setVisibility(View.GONE);
        // Index and image are hidden on every bind, so a row never shows them whatever the
        // layout's defaults are.
        if (holder.image != null) holder.image.setVisibility(View.GONE);

        return convertView;
    }

    static class ViewHolder {
        ImageView image;
        TextView index, name, info, year;
    }
}
