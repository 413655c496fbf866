package ru.norlavia.android.app.ui.fragment;

import androidx.loader.content.Loader;
import android.os.Bundle;
import android.view.View;

import data.DataResult;

import loader.LoaderCallbacks;

import provider.Future;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;

public class MyDealsFragment extends AbstractSearchableCountedWebPagerFragment
{

	/**
	 * Array order sets the tab order. The first TabItem argument does not follow it. All tabs use
	 * the same page and differ only in the type parameter.
	 */
	public static final TabItem[] tabs = new TabItem[]{
			new TabItem(0, "created", "Новые", "https://www.classifieds.example/personal/sold/bulletins?type=dealCreated", true),
			new TabItem(1, "paid", "Оплаченные", "https://www.classifieds.example/personal/sold/bulletins?type=dealPaid"),
			new TabItem(4, "not_sent", "Неотправленные", "https://www.classifieds.example/personal/sold/bulletins?type=dealGoodNotSent"),
			new TabItem(6, "progress", "В процессе", "https://www.classifieds.example/personal/sold/bulletins?type=dealInProgress"),
			new TabItem(5, "sent", "Отправленные", "https://www.classifieds.example/personal/sold/bulletins?type=dealGoodSent"),
			new TabItem(2, "failed", "Несостоявшиеся", "https://www.classifieds.example/personal/sold/bulletins?type=dealFailed"),
			new TabItem(3, "all", "Все", "https://www.classifieds.example/personal/sold/bulletins?type=all", true)
	};





	public static MyDealsFragment newInstance(int selectedTab)
	{
		MyDealsFragment fragment = new MyDealsFragment();
		// Writes into the fragment's existing arguments bundle, using the same "selectedTab" key
		// as the other personal-section fragments.
		fragment.getArguments().putInt("selectedTab", selectedTab);

		return fragment;
	}



	public final LoaderCallbacks<DataResult> countLoader = new LoaderCallbacks<DataResult>()
	{
		@Override
		public Loader<Future<DataResult>> onCreateLoader(int id, Bundle args)
		{
			ViewUtils.showActivityLoading(getActivity());
			return container.getAccountProvider().getDealCounts();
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
		notifyLoaderChanged(R.id.loader_count_personal_deals);
	}

	@Override
	public void goBack()
	{
		super.goBack();

		// Counts are reloaded after every back navigation, so they reflect changes made on the
		// pages.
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

		// The teaser view may be absent, so it is set up only when present.
		if (teaserView != null) {
			teaserView.iconView.setImageResource(R.drawable.teaser_bulletin);
			teaserView.titleView.setText(R.string.teaser_title_my_deals);
			teaserView.messageView.setText(R.string.teaser_text_my_deals);
			teaserView.buttonView.setText(R.string.teaser_button_my_deals);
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
		getLoaderManager().initLoader(R.id.loader_count_personal_deals, null, countLoader);
	}


	@Override
	public boolean search(String query)
	{
		// The action is logged before delegating, including for searches that return false.
		tracker.trackAction(R.string.ga_action_my_deals_search);
		return super.search(query);
	}

	private void onTeaserButtonClick(View v)
	{
		startActivity(navigator.bulletinTypeIntent());
	}

}
