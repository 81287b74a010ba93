/*
 * Feeds a list of Benefit objects to a RecyclerView, one row each. BenefitHolder finds the row's
 * two text views once when a row is inflated, and onBindViewHolder fills them from the entry at
 * the given position.
 */
package com.gardetix.modelo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetra.R;

import java.util.List;

/**
 * One row per subscription benefit: its title over its description.
 */
public class BenefitAdapter extends RecyclerView.Adapter<BenefitAdapter.BenefitHolder> {

	/**
	 * Kept by reference, so later changes to the caller's list need a RecyclerView notify call
	 * before they show.
	 */
	private final List<Benefit> benefits;

	public BenefitAdapter(List<Benefit> benefits) {
		this.benefits = benefits;
	}

	@Override
	public BenefitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing parent with attachToRoot false applies its layout params while leaving
		// attachment to RecyclerView.
		return new BenefitHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_vantagem, parent, false));
	}

	@Override
	public void onBindViewHolder(BenefitHolder holder, int position) {
		holder.title.setText(benefits.get(position).getTitle());
		holder.description.setText(benefits.get(position).getDescription());
	}

	@Override
	public int getItemCount() {
		return benefits.size();
	}

	static class BenefitHolder extends RecyclerView.ViewHolder {

		private final TextView title;
		private final TextView description;

		BenefitHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.titulo);
			description = (TextView) view.findViewById(R.id.descricao);
		}
	}
}
