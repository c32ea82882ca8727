/*
 * Gives one row, at the index from initSpecialPosition, a view that is built once, passed to
 * processSpecialItem and then reused, so the subclass's changes to that row survive scrolling. A
 * tag marks that view so it is not recycled into other rows. When the list offers an ordinary
 * row's convertView to the special row, that view is kept in tempConvertView and given back to the
 * next ordinary row that is offered the special view.
 */
package com.garvino.activites.extend.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garvino.activites.R;

import java.util.List;
import java.util.Map;

public abstract class SpecialPositionProcessorAdapter extends NetImageSimpleAdapter
{
    protected View specialConvertView;
    protected View tempConvertView;
    //特殊项的位置，从0开始
    protected int specialPosition = initSpecialPosition();

    public SpecialPositionProcessorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    protected abstract int initSpecialPosition();
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;

        // Example with specialPosition 2: the first call for row 2 builds the view through super
        // and caches it; later calls for row 2 return that cached view and keep the offered
        // convertView in tempConvertView.
        if (position ==  specialPosition && specialConvertView != null) {
            //特殊项已经生成了view就直接用这个
            tempConvertView = convertView;
            convertView = specialConvertView;
            view = convertView;
        } else {
            if (convertView != null) {
                //如果convertView已经是一个特殊项的view（已经被下面设置了特殊Tag），则将保存的其他项的convertView重新指向这个convertView
                if (convertView.getTag(R.id.SpecialPositionProcessorAdapter_SpecialTag) != null && (Boolean)convertView.getTag(R.id.SpecialPositionProcessorAdapter_SpecialTag) == true) {
                    convertView = tempConvertView;
                    tempConvertView = null;
                }
            }
            view = super.getView(position, convertView, parent);

            //用户自己处理特殊项
            if (view != null && position == specialPosition) {
                processSpecialItem(view);
                //设置Tag，表明这个convertView是一个特殊的view，在convertView重用的时候，不要将原始的convertView传进去
                view.setTag(R.id.SpecialPositionProcessorAdapter_SpecialTag, true);
                specialConvertView = view;
            }
        }

        return view;
    }

    /**
     * 对特殊项的处理
     */
    protected abstract void processSpecialItem(View view);
}
