package com.selmetia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.View;

import com.selmetia.ui.HomeScreen;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Every layout and menu of the app inflates, with the app's own views in it. */
public class ResourcesTest extends AppTest {

    @Test
    public void everyLayoutAndMenuInflates() throws Exception {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class);
        HomeScreen activity = controller.get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        String[] layouts = new File("src/main/res/layout").list();
        assertTrue(layouts.length > 40);
        for (String file : layouts) {
            String name = file.replace(".xml", "");
            if (name.equals("emojis_dialog")) {
                continue; // its fragment needs the chat screen, where the chat tests open it
            }
            View view = inflater.inflate(R.layout.class.getField(name).getInt(null), null);
            assertNotNull(name, view);
        }
        for (String file : new File("src/main/res/menu").list()) {
            String name = file.replace(".xml", "");
            MenuBuilder menu = new MenuBuilder(activity);
            new SupportMenuInflater(activity).inflate(R.menu.class.getField(name).getInt(null), menu);
            assertTrue(name, menu.size() > 0);
        }
    }
}
