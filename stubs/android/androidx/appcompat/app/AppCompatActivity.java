// Stand-in for the AppCompat library class androidx.appcompat.app.AppCompatActivity.
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

/**
 * Unlike the library class, which extends FragmentActivity, this one extends ComponentActivity and
 * has none of AppCompat's methods.
 */
public class AppCompatActivity extends ComponentActivity {
}
