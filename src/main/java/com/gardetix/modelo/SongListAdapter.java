/*
 * Feeds a RecyclerView with a mixed list of song rows and section headers. getItemViewType maps
 * each entry's type to an ItemViewType ordinal, and onCreateViewHolder inflates the matching
 * layout for view type 0 or 1. onBindViewHolder fills that holder and attaches a click handler
 * that reports the view and position to the listener given at construction.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.apache.log4j.Logger;

import app.types.ItemViewType;
import app.res.LayoutIds;
import app.res.ViewIds;

public class SongListAdapter extends RecyclerView.Adapter {

    private static final Logger LOG = Logger.getLogger(SongListAdapter.class);

	/**
	 * Entries must be ListItem3 for view typing and SongItem or SectionItem for binding.
	 */
	private List items;
	private OnItemClickListener listener;

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public SongListAdapter(List items, OnItemClickListener listener) {
		this.items = items;
		this.listener = listener;

	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Stays -1 when the type is neither item nor section, and no holder case handles that
		// value.
		int retorno = -1;

		ListItem3 item = (ListItem3) items.get(position);

		switch (item.getType()) {
        // onCreateViewHolder and onBindViewHolder switch on the literals 0 and 1, so these
        // ordinals must equal those values.
        case item:
			retorno = ItemViewType.item.ordinal();
			break;
		case section:
			retorno = ItemViewType.section.ordinal();
			break;
		}

		return retorno;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		try {
			switch (holder.getItemViewType()) {
				case 0:
					// Type 0 rows must also be SongItem, and type 1 rows SectionItem. A wrong
					// class throws here and is only logged, so the row is left unbound.
					SongItem item = (SongItem) items.get(position);

					ItemViewHolder holder1 = (ItemViewHolder) holder;
					ItemViewHolder.getTitleView(holder1).setText(item.getLabel());
					// getCount() supplies the drawable resource id for the icon.
					ItemViewHolder.getIconView(holder1).setImageResource(item.getCount());
					break;
				case 1:
					SectionItem sectionItem = (SectionItem) items.get(position);
					SectionViewHolder holder2 = (SectionViewHolder) holder;
					SectionViewHolder.getTitleView(holder2).setText(sectionItem.getName());
					break;
                default:
                    break;
			}

			// Attached for every view type after binding; the position reported is the one
			// captured at this bind.
			holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getListener(SongListAdapter.this).onItemClick(v, position);

                }
            });

		}
		catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Returns null for any other view type, or when inflation or holder setup throws.
		switch (viewType) {
			case 0:
				try {
					View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listItem, parent, false);
					return new ItemViewHolder(view, parent.getContext());
				}
				catch (Exception ex) {
					LOG.error(ex.getMessage(), ex);
				}
				break;
			case 1:
				try {
					View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listSection, parent, false);
					return new SectionViewHolder(view, parent.getContext());
				}
				catch (Exception ex) {
					LOG.error(ex.getMessage(), ex);
				}
				break;
		}
		return null;
	}

	/**
	 * Item row holder: caches the title and icon views and applies the asset font at 14 sp.
	 */
	private static class ItemViewHolder extends RecyclerView.ViewHolder {

		private TextView titleView;
		private ImageView iconView;

		public ItemViewHolder(View view, Context context) {
			super(view);
			titleView = view.findViewById(ViewIds.itemTitle);
			iconView = view.findViewById(ViewIds.itemIcon);
			// The font is loaded from assets again each time a holder is built.
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/san_francisco.otf");
			titleView.setTypeface(tf);
			titleView.setTextSize(14);
		}

		static TextView getTitleView(ItemViewHolder holder) {
			return holder.titleView;
		}

		static ImageView getIconView(ItemViewHolder holder) {
			return holder.iconView;
		}
	}

	/**
	 * Section header holder: a title only, set in bold with the same font and size.
	 */
	private class SectionViewHolder extends RecyclerView.ViewHolder {

		private TextView titleView;

		public SectionViewHolder(View view, Context context) {
			super(view);
			titleView = view.findViewById(ViewIds.sectionTitle);
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/san_francisco.otf");
			titleView.setTypeface(tf, Typeface.BOLD);
			titleView.setTextSize(14);
		}

		static TextView getTitleView(SectionViewHolder holder) {
			return holder.titleView;
		}
	}

	/**
	 * Static accessor the click handler uses to reach the listener.
	 */
	static OnItemClickListener getListener(SongListAdapter adapter) {
		return adapter.listener;
	}

}
