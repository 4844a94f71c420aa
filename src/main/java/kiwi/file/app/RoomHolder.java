/*
 * Binds one history row: it either shows the title with the open and remove listeners attached, or
 * collapses the row to zero size.
 */
package kiwi.file.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

public class RoomHolder extends RecyclerView.ViewHolder {
    private AppCompatImageButton removeBtn;
    private TextView title;
    private String url;
    private View rootView;
    private LinearLayout.LayoutParams params;
    private ViewGroup.LayoutParams shownParams;

    public RoomHolder(View messageView){
        super(messageView);
        title = messageView.findViewById(R.id.mtrl_list_item_text);
        removeBtn = messageView.findViewById(R.id.imageButton);
        params = new LinearLayout.LayoutParams(0,0);
        rootView = messageView.findViewById(R.id.rootview);
        // Keeps the inflated layout's own params so that a row collapsed earlier can be restored
        // when the holder is recycled.
        shownParams = rootView.getLayoutParams();
    }

    public void bind(Room room, View.OnClickListener click, View.OnClickListener btnlisten, boolean visible){
        // A hidden row gets 0×0 params, so it keeps its place in the adapter but takes no space.
        if(!visible)    rootView.setLayoutParams(params);
        else {
            rootView.setLayoutParams(shownParams);
            setTitle(room.title);
            // The tags carry the Room and its reference to MainActivity's titleClick and btnClick
            // listeners.
            title.setTag(room);
            removeBtn.setTag(room.reference);
            title.setOnClickListener(click);
            removeBtn.setOnClickListener(btnlisten);
        }
    }

    private void setTitle(String title) {
        this.title.setText(title);
    }
}
