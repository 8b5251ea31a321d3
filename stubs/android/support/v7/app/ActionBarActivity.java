// Stand-in for the support library's ActionBarActivity: the platform Activity, its action bar and menus.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class ActionBarActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Gives the platform FragmentManager, where the support library returns its own.
        return getFragmentManager();
    }
}
