/*
 * Builds a prefilled ActivityInfo from an activity model and opens DetailActivity with it, but
 * only when ComponentUtil.checkRegiseter passes for the context.
 */
package com.garvino.activites.mainui.pafun;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Joiner;
import com.garvino.activites.addactivity.ActivityInfo;
import com.garvino.activites.addactivity.ActivityInfoManager;
import com.garvino.activites.addactivity.DetailActivity;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.models.PafunActivityModel;
import com.garvino.activites.util.ProjectUtil;

import java.util.Calendar;

public class PaFunUtil {
	public static void goToPafunDetail(Context context,PafunActivityModel model){
		if (ComponentUtil.checkRegiseter(context))
		{
			ActivityInfo info = new ActivityInfo();
			info.setLabelList(model.getTags());
			info.setDecription(model.getShortDescription());
			// Joins longitude, latitude, address and POI address with ":"; Guava's Joiner throws
			// NullPointerException if any of them is null.
			String mapAddress = Joiner.on(":").join(model.getLongitude(),model.getLatitude(),model.getAddress(),model.getPoiAddress());
			info.setMapAddress(mapAddress);
			// Starts at the next hour with minutes set to zero, so 14:37:20 gives 15:00:20, since
			// seconds are kept, and ends one hour later.
			Calendar calendar= Calendar.getInstance();
			calendar.add(Calendar.HOUR, 1);
			calendar.set(Calendar.MINUTE, 0);
			info.setStartTime(calendar.getTime());
			calendar.add(Calendar.HOUR, 1);
			info.setEndTime(calendar.getTime());
			//填写趴趣所需特殊信息
			info.setSourcePafunId(model.getId());
			// Only a profile with a positive sincerity number gets stranger visibility and a
			// sincerity number of 1.
			if(ProjectUtil.getProfile(context).getSincerityNo() > 0 ){
				info.setStrangerVisible(true);
				info.setSincerityNo(1);
			}
			// A maximum of -1 becomes the label 人数不限; any other value is stored as its number
			// text.
			if(model.getMaxParticipant().intValue() == -1){
				info.setPeopleNo("人数不限");
			}
			else {
				info.setPeopleNo(model.getMaxParticipant().toString());
			}
			info.setPaFunCovers(model.getCovers());
				
			// The info is handed over through ActivityInfoManager; the Intent carries only the
			// "source" extra.
			ActivityInfoManager.setActivityInfo(info);
			Intent intent = new Intent(context, DetailActivity.class);
			intent.putExtra("source", "pafun");
			context.startActivity(intent);
		}
		
	}
}
