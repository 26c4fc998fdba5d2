// Stand-in for the Android support library's Fragment: only present so Glide 3.7.0 links.
package android.support.v4.app;

public class Fragment {
}
