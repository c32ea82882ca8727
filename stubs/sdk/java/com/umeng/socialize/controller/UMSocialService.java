// Stand-in for the Umeng social SDK: the share service; a post succeeds at once (code 200) and is kept as the last share.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMShareBoardListener;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {
    private static SocializeEntity lastShare;

    private final SocializeConfig config = new SocializeConfig();
    private final List<SnsPostListener> listeners = new ArrayList<SnsPostListener>();
    private final Map<SHARE_MEDIA, BaseShareContent> media = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
    private UMShareBoardListener boardListener;
    private String shareContent;
    private Dialog board;

    UMSocialService() { }

    /** What the last post in this process shared, or null. */
    public static SocializeEntity getLastShare() { return lastShare; }

    public SocializeConfig getConfig() { return config; }
    public void registerListener(SnsPostListener listener) { listeners.add(listener); }
    public void unregisterListener(SnsPostListener listener) { listeners.remove(listener); }
    public void setShareBoardListener(UMShareBoardListener listener) { boardListener = listener; }
    /** The text for platforms whose content sets none. */
    public void setShareContent(String text) { shareContent = text; }
    /** Each content type belongs to one platform and replaces that platform's earlier content. */
    public void setShareMedia(BaseShareContent content) { media.put(content.platform, content); }

    /** Posts the platform's content: onStart, then onComplete(platform, 200, entity), to the given and the registered listeners. */
    public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        BaseShareContent c = media.get(platform);
        SocializeEntity entity = c == null ? new SocializeEntity(platform, null, shareContent, null, null)
                : new SocializeEntity(platform, c.title, c.text != null ? c.text : shareContent, c.targetUrl, c.image);
        // A copy: listeners unregister themselves in onComplete.
        List<SnsPostListener> all = new ArrayList<SnsPostListener>(listeners);
        if (listener != null) { all.add(listener); }
        for (SnsPostListener l : all) { l.onStart(); }
        lastShare = entity;
        for (SnsPostListener l : all) { l.onComplete(platform, 200, entity); }
    }

    /** Shows the share board, a list of the configured platforms; picking one posts to it. */
    public void openShare(final Activity activity, boolean directShare) {
        dismissShareBoard();
        final List<SHARE_MEDIA> platforms = config.getPlatforms();
        CharSequence[] names = new CharSequence[platforms.size()];
        for (int i = 0; i < names.length; i++) { names[i] = platforms.get(i).toString(); }
        board = new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) { postShare(activity, platforms.get(which), null); }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (boardListener != null) { boardListener.onDismiss(); }
            }
        }).show();
        if (boardListener != null) { boardListener.onShow(); }
    }

    public void dismissShareBoard() {
        if (board != null) {
            board.dismiss();
            board = null;
        }
    }
}
