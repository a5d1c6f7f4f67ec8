// Stand-in for the quick-action menu library's popup: a PopupWindow that lists its
// items, each as icon and title, at the anchor, and tells the listener which one was tapped.
package quickaction;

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

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(int position, int id);
    }

    private final Context context;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this.context = context;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        final PopupWindow popup = new PopupWindow(list, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final ActionItem item = items.get(i);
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
                        listener.onItemClick(position, item.id);
                    }
                }
            });
            list.addView(row);
        }
        popup.showAsDropDown(anchor);
    }
}
