/*
 * Shows phrase category ids as a strip of text tabs and keeps the selected id inside the adapter,
 * starting at "all". Binding marks the tab whose id matches the selection as selected. A click on
 * a different tab stores that id, rebinds the strip, and then reports the id to the Listener.
 * setSelectedCategory and setCategoryOrder change the selection or the tab order from outside
 * without calling the listener.
 */
package nie.translator.rtranslator.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nie.translator.rtranslator.R;

/**
 * Category tab strip: one text-only ViewHolder per tab, with the selection held in the adapter.
 */
public class PhraseCategoryTabAdapter extends RecyclerView.Adapter<PhraseCategoryTabAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(TextView itemView) {
            super(itemView);
            label = itemView;
        }
    }

    public interface Listener {
        void onCategorySelected(@NonNull String category);
    }

    private final Context context;
    private final ArrayList<String> categoryIds;
    private final Listener listener;
    /**
     * If no tab carries this id, no tab is marked selected.
     */
    private String selectedCategoryId = "all";

    public PhraseCategoryTabAdapter(Context context, ArrayList<String> initialOrder, Listener listener) {
        this.context = context;
        this.categoryIds = new ArrayList<>(initialOrder);
        this.listener = listener;
    }

    /**
     * Changes the highlight only; the listener is not called, so setting the selection from code
     * does not trigger a selection callback.
     */
    public void setSelectedCategory(@NonNull String categoryId) {
        this.selectedCategoryId = categoryId;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the adapter's own list instead of keeping newOrder; the selected id
     * is kept even if the new order no longer contains it.
     */
    public void setCategoryOrder(ArrayList<String> newOrder) {
        categoryIds.clear();
        categoryIds.addAll(newOrder);
        notifyDataSetChanged();
    }

    public ArrayList<String> getCategoryIdsInOrder() {
        return new ArrayList<>(categoryIds);
    }

    @NonNull
    public String getSelectedCategoryId() {
        return selectedCategoryId;
    }

    @Override
    public int getItemCount() {
        return categoryIds.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_phrase_category_tab, parent, false);
        // The cast requires the root of the tab layout to be a TextView; any other root throws
        // ClassCastException.
        return new ViewHolder((TextView) view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String id = categoryIds.get(position);
        holder.label.setText(titleResForCategory(id));
        // The selected state lets selector-based backgrounds or text colours mark the active tab.
        holder.label.setSelected(id.equals(selectedCategoryId));
        holder.label.setOnClickListener(v -> {
            // A tap on the tab that is already selected does nothing, so the listener is not
            // called again for the same category.
            if (id.equals(selectedCategoryId)) {
                return;
            }
            selectedCategoryId = id;
            // The selection is stored and the strip rebound before the callback, so a listener
            // that calls getSelectedCategoryId already sees the new id.
            notifyDataSetChanged();
            listener.onCategorySelected(id);
        });
    }

    /**
     * Uses the same mapping as the order editor: any unknown id shows the "all" title.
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
