/*
 * A list row showing a joiner's avatar, name and tags with a checkbox image, usable in checkable
 * lists because it implements Checkable. setData fills the views from a JoinerModel, and
 * setChecked keeps the flag and the checkbox image in step; showCheckBox makes the checkbox
 * visible.
 */
package com.garvino.activites.extend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.garvino.activites.R;
import com.garvino.activites.models.JoinerModel;
import com.garvino.activites.util.ImageUtil;

public class CheckableAvatarCell extends LinearLayout implements Checkable {

    private boolean mChecked = false;

    public CheckableAvatarCell(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_cell_join_big, this);
    }

    @Override
    public void setChecked(boolean b) {
        // The image is swapped on every call, even when the flag does not change.
        mChecked = b;
        ImageView checkBoxImageView = (ImageView) findViewById(R.id.checkImageView);
        if(mChecked){
            checkBoxImageView.setImageResource(R.drawable.checkbox_selected);
        }else {
            checkBoxImageView.setImageResource(R.drawable.checkbox_unselected);
        }
    }

    public void showCheckBox() {
        findViewById(R.id.checkImageView).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the checkbox image follows the flag.
        setChecked(!mChecked);
    }

    /**
     * Each tag is set visible or gone in both branches so a reused cell drops the previous
     * joiner's tags; with a null avatar URL the avatar image is left as it was.
     */
    public void setData(JoinerModel joiner) {
        RoundedImageView avatarView = (RoundedImageView) findViewById(R.id.cell_join_avatar_img);
        ImageView creatorTagView = (ImageView) findViewById(R.id.creator_tag);
        ImageView friendTagView = (ImageView) findViewById(R.id.friend_tag);
        ImageView quitRatingTagView = (ImageView) findViewById(R.id.quited_rating_tag);
        TextView nameView = (TextView) findViewById(R.id.cell_join_name);
        if (joiner.getAvatarUrl() != null) {
            ImageUtil.displayImageFromNet(joiner.getAvatarUrl(), avatarView, ImageUtil.avatarImgOptions);
        }
        if (joiner.isCreator()) {
            // Creators get a border in the base color, all others the avatar border color.
            avatarView.setBorderColor(avatarView.getResources().getColor(R.color.base_color));
            creatorTagView.setVisibility(View.VISIBLE);
        } else {
            avatarView.setBorderColor(avatarView.getResources().getColor(R.color.laipa_avatar_border));
            creatorTagView.setVisibility(View.GONE);
        }
        if (joiner.isFriend()) {
            friendTagView.setVisibility(View.VISIBLE);
        } else {
            friendTagView.setVisibility(View.GONE);
        }
        if (joiner.isQuitedRating()) {
            quitRatingTagView.setVisibility(View.VISIBLE);
        } else {
            quitRatingTagView.setVisibility(View.GONE);
        }
        nameView.setText(joiner.getNickName());
    }
}
