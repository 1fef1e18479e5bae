/*
 * Edits a caller's list of notification tags in place through a RecyclerView, where each row shows
 * a numbered label, an edit field holding one string and a remove button. The holder's text
 * watcher writes each change's trimmed text back into the list at the row's position. The remove
 * button deletes that entry and rebinds all rows, so getNotifications returns the edited list
 * itself.
 */
package ma.newsdisplay.map.mapnewsdisplay.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import ma.newsdisplay.map.mapnewsdisplay.R;

public class NotificationAdapter  extends RecyclerView.Adapter{
    Context context;
    ArrayList<String> Notifications;

    public NotificationAdapter(Context context, ArrayList<String> Notifications) {
        this.context = context;
        this.Notifications=Notifications;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.notification_row_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // binds the data to the textView
        NotificationAdapter.MyViewHolder holder=(NotificationAdapter.MyViewHolder)viewHolder;
        // The label is the Notifications string plus the 1-based position, so the row at index 0
        // reads that string followed by " 1".
        holder.textViewNotificationtext.setText(context.getResources().getString(R.string.Notifications) + " " + (i + 1));
        holder.editTextNotificationTag.setText(Notifications.get(i));
        // Only the last row gets the Done action and every other row gets Next, so the keyboard
        // walks down the list. After a removal the full rebind moves Done to the new last row.
        if (i == Notifications.size() - 1)
        {
            holder.editTextNotificationTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
      else{
          holder.editTextNotificationTag.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      }
    }

    @Override
    public int getItemCount() {
        return Notifications.size();
    }

    public ArrayList<String> getNotifications() {
        return Notifications;
    }
    public void setIMEoption(){
    }
    private class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textViewNotificationtext;

EditText editTextNotificationTag;
        ImageButton imageButtonRemoveNotification;

        public MyViewHolder(View itemView) {
            super(itemView);
            editTextNotificationTag=itemView.findViewById(R.id.notification_row_edittext);
            textViewNotificationtext=itemView.findViewById(R.id.notification_row_textview);
            imageButtonRemoveNotification=itemView.findViewById(R.id.notification_row_button);
            // The watcher is attached once per holder, not per bind, so a recycled row never
            // carries two. The setText in onBindViewHolder also fires it and writes the bound
            // string back trimmed.
            editTextNotificationTag.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Notifications.set(getPosition(),editTextNotificationTag.getText().toString().trim());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            imageButtonRemoveNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing shifts every later entry down one index, and notifyDataSetChanged
                    // rebinds all rows so their labels and IME actions follow the new positions.
                    Notifications.remove(getPosition());
                    notifyDataSetChanged();
                }
            });
        }
    }
}
