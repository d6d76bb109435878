/*
 * Shows one row per LanguageModelItem and forwards download and delete clicks to a listener. The
 * items list is the reference the caller passed in, so the caller changes item state and then
 * calls the notify methods to redraw. Each row shows exactly one of three states, checked in this
 * order: downloaded, downloading, not downloaded.
 */
package nie.translator.rtranslator.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nie.translator.rtranslator.R;

public class LanguageManagementAdapter extends RecyclerView.Adapter<LanguageManagementAdapter.ViewHolder> {
    private List<LanguageModelItem> items;
    private Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onDownloadClick(LanguageModelItem item);
        void onDeleteClick(LanguageModelItem item);
    }

    public LanguageManagementAdapter(Context context, List<LanguageModelItem> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_language_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LanguageModelItem item = items.get(position);

        holder.languagePairName.setText(item.getModelName());

        // Downloaded takes precedence, so an item flagged both installed and downloading shows as
        // installed with only the delete button.
        if (item.isDownloaded()) {
            holder.downloadStatusText.setText(R.string.model_status_downloaded);
            holder.downloadStatusText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
            holder.downloadProgressBar.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else if (item.isDownloading()) {
            holder.downloadStatusText.setText(R.string.model_status_downloading);
            holder.downloadStatusText.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            holder.downloadProgressBar.setVisibility(View.VISIBLE);

            // Progress is scaled to KiB so it fits an int. For example, 3,654,467,584 bytes
            // becomes a maximum of 3,568,816, while the raw byte count would exceed
            // Integer.MAX_VALUE.
            if (item.getTotalBytes() > 0) {
                holder.downloadProgressBar.setIndeterminate(false);
                holder.downloadProgressBar.setMax((int) (item.getTotalBytes() / 1024));
                holder.downloadProgressBar.setProgress((int) (item.getDownloadedBytes() / 1024));
            } else {
                holder.downloadProgressBar.setIndeterminate(true);
            }

            holder.downloadButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.downloadStatusText.setText(R.string.model_status_not_downloaded);
            holder.downloadStatusText.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            holder.downloadProgressBar.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind so that a recycled row always acts on the item it
        // currently shows.
        holder.downloadButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDownloadClick(item);
            }
        });

        holder.deleteButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the five view lookups once per inflated row so that binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView languagePairName;
        TextView downloadStatusText;
        ProgressBar downloadProgressBar;
        ImageView downloadButton;
        ImageView deleteButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            languagePairName = itemView.findViewById(R.id.languagePairName);
            downloadStatusText = itemView.findViewById(R.id.downloadStatusText);
            downloadProgressBar = itemView.findViewById(R.id.downloadProgressBar);
            downloadButton = itemView.findViewById(R.id.downloadButton);
            deleteButton = itemView.findViewById(R.id.deleteButton);
        }
    }
}
