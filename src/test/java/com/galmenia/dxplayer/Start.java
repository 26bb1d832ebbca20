package com.galmenia.dxplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README: mvn test -Dtest=Start): MainActivity in its host, Robolectric. The host's
 * MediaStore lists the .mp4 files of -Dmedia.dir (default src/test/resources). Prints the action
 * bar title, the drawer entries and the rows of the list, opens the drawer and writes a PNG of
 * the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        File[] files = new File(System.getProperty("media.dir", "src/test/resources")).listFiles((dir, name) -> name.endsWith(".mp4"));
        for (File file : files == null ? new File[0] : files) {
            // the app shows only the name; the duration is left at 0
            rows.add(new Object[] { file.getName(), file.getName(), 0, 0, file.getAbsolutePath(), "", "0" });
        }
        MediaStoreStub.register(rows);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("title: " + activity.getActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.list_menu);
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("drawer " + i + ": " + drawer.getItemAtPosition(i));
        }
        ListView list = (ListView) activity.findViewById(R.id.listview_mediafile);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("row " + i + ": " + ((MediaFileInfo) list.getItemAtPosition(i)).getDisplayName());
        }

        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_main);
        drawerLayout.openDrawer(drawer);
        for (int i = 0; i < 100 && !drawerLayout.isDrawerOpen(drawer); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }
}
