/*
 * Finds the app's launcher activities through the package manager and opens the chosen one under
 * Robolectric with a ServiceHost, waiting until its list shows items before printing its shown
 * texts and drawing its whole window into a PNG. Only the first match is opened; printTexts walks
 * the view tree depth first, parents before children.
 */
package com.mivorio.dev27966.app206338;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: {@code mvn -q test -Dtest=StartScreen -Dscreen=Audio19715} opens that screen as the launcher does,
 * prints its visible texts and writes target/screens/NAME.png; with no name it opens the first launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        String wanted = System.getProperty("screen", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries)
        {
            String name = entry.activityInfo.name;
            // Matching on the dotted suffix keeps Audio19715 from also picking a class named
            // XAudio19715; an empty name matches the first entry.
            if (wanted.isEmpty() || name.endsWith("." + wanted))
            {
                Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
                Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, name);
                // Made before the activity so binds during setup find services already registered.
                ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                // Fails after ten seconds if the list never gets an adapter with items.
                host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                // A further 500 ms of main-looper time lets delayed posts run before the picture
                // is taken.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                View decor = activity.getWindow().getDecorView();
                System.out.println("Screen " + name);
                printTexts(decor);
                // Uses the size the decor got in layout; createBitmap throws if either side is
                // zero.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File png = new File("target/screens/" + screen.getSimpleName() + ".png");
                // Creates target/screens if absent; the picture is overwritten on each run.
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png))
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture " + png.getAbsolutePath());
                return;
            }
        }
        // Reached only when no entry matched, including when the package has no launcher activity.
        throw new AssertionError("No launcher screen named " + wanted);
    }

    private static void printTexts(View view)
    {
        // Only shown views with non-empty text are printed, one per line in tree order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
