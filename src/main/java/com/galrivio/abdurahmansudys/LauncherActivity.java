/*
 * Builds the start screen as a grid with one cell per class name from getParentClassNamesArray,
 * each titled from R.array.activity_000_titles at the same index. Tapping a cell starts the
 * activity whose class is the package name plus that class name. setContentView supplies the
 * layout that onCreate's findViewById relies on.
 */
package com.galrivio.abdurahmansudys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: a grid of the app's sections, the classes named by
 * R.array.activity_000_classes, each opened when tapped.
 */
public class LauncherActivity extends AndromoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] classNames = getParentClassNamesArray();
		// Must have at least as many entries as classNames, since position indexes both arrays.
		final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		RecyclerView grid = (RecyclerView) findViewById(R.id.sections);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new SectionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_item, parent, false));
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
				((SectionHolder) holder).title.setText(titles[position]);
				// A new listener is set on every bind, so a recycled cell opens the section it now
				// shows.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Class names are relative to the package: an entry X resolves to the
						// package name, a dot and X.
						startActivity(new Intent().setClassName(LauncherActivity.this,
								getPackageName() + "." + classNames[position]));
					}
				});
			}

			@Override
			public int getItemCount() {
				// The class array, not the titles, sets the number of cells.
				return classNames.length;
			}
		});
	}

	static final class SectionHolder extends RecyclerView.ViewHolder {
		final TextView title;

		SectionHolder(View cell) {
			super(cell);
			title = (TextView) cell.findViewById(R.id.section_title);
		}
	}

	@Override
	protected void setContentView() {
		// Provides the layout holding R.id.sections, which onCreate looks up.
		setContentView(R.layout.launcher_main);
	}
}
