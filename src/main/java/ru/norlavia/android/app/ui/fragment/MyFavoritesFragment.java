package ru.norlavia.android.app.ui.fragment;

import androidx.loader.content.Loader;
import android.os.Bundle;
import android.view.View;

import data.DataResult;

import loader.LoaderCallbacks;

import provider.Future;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.AbstractCountedWebPagerFragment;

/**
 * Unlike bulletins and deals, this class has no search override.
 */
public class MyFavoritesFragment extends AbstractCountedWebPagerFragment
{

	/**
	 * Only the bids tab passes an explicit false. Array order sets the tab order and does not
	 * follow the first argument.
	 */
	public static final TabItem[] tabs = new TabItem[]{
			new TabItem(0, "bookmarks", "Избранное", "https://www.classifieds.example/personal/bookmark", true),
			new TabItem(3, "bids", "Ставки", "https://www.classifieds.example/personal/bids", false),
			new TabItem(1, "buyings", "Покупки", "https://www.classifieds.example/personal/buyings", true),
			new TabItem(2, "searches", "Подписки", "https://www.classifieds.example/personal/searches", true)
	};

	



	public static MyFavoritesFragment newInstance(int selectedTab)
	{
		Bundle arguments = new Bundle();
		// Uses the same "selectedTab" key as the other personal-section fragments.
		arguments.putInt("selectedTab", selectedTab);

		MyFavoritesFragment fragment = new MyFavoritesFragment();
		fragment.setArguments(arguments);

		return fragment;
	}



	public final LoaderCallbacks<DataResult> countLoader = new LoaderCallbacks<DataResult>()
	{
		@Override
		public Loader<Future<DataResult>> onCreateLoader(int id, Bundle args)
		{
			ViewUtils.showActivityLoading(getActivity());
			return container.getAccountProvider().getSectionCounts();
		}

		@Override
		public void onLoadFinished(Loader<Future<DataResult>> loader, Future<DataResult> r)
		{
			try {
				setCounters(r.get());
				ViewUtils.hideActivityLoading(getActivity());
			} catch (Exception e) {
				// The third argument is true only while no counts have been set yet.
				ViewUtils.showActivityError(getActivity(), e, getCounters() == null, teaserClickListener);
			}
		}
	};



	public final void loadCount()
	{
		// Must use the same loader id as the initLoader call in onViewCreated.
		notifyLoaderChanged(R.id.loader_count_favorites);
	}

	@Override
	public void goBack()
	{
		super.goBack();

		loadCount();
	}



	@Override
	public TabItem[] getTabs()
	{
		return tabs;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (teaserView != null) {
			// The teaser button opens the browse intent, not a new bulletin.
			teaserView.iconView.setImageResource(R.drawable.teaser_favorites);
			teaserView.titleView.setText(R.string.teaser_title_my_favorites);
			teaserView.messageView.setText(R.string.teaser_text_my_favorites);
			teaserView.buttonView.setText(R.string.teaser_button_my_favorites);
			teaserView.buttonView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onTeaserButtonClick(v);
				}
			});
		}

		// The count loader starts even when there is no teaser.
		getLoaderManager().initLoader(R.id.loader_count_favorites, null, countLoader);
	}

	private void onTeaserButtonClick(View v)
	{
		startActivity(navigator.homeIntent());
	}

}
