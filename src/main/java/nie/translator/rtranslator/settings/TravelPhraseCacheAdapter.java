package nie.translator.rtranslator.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import nie.translator.rtranslator.R;
import nie.translator.rtranslator.tools.phrase.TravelPhraseCacheManager;

/**
 * 旅游工具常用表达缓存列表适配器。
 */
public class TravelPhraseCacheAdapter extends RecyclerView.Adapter<TravelPhraseCacheAdapter.ViewHolder> {

    /**
     * Category keys compared with equals against selectedCategory and returned by resolveCategory;
     * CATEGORY_ALL matches every entry and is the only one that enables reordering.
     */
    public static final String CATEGORY_ALL = "all";
    public static final String CATEGORY_AUTO = "auto";
    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_TRAVEL = "travel";
    public static final String CATEGORY_PHOTOGRAPHY = "photography";
    public static final String CATEGORY_ACCOMMODATION = "accommodation";
    public static final String CATEGORY_DINING = "dining";
    public static final String CATEGORY_EMERGENCY = "emergency";
    public static final String CATEGORY_SHOPPING = "shopping";
    public static final String CATEGORY_USER_CUSTOM = "user_custom";

    /**
     * Implemented by the host screen; each method receives the entry bound to the clicked row, and
     * onSpeakPhrase also gets the target language code held by the adapter at the moment of the
     * click.
     */
    public interface Callback {
        void onPreviewPhrase(TravelPhraseCacheManager.PhraseEntry entry);
        void onSpeakPhrase(TravelPhraseCacheManager.PhraseEntry entry, String languageCode);
        void onDeletePhrase(TravelPhraseCacheManager.PhraseEntry entry);
    }

    /**
     * Every submitted entry, in submitted or dragged order; getPhraseIdsInOrder reads this list,
     * not the filtered one.
     */
    private final ArrayList<TravelPhraseCacheManager.PhraseEntry> allEntries = new ArrayList<>();
    /**
     * Subset of allEntries matching selectedCategory, in the same relative order; adapter
     * positions index into this list.
     */
    private final ArrayList<TravelPhraseCacheManager.PhraseEntry> visibleEntries = new ArrayList<>();

    private final Context context;
    private final Callback callback;

    private String sourceLanguageCode = "en";
    private String targetLanguageCode = "en";
    /**
     * Zero or more after submit; zero leaves the cached count out of the meta line.
     */
    private int totalLanguages = 0;
    private String selectedCategory = CATEGORY_ALL;

    // 拖拽排序期间不整表重建，只原地更新条目内容，保持当前顺序
    private boolean dragInProgress = false;

    public TravelPhraseCacheAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The languages and count are updated on every call; while a drag is flagged the list is
     * merged by id instead of replaced, so a drag from 3 to 1 followed by a submit in stored order
     * still shows the dragged order.
     */
    public void submit(ArrayList<TravelPhraseCacheManager.PhraseEntry> data,
                       String sourceLanguage, String targetLanguage, int languageCount) {
        this.sourceLanguageCode = sourceLanguage;
        this.targetLanguageCode = targetLanguage;
        // A negative count such as -2 becomes 0, which the bind treats as no known total.
        this.totalLanguages = Math.max(0, languageCount);
        if (dragInProgress) {
            // 拖拽期间不重建内容，仅同步数据到最新状态（不改变顺序）
            mergeEntriesPreservingOrder(data);
        } else {
            allEntries.clear();
            allEntries.addAll(data);
            rebuildVisibleEntries();
        }
    }

    /**
     * 拖拽期间使用：用新数据原地更新条目内容，但不改变 allEntries / visibleEntries 的顺序。
     */
    private void mergeEntriesPreservingOrder(ArrayList<TravelPhraseCacheManager.PhraseEntry> updatedData) {
        // Indexes the new entries by id; a later entry with a duplicate id overwrites an earlier
        // one.
        HashMap<String, TravelPhraseCacheManager.PhraseEntry> map = new HashMap<>();
        for (TravelPhraseCacheManager.PhraseEntry e : updatedData) {
            map.put(e.id, e);
        }
        boolean changed = false;
        // Only entries whose id is present with a different object are replaced; ids absent from
        // updatedData keep their old entry and new ids are not added, so the list length does not
        // change here.
        for (int i = 0; i < allEntries.size(); i++) {
            TravelPhraseCacheManager.PhraseEntry updated = map.get(allEntries.get(i).id);
            if (updated != null && updated != allEntries.get(i)) {
                allEntries.set(i, updated);
                changed = true;
            }
        }
        // visibleEntries holds its own references, so it is patched separately from allEntries.
        for (int i = 0; i < visibleEntries.size(); i++) {
            TravelPhraseCacheManager.PhraseEntry updated = map.get(visibleEntries.get(i).id);
            if (updated != null && updated != visibleEntries.get(i)) {
                visibleEntries.set(i, updated);
                changed = true;
            }
        }
        // A full refresh is issued only when some reference changed, so an unchanged submit during
        // a drag causes no rebind.
        if (changed) {
            notifyDataSetChanged();
        }
    }

    public boolean isDragInProgress() {
        return dragInProgress;
    }

    /**
     * Clearing the flag does not rebuild anything; the next submit is what returns to full
     * replacement.
     */
    public void setDragInProgress(boolean inProgress) {
        this.dragInProgress = inProgress;
    }

    /**
     * Null falls back to the all category; the visible list is rebuilt at once.
     */
    public void setCategoryFilter(String category) {
        this.selectedCategory = category == null ? CATEGORY_ALL : category;
        rebuildVisibleEntries();
    }

    public boolean isReorderEnabled() {
        return CATEGORY_ALL.equals(selectedCategory);
    }

    /**
     * The same positions are applied to both lists, which holds only because under the all
     * category visibleEntries has the same entries in the same order as allEntries; out-of-range
     * or equal positions do nothing. Moving 0 to 2 in [a, b, c] gives [b, c, a] in both lists.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (!isReorderEnabled()) {
            return;
        }
        if (fromPosition < 0 || toPosition < 0
                || fromPosition >= allEntries.size()
                || toPosition >= allEntries.size()
                || fromPosition == toPosition) {
            return;
        }
        TravelPhraseCacheManager.PhraseEntry moved = allEntries.remove(fromPosition);
        allEntries.add(toPosition, moved);
        visibleEntries.remove(fromPosition);
        visibleEntries.add(toPosition, moved);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Builds a new list of ids in allEntries order, so the caller gets the whole arrangement
     * whatever filter is selected.
     */
    public ArrayList<String> getPhraseIdsInOrder() {
        ArrayList<String> ids = new ArrayList<>(allEntries.size());
        for (TravelPhraseCacheManager.PhraseEntry entry : allEntries) {
            ids.add(entry.id);
        }
        return ids;
    }

    private void rebuildVisibleEntries() {
        visibleEntries.clear();
        for (TravelPhraseCacheManager.PhraseEntry entry : allEntries) {
            if (matchesSelectedCategory(entry)) {
                visibleEntries.add(entry);
            }
        }
        // A filter change can add or drop rows anywhere, so a full refresh is issued rather than
        // per-item notifications.
        notifyDataSetChanged();
    }

    private boolean matchesSelectedCategory(TravelPhraseCacheManager.PhraseEntry entry) {
        if (CATEGORY_ALL.equals(selectedCategory)) {
            return true;
        }
        return resolveCategory(entry).equals(selectedCategory);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_travel_phrase_cache, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position indexes the filtered list, matching getItemCount.
        TravelPhraseCacheManager.PhraseEntry entry = visibleEntries.get(position);

        // Shows the translation cached for the source language when it is non-empty, otherwise the
        // entry's stored sourceText.
        String sourceText = TravelPhraseCacheManager.getTranslationFromEntry(entry, sourceLanguageCode);
        if (sourceText != null && !sourceText.isEmpty()) {
            holder.sourceText.setText(sourceText);
        } else {
            holder.sourceText.setText(entry.sourceText);
        }

        // A missing or empty target translation shows the not-cached string instead of a blank
        // line.
        String previewText = TravelPhraseCacheManager.getTranslationFromEntry(entry, targetLanguageCode);
        if (previewText == null || previewText.isEmpty()) {
            holder.previewText.setText(R.string.phrase_cache_not_cached_for_target);
        } else {
            holder.previewText.setText(previewText);
        }

        int translationCount = TravelPhraseCacheManager.getCachedTranslationCount(entry);
        boolean isUserEditable = entry.custom || entry.autoGenerated;
        if (isUserEditable) {
            holder.metaText.setVisibility(View.VISIBLE);
            String typeLabel = entry.custom
                    ? context.getString(R.string.phrase_cache_type_custom)
                    : context.getString(R.string.phrase_cache_type_auto);
            // With 3 cached translations and totalLanguages 5, the count string is formatted with
            // the type label, 3 and 5; with a total of zero the label stands alone.
            if (totalLanguages > 0) {
                holder.metaText.setText(context.getString(R.string.phrase_cache_cached_count,
                        typeLabel,
                        translationCount,
                        totalLanguages));
            } else {
                holder.metaText.setText(typeLabel);
            }
        } else {
            holder.metaText.setVisibility(View.GONE);
        }

        // Listeners are reassigned on every bind because a holder is recycled across different
        // entries.
        holder.itemView.setOnClickListener(v -> callback.onPreviewPhrase(entry));
        holder.speakButton.setOnClickListener(v -> callback.onSpeakPhrase(entry, targetLanguageCode));

        if (isUserEditable) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(v -> callback.onDeletePhrase(entry));
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            // Clearing the listener drops the previous entry's delete action from a recycled
            // holder.
            holder.deleteButton.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return visibleEntries.size();
    }

    /**
     * Caches the row views found once per inflated layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView sourceText;
        TextView previewText;
        TextView metaText;
        ImageView speakButton;
        ImageView deleteButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            sourceText = itemView.findViewById(R.id.phraseSourceText);
            metaText = itemView.findViewById(R.id.phraseMetaText);
            previewText = itemView.findViewById(R.id.phrasePreviewText);
            speakButton = itemView.findViewById(R.id.phraseSpeakButton);
            deleteButton = itemView.findViewById(R.id.phraseDeleteButton);
        }
    }

    public static String resolveCategory(TravelPhraseCacheManager.PhraseEntry entry) {
        if (entry.custom) {
            return CATEGORY_USER_CUSTOM;
        }
        if (entry.autoGenerated) {
            return CATEGORY_AUTO;
        }
        String normalizedId = entry.id.toLowerCase(Locale.ROOT);
        if (normalizedId.startsWith("builtin_")) {
            int index = parseBuiltinIndex(entry.id);
            return resolveBuiltinCategory(index);
        }
        return CATEGORY_GENERAL;
    }

    /**
     * A non-numeric or empty suffix, such as builtin_x or builtin_, yields -1 and so the general
     * category.
     */
    private static int parseBuiltinIndex(String id) {
        try {
            // 跳过 "builtin_" 前缀（8 个字符）
            return Integer.parseInt(id.substring(8));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Groups are checked in order and the first match wins: 85 is listed for photography and also
     * lies in emergency's 70 to 87 range, and resolves to photography because that check comes
     * first; 3, 8 and anything above 146 resolve to general.
     */
    private static String resolveBuiltinCategory(int index) {
        if (index < 0) {
            return CATEGORY_GENERAL;
        }
        if (isOneOf(index, 0, 10, 12, 14) || isInRange(index, 20, 31) || isOneOf(index, 63, 64, 65, 66, 67, 68, 69, 88) || isInRange(index, 97, 118)) {
            return CATEGORY_TRAVEL;
        }
        if (isInRange(index, 32, 42) || isInRange(index, 119, 128)) {
            return CATEGORY_ACCOMMODATION;
        }
        if (isOneOf(index, 2, 16, 17, 18) || isInRange(index, 48, 62)) {
            return CATEGORY_DINING;
        }
        if (isOneOf(index, 85, 86) || isInRange(index, 129, 146)) {
            return CATEGORY_PHOTOGRAPHY;
        }
        if (isOneOf(index, 4, 5, 6, 7, 43) || isInRange(index, 70, 87)) {
            return CATEGORY_EMERGENCY;
        }
        if (isOneOf(index, 1, 11, 13, 15, 19) || isInRange(index, 89, 96)) {
            return CATEGORY_SHOPPING;
        }
        return CATEGORY_GENERAL;
    }

    private static boolean isOneOf(int value, int... options) {
        for (int option : options) {
            if (value == option) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInRange(int value, int startInclusive, int endInclusive) {
        return value >= startInclusive && value <= endInclusive;
    }

    /**
     * 旅游工具页顶部横向分组按钮的默认顺序：
     * 全部 / 旅游常用 / 摄影 / 住宿 / 餐饮 / 紧急 / 购物 / 其他 / 自定义 / 自动收藏。
     */
    public static java.util.ArrayList<String> defaultCategoryTabOrder() {
        // Returns a new list on each call holding every category key once.
        java.util.ArrayList<String> order = new java.util.ArrayList<>();
        order.add(CATEGORY_ALL);
        order.add(CATEGORY_TRAVEL);
        order.add(CATEGORY_PHOTOGRAPHY);
        order.add(CATEGORY_ACCOMMODATION);
        order.add(CATEGORY_DINING);
        order.add(CATEGORY_EMERGENCY);
        order.add(CATEGORY_SHOPPING);
        order.add(CATEGORY_GENERAL);
        order.add(CATEGORY_USER_CUSTOM);
        order.add(CATEGORY_AUTO);
        return order;
    }
}
