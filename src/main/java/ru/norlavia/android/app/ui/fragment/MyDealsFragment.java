package ru.norlavia.android.app.ui.fragment;

import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import counts.BulletinCount;

import loader.LoaderCallbacks;

import result.LoadResult;

import viewutils.ViewUtils;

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



	public final LoaderCallbacks<BulletinCount> countLoader = new LoaderCallbacks<BulletinCount>()
	{
		@Override
		public Loader<LoadResult<BulletinCount>> onCreateLoader(int id, Bundle args)
		{
			ViewUtils.showProgress(getActivity());
			return api.personal().dealCountLoader();
		}

		@Override
		public void onLoadFinished(Loader<LoadResult<BulletinCount>> loader, LoadResult<BulletinCount> r)
		{
			try {
				setCounters(r.get());
				ViewUtils.hideProgress(getActivity());
			} catch (Exception e) {
				// The third argument is true only while no counts have been set yet.
				ViewUtils.showError(getActivity(), e, getCounters() == null, teaserClickListener);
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
			teaserView.image.setImageResource(R.drawable.teaser_bulletin);
			teaserView.title.setText(R.string.teaser_title_my_deals);
			teaserView.text.setText(R.string.teaser_text_my_deals);
			teaserView.button.setText(R.string.teaser_button_my_deals);
			teaserView.button.setOnClickListener(new View.OnClickListener()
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
		logger.sendAction(R.string.ga_action_my_deals_search);
		return super.search(query);
	}

	private void onTeaserButtonClick(View v)
	{
		startActivity(tracker.newBulletinIntent());
	}

}
