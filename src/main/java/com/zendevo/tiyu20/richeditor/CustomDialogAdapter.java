/*
 * Binds a list of RichDialogBean rows as a single-choice list, each showing its text and a
 * selected or unselected mark from the bean's flag. A tap rewrites every bean's flag so only the
 * tapped one is selected, redraws the list, and forwards the tap through performItemClick, so the
 * host's item click listener runs with selection already updated. The parent passed to getView
 * must be an AdapterView for that forwarding to work.
 */
package com.zendevo.tiyu20.richeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendevo.tiyu20.R;

import java.util.List;

/**
 * A row per bean: its content and a mark showing whether it is selected. Tapping a row selects
 * that bean alone, then hands the click on to the list's own item click listener.
 */
public class CustomDialogAdapter extends BaseAdapter {
    private final Context context;
    private final List<RichDialogBean> list;

    public CustomDialogAdapter(Context context, List<RichDialogBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_rich_dialog, parent, false);
        }
        RichDialogBean bean = list.get(position);
        ((TextView) convertView.findViewById(R.id.rich_dialog_content)).setText(bean.getContent());
        ((ImageView) convertView.findViewById(R.id.rich_dialog_check)).setImageResource(
                bean.isSelected() ? R.drawable.rich_dialog_selected : R.drawable.rich_dialog_unselected);
        // A new listener is attached on each bind because recycled rows move to other positions
        // and the captured position must match the row shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < list.size(); i++) {
                    // Clears all others in the same pass: with three beans and a tap on the
                    // second, the flags become false, true, false.
                    list.get(i).setSelected(i == position);
                }
                // Redraws the marks before the item click listener runs.
                notifyDataSetChanged();
                ((AdapterView<?>) parent).performItemClick(v, position, getItemId(position));
            }
        });
        return convertView;
    }
}
