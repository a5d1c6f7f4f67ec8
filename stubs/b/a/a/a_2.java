// Stand-in for the quick-action menu library's item (obfuscated name b.a.a.a_2): an id, a title and an icon.
package b.a.a;

import android.graphics.drawable.Drawable;

public class a_2 {

    final int id;
    final String title;
    final Drawable icon;

    public a_2(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
