// Stand-in for the quick-action menu library's popup (obfuscated name b.a.a.c): a PopupWindow that lists
// its items, each as icon and title, at the anchor, and tells the listener which one was tapped.
package b.a.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class c {

    public interface a_2 {
        void a(int position, int id);
    }

    private final Context context;
    private final List<b.a.a.a_2> items = new ArrayList<b.a.a.a_2>();
    private a_2 listener;

    public c(Context context) {
        this.context = context;
    }

    public void a(b.a.a.a_2 item) {
        items.add(item);
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void b(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        final PopupWindow popup = new PopupWindow(list, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final b.a.a.a_2 item = items.get(i);
            TextView row = new TextView(context);
            row.setText(item.title);
            row.setTextColor(Color.WHITE);
            row.setTextSize(18);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 16, 48, 16);
            row.setCompoundDrawablePadding(24);
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (listener != null) {
                        listener.a(position, item.id);
                    }
                }
            });
            list.addView(row);
        }
        popup.showAsDropDown(anchor);
    }
}
