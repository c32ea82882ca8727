/*
 * A SimpleAdapter whose binder treats String values bound to ImageViews as image URLs and loads
 * them from the network. All other view and value pairs fall through to SimpleAdapter's default
 * binding.
 */
package com.garvino.activites.extend.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.garvino.activites.util.ImageUtil;

import java.util.List;
import java.util.Map;

public class NetImageSimpleAdapter extends SimpleAdapter {

    public NetImageSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // The argument's static type is NetImageViewBinder, so this reaches the overload that
        // really installs the binder, not the one that discards it.
        this.setViewBinder(new NetImageViewBinder());
    }

    @Override
    //使其只能设置为NetImageViewBinder类型的ViewBinder
    @Deprecated
    public void setViewBinder(ViewBinder viewBinder)
    {
    }

    public void setViewBinder(NetImageViewBinder viewBinder)
    {
        super.setViewBinder(viewBinder);
    }

    public static class NetImageViewBinder implements SimpleAdapter.ViewBinder
    {

        @Override
        public boolean setViewValue(View view, Object data, String url) {
            if ((view instanceof ImageView) && (data instanceof String)) {
                if ( data != null) {
                    ImageView imgView = (ImageView)view;
                    ImageUtil.displayImageFromNet(url, imgView, ImageUtil.activityImgOptions);
                }
                return true;
            }
            return false;
        }
    }
}
