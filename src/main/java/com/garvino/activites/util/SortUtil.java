/*
 * Raw Comparator that orders ActivityModel objects by ascending start time using the start time's
 * compareTo; any other object type fails the cast.
 */
package com.garvino.activites.util;

import com.garvino.activites.models.ActivityModel;

import java.util.Comparator;

//活动按时间进行排序
public class SortUtil implements Comparator{  

                @Override  

                public int compare(Object o1, Object o2) {  
                	int flag = 0;
                	ActivityModel a1 = (ActivityModel) o1;
                	ActivityModel a2 = (ActivityModel) o2;
                	flag = a1.getStartTime().compareTo(a2.getStartTime());

                    return flag;  

                }  

}
