/*
 * Base RecyclerView adapter that appends one footer row after the content and asks for more data
 * when the user reaches it. Subclasses supply the content count, view types, holders and binding;
 * the final methods here route footer positions to the footer and everything else to the subclass.
 * Loading starts in two ways: a tap on the footer text while canLoadMore is true, or the list
 * coming to rest at the bottom while hasMore is true. Both end in loadMore and the
 * OnLoadMoreListener, and setHasMore and the two protected hooks decide what the footer shows.
 */
package com.rentalia.yingyuword.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.OnScrollListener;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentalia.yingyuword.R;

public abstract class LoadMoreAdapter extends Adapter<ViewHolder> {
	protected RecyclerView recyclerView;
	private OnLoadMoreListener loadMoreListener;
	/**
	 * Reserved view type for the footer; subclass view types must differ from it.
	 */
	private final int FOOTER_VIEW_TYPE = 666666;
	/**
	 * Whether more data is expected; it shows the footer spinner and enables loading on scroll.
	 */
	private boolean hasMore = false;

	@Override
	public final int getItemViewType(int position) {
		// Every position from getContentCount on is the footer; with 5 content items, position 5
		// is the footer.
		if (position >= getContentCount()) {
			return FOOTER_VIEW_TYPE;
		}

		int viewType = getContentItemViewType(position);
		assert viewType != FOOTER_VIEW_TYPE;
		return viewType;
	}

	public int getContentItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	@NonNull
	public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		ViewHolder holder;
		if (FOOTER_VIEW_TYPE == viewType) {
			// Inflation uses the attached RecyclerView's context, so holders can be created only
			// after onAttachedToRecyclerView has stored it.
			View footer = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.recyclerview_footer_view, parent, false);
			 FooterViewHolder footerHolder = new FooterViewHolder(footer);
			 footerHolder.footerText.setOnClickListener(
			 new OnClickListener() {
			 @Override
			 public void onClick(View v) {
			 if (canLoadMore()) {
			 footerHolder.footerText.setText(R.string.footer_view_loading);
			 loadMore();
			 }
			 }
			 }
			 );
			 holder = footerHolder;
		} else {
			holder = onCreateContentViewHolder(parent, viewType);
		}
		return holder;
	}

	public static class FooterViewHolder extends ViewHolder {
		public TextView footerText;
		public ProgressBar footerProgress;

		public FooterViewHolder(View itemView) {
			super(itemView);
			footerText = (TextView) itemView.findViewById(R.id.footer_tip);
			footerProgress = (ProgressBar) itemView.findViewById(R.id.footer_progress);
		}
	}

	public abstract ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType);

	@Override
	public final void onBindViewHolder(ViewHolder holder, int position) {
		if (holder instanceof FooterViewHolder) {
			 FooterViewHolder footerHolder = (FooterViewHolder) holder;
			if (getHasMore()) {
				footerHolder.footerProgress.setVisibility(View.VISIBLE);
			} else {
				footerHolder.footerProgress.setVisibility(View.GONE);
			}
			 if (canLoadMore()) {
			 footerHolder.itemView.setVisibility(View.VISIBLE);
			 footerHolder.footerText.setText(getHasMore() ? R.string.footer_view_loading : R.string.footer_view_check_load_more);
			 } else {
				 // The footer is hidden, keeping its space, only when the subclass asks for it and
				 // all rows fit without scrolling, that is, when the scroll range is no larger
				 // than the view height.
				 final boolean shouldHideFooter = (shouldHideFooterOnScroll() && recyclerView != null) && (recyclerView .computeVerticalScrollRange() <= recyclerView.getHeight());
			 if (shouldHideFooter) {
			 footerHolder.itemView.setVisibility(View.INVISIBLE);
			 } else {
			 footerHolder.itemView.setVisibility(View.VISIBLE);
			 footerHolder.footerProgress.setVisibility(View.GONE);
			 footerHolder.footerText.setText(R.string.footer_view_no_more);
			 }
			 }
		} else {
			onBindContentViewHolder(holder, position);
		}
	}

	public abstract void onBindContentViewHolder(ViewHolder holder, int position);

	/**
	 * Subclasses return true to enable the footer tap and the loading or tap-to-load text; the
	 * default shows the footer as an end-of-list row.
	 */
	protected boolean canLoadMore() {
		return false;
	}

	protected boolean shouldHideFooterOnScroll() {
		return false;
	}

	public abstract int getContentCount();

	@Override
	public final int getItemCount() {
		int size = getContentCount();
		// An empty list gets no footer either, so nothing is shown; 5 content items give 6 rows.
		if (size == 0) {
			return 0;
		}
		return size + 1;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		this.recyclerView = recyclerView;
		this.recyclerView.addOnScrollListener(new OnScrollListener() {
			private boolean atBottom = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Loading is asked for each time scrolling comes to rest at the bottom, not on
				// every scroll step.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (atBottom && hasMore) {
						loadMore();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// The bottom is reached when the visible extent plus the scroll offset covers the
				// whole range, e.g. an extent of 800 and an offset of 1200 against a range of
				// 2000.
				if (LoadMoreAdapter.this.recyclerView.computeVerticalScrollExtent() + LoadMoreAdapter.this.recyclerView.computeVerticalScrollOffset() >= LoadMoreAdapter.this.recyclerView.computeVerticalScrollRange()) {
					atBottom = true;
				} else {
					atBottom = false;
				}
			}
		});
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public boolean getHasMore() {
		return hasMore;
	}

	public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	protected void loadMore() {
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
