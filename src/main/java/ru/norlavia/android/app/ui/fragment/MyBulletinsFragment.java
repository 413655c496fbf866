package ru.norlavia.android.app.ui.fragment;

import androidx.loader.content.Loader;
import android.os.Bundle;
import android.view.View;

import data.DataResult;

import loader.LoaderCallbacks;

import provider.Future;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;

public class MyBulletinsFragment extends AbstractSearchableCountedWebPagerFragment
{

	/**
	 * Array order sets the tab order. The first TabItem argument does not follow it.
	 */
	public static final TabItem[] tabs = new TabItem[]{
			new TabItem(0, "actual", "Актуальные", "https://www.classifieds.example/personal/actual/bulletins", true),
			new TabItem(6, "job_response", "Отклики на вакансии", "https://www.classifieds.example/personal/job_response"),
			new TabItem(7, "resume", "Резюме", "https://www.classifieds.example/personal/resume"),
			new TabItem(1, "draft", "Черновики", "https://www.classifieds.example/personal/draft/bulletins"),
			new TabItem(2, "non_active", "Неактивные", "https://www.classifieds.example/personal/non_active/bulletins"),
			new TabItem(4, "archived", "Архив", "https://www.classifieds.example/personal/archived/bulletins"),
			new TabItem(5, "all", "Все", "https://www.classifieds.example/personal/all/bulletins", true)
	};


	public static MyBulletinsFragment newInstance(int selectedTab)
	{
		Bundle args = new Bundle();
		// Uses the "selectedTab" key, the same key as the other personal-section fragments.
		args.putInt("selectedTab", selectedTab);

		MyBulletinsFragment fragment = new MyBulletinsFragment();
		fragment.setArguments(args);

		return fragment;
	}



	public final LoaderCallbacks<DataResult> countLoader = new LoaderCallbacks<DataResult>()
	{
		@Override
		public Loader<Future<DataResult>> onCreateLoader(int id, Bundle args)
		{
			ViewUtils.showActivityLoading(getActivity());
			return container.getAccountProvider().getStatusCounts();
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
		notifyLoaderChanged(R.id.loader_count_personal_bulletins);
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
			teaserView.titleView.setText(R.string.teaser_title_my_bulletins);
			teaserView.messageView.setText(R.string.teaser_text_my_bulletins);
			teaserView.buttonView.setText(R.string.teaser_button_my_bulletins);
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
		getLoaderManager().initLoader(R.id.loader_count_personal_bulletins, null, countLoader);
	}



	@Override
	public boolean search(String query)
	{
		// The action is logged before delegating, including for searches that return false.
		tracker.trackAction(R.string.ga_action_my_bulletins_search);
		return super.search(query);
	}

	private void onTeaserButtonClick(View v)
	{
		startActivity(navigator.bulletinTypeIntent());
	}

}
