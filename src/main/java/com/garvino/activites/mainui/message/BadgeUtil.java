/*
 * Shows an unread badge for any count other than "0", with counts of 100 or more labelled "99+".
 */
package com.garvino.activites.mainui.message;

import com.google.common.primitives.Ints;
import com.readystatesoftware.viewbadger.BadgeView;

public class BadgeUtil {
    public static void setBadge(BadgeView unReadBadge, String unRead) {
        if(!unRead.equals("0")) {
            if(Ints.tryParse(unRead)<100)
                unReadBadge.setText(unRead);
            else
                unReadBadge.setText("99+");
            unReadBadge.show();
        }
    }
}
