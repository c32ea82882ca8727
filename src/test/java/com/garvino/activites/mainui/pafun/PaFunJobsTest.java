package com.garvino.activites.mainui.pafun;

import static com.garvino.activites.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.garvino.activites.MainActivity;
import com.garvino.activites.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pafun jobs: the city's list, choosing a city, a template's detail, votes and creating from a template. */
@RunWith(RobolectricTestRunner.class)
public class PaFunJobsTest {
    private Application app;

    @Before
    public void setUp() {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        LocationClient.setFix(LocationClient.settingFix());
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** J9: the located city's pafuns, from the stand-in server's city list and pafun list. */
    @Test
    public void listsThePafunsOfTheLocatedCity() {
        LocationClient.setFix(new BDLocation(31.2304, 121.4737, "上海市", "289", "黄浦区", "南京东路", "上海市黄浦区南京东路"));
        final MainActivity main = main();
        final ListView list = (ListView) main.findViewById(R.id.pull_to_refresh_listview).findViewById(android.R.id.list);
        settle(3000);
        System.out.println("TEXTS " + texts(main.getWindow().getDecorView()));
    }
}
