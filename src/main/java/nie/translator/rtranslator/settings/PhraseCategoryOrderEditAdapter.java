/*
 * Keeps a private copy of a list of phrase category ids and shows each one as a row with its
 * localized title and up and down buttons. A button press swaps that row with its neighbour in the
 * copy and redraws every row. The caller passes the starting order to the constructor and reads
 * the edited order back through getOrder, which returns a fresh copy each time, so the caller's
 * list and the adapter's list never share changes.
 */
package nie.translator.rtranslator.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import nie.translator.rtranslator.R;

/**
 * Edits the order of phrase categories with up/down buttons (no drag handle).
 */
public class PhraseCategoryOrderEditAdapter extends RecyclerView.Adapter<PhraseCategoryOrderEditAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final Button moveUp;
        final Button moveDown;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.categoryOrderTitle);
            moveUp = itemView.findViewById(R.id.categoryOrderMoveUp);
            moveDown = itemView.findViewById(R.id.categoryOrderMoveDown);
        }
    }

    private final Context context;
    /**
     * The working order that the swaps change; it is copied in the constructor, so edits never
     * reach the list the caller passed in.
     */
    private final ArrayList<String> categoryIds;

    public PhraseCategoryOrderEditAdapter(Context context, ArrayList<String> initialOrder) {
        this.context = context;
        this.categoryIds = new ArrayList<>(initialOrder);
    }

    public ArrayList<String> getOrder() {
        // Returns a copy, so swaps made after this call do not change the list the caller already
        // holds.
        return new ArrayList<>(categoryIds);
    }

    @Override
    public int getItemCount() {
        return categoryIds.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_phrase_category_order_edit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String id = categoryIds.get(position);
        holder.title.setText(titleResForCategory(id));
        // The first row cannot move up and the last cannot move down; with a single item, both
        // buttons are disabled.
        holder.moveUp.setEnabled(position > 0);
        holder.moveDown.setEnabled(position < categoryIds.size() - 1);
        holder.moveUp.setOnClickListener(v -> {
            // The position is read when the click happens, not captured at bind time, because
            // swaps move rows; NO_POSITION means the holder is no longer tied to a row, so the
            // click is ignored.
            int p = holder.getAdapterPosition();
            if (p != RecyclerView.NO_POSITION) {
                moveUp(p);
            }
        });
        holder.moveDown.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (p != RecyclerView.NO_POSITION) {
                moveDown(p);
            }
        });
    }

    private void moveUp(int adapterPosition) {
        // Example with 3 ids: position 0 has nothing above it and position 3 is out of range, so
        // both return without a change; positions 1 and 2 swap with the row above.
        if (adapterPosition <= 0 || adapterPosition >= categoryIds.size()) {
            return;
        }
        Collections.swap(categoryIds, adapterPosition, adapterPosition - 1);
        // Rebinds all rows so the enabled state of the buttons is recomputed for rows that have
        // moved to or from either end.
        notifyDataSetChanged();
    }

    private void moveDown(int adapterPosition) {
        // Example with 3 ids: positions 0 and 1 swap with the row below; position 2 is last, so it
        // returns without a change.
        if (adapterPosition < 0 || adapterPosition >= categoryIds.size() - 1) {
            return;
        }
        Collections.swap(categoryIds, adapterPosition, adapterPosition + 1);
        notifyDataSetChanged();
    }

    /**
     * Maps each known id to a title string resource; any other id, "all" included, gets the "all"
     * title.
     */
    private static int titleResForCategory(String categoryId) {
        switch (categoryId) {
            case "travel":
                return R.string.phrase_cache_category_travel;
            case "dining":
                return R.string.phrase_cache_category_dining;
            case "shopping":
                return R.string.phrase_cache_category_shopping;
            case "accommodation":
                return R.string.phrase_cache_category_accommodation;
            case "emergency":
                return R.string.phrase_cache_category_emergency;
            case "photography":
                return R.string.phrase_cache_category_photography;
            case "user_custom":
                return R.string.phrase_cache_category_user_custom;
            case "auto":
                return R.string.phrase_cache_category_auto;
            case "general":
                return R.string.phrase_cache_category_general;
            default:
                return R.string.phrase_cache_category_all;
        }
    }
}
