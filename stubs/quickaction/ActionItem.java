// Stand-in for the quick-action menu library's item: an id, a title and an icon.
package quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {

    final int id;
    final String title;
    final Drawable icon;

    public ActionItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
