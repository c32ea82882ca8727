/*
 * Builds participant avatar cells from the list_cell_join layout and converts between dp and
 * pixels. Both cell builders run the same steps. They inflate the layout without a parent and load
 * the avatar from its URL when there is one. A creator gets a base-colour border and tag, and
 * friends get a friend tag. The nickname is shown or hidden according to the flag. The conversions
 * use the display density with round-half-up.
 */
package com.garvino.activites.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.garvino.activites.R;
import com.garvino.activites.models.JoinerModel;

public class ViewUtil {
    //创建小活动参与者的cellview，包括界面和属性填充功能
    public static View getPersonHeadView(LayoutInflater view_inflater, JoinerModel joiner, boolean hasNickname) {

        // With a null inflater nothing is built and null is returned, so callers must check before
        // adding the view.
        View rv = null;
        if (view_inflater != null) {
            // Inflated with a null parent, so the root's XML layout parameters are not applied;
            // the caller attaches and sizes the view.
            rv = view_inflater.inflate(R.layout.list_cell_join, null);

            RoundedImageView avatar = (RoundedImageView) rv.findViewById(R.id.cell_join_avatar_img);
            ImageView creatorTag = (ImageView) rv.findViewById(R.id.creator_tag);
            ImageView friendTag = (ImageView) rv.findViewById(R.id.friend_tag);
            TextView nickname = (TextView) rv.findViewById(R.id.cell_join_name);

            // Without a URL, the avatar keeps whatever image the layout sets.
            if (joiner.getAvatarUrl() != null) {
                ImageUtil.displayImageFromNet(joiner.getAvatarUrl(), avatar, ImageUtil.avatarImgOptions);
            }
            if (joiner.isCreator()) {
                avatar.setBorderColor(avatar.getResources().getColor(R.color.base_color));
                creatorTag.setVisibility(View.VISIBLE);
            } else {
                creatorTag.setVisibility(View.GONE);
            }

            if (joiner.isFriend()) {
                friendTag.setVisibility(View.VISIBLE);
            } else {
                friendTag.setVisibility(View.GONE);
            }

            // GONE also removes the nickname's space, so the cell shrinks to the avatar and tags.
            if (hasNickname) {
                nickname.setText(joiner.getNickName());
            } else {
                nickname.setVisibility(View.GONE);
            }

        }

        return rv;
    }

    /**
     * Runs the same steps as getPersonHeadView and yields the same cell; only the nickname view is
     * looked up later.
     */
    public static View getHistoryAvatarView(LayoutInflater view_inflater, JoinerModel joiner, boolean hasNickname){
        View rv = null;
        if (view_inflater != null) {
            rv = view_inflater.inflate(R.layout.list_cell_join, null);

            RoundedImageView avatar = (RoundedImageView) rv.findViewById(R.id.cell_join_avatar_img);
            ImageView creatorTag = (ImageView) rv.findViewById(R.id.creator_tag);
            ImageView friendTag = (ImageView) rv.findViewById(R.id.friend_tag);
            if (joiner.getAvatarUrl() != null) {
                ImageUtil.displayImageFromNet(joiner.getAvatarUrl(), avatar, ImageUtil.avatarImgOptions);
            }
            if (joiner.isCreator()) {
                avatar.setBorderColor(avatar.getResources().getColor(R.color.base_color));
                creatorTag.setVisibility(View.VISIBLE);
            } else {
                creatorTag.setVisibility(View.GONE);
            }

            if (joiner.isFriend()) {
                friendTag.setVisibility(View.VISIBLE);
            } else {
                friendTag.setVisibility(View.GONE);
            }

            TextView nickname = (TextView) rv.findViewById(R.id.cell_join_name);
            if (hasNickname) {
                nickname.setText(joiner.getNickName());
            } else {
                nickname.setVisibility(View.GONE);
            }
        }
        return rv;
    }


    /**
     * Divides by density and adds 0.5 before truncating, which rounds positive results to the
     * nearest dp; for example, 3 px at density 2.0 gives 1.5 + 0.5 = 2 dp.
     */
    public static int getDpFromPix(Context context, float pixValue){
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(pixValue/density+0.5f);
    }

    /**
     * Multiplies by density with the same rounding; for example, 10 dp at density 1.5 gives 15.0 +
     * 0.5, truncated to 15 px.
     */
    public static int getPixFromDp(Context context, float dpValue){
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*density+0.5f);
    }
}
