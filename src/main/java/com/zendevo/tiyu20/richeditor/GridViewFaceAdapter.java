/*
 * Shows the rich editor's emoji picker as a grid of fifty face drawables, one ImageView per cell.
 * The constructor fixes the resource id array, and the length of that array sets getCount. For
 * each cell, getView reuses or creates a view and sets its image. It also stores an HTML img
 * snippet as the view's tag, so a click handler can read the markup to insert straight from the
 * clicked view.
 */
package com.zendevo.tiyu20.richeditor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zendevo.tiyu20.R;

public class GridViewFaceAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Drawable resource ids in grid order, so position p shows face_icon number p+1.
     */
    private int[] mImageIds = null;

    public GridViewFaceAdapter(Context c){
        mContext = c;
        mImageIds = new int[]{
                R.drawable.face_icon01, R.drawable.face_icon02, R.drawable.face_icon03, R.drawable.face_icon04, R.drawable.face_icon05
                , R.drawable.face_icon06, R.drawable.face_icon07, R.drawable.face_icon08, R.drawable.face_icon09, R.drawable.face_icon10
                , R.drawable.face_icon11, R.drawable.face_icon12, R.drawable.face_icon13, R.drawable.face_icon14, R.drawable.face_icon15
                , R.drawable.face_icon16, R.drawable.face_icon17, R.drawable.face_icon18, R.drawable.face_icon19, R.drawable.face_icon20
                , R.drawable.face_icon21, R.drawable.face_icon22, R.drawable.face_icon23, R.drawable.face_icon24, R.drawable.face_icon25
                , R.drawable.face_icon26, R.drawable.face_icon27, R.drawable.face_icon28, R.drawable.face_icon29, R.drawable.face_icon30
                , R.drawable.face_icon31, R.drawable.face_icon32, R.drawable.face_icon33, R.drawable.face_icon34, R.drawable.face_icon35
                , R.drawable.face_icon36, R.drawable.face_icon37, R.drawable.face_icon38, R.drawable.face_icon39, R.drawable.face_icon40
                , R.drawable.face_icon41, R.drawable.face_icon42, R.drawable.face_icon43, R.drawable.face_icon44, R.drawable.face_icon45
                , R.drawable.face_icon46, R.drawable.face_icon47, R.drawable.face_icon48, R.drawable.face_icon49, R.drawable.face_icon50
        };
    }

    @Override
    public int getCount() {
        return mImageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the drawable; getItemId returns the resource id
        // instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return mImageIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only newly created cells get their size and scale type: 85 by 85 raw pixels, centered.
        // Recycled convertViews already carry these settings.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(85,85));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else {
            imageView = (ImageView) convertView;
        }

        // The image and the tag are set on every call, whether the cell is new or recycled, so a
        // reused cell never keeps the previous position's face or markup. The tag number is
        // position+1 padded to two digits: position 0 gives "01" and position 49 gives "50".
        imageView.setImageResource(mImageIds[position]);
        // The tag holds the HTML snippet inserted into the editor for this emoji
        imageView.setTag("<img src=\"https://imgv1.cdn.example/image/emoji/face_iocn"+ String.format("%02d", position+1) +".png\" width=\"20\" height=\"20\" alt=\"face_iocn"+ String.format("%02d", position+1) +"\" data-emoji=\"true\" data-non-image=\"true\">");
        return imageView;
    }
}
