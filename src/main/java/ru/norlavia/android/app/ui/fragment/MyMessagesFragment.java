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
import ru.norlavia.android.app.util.SysUtils;

public class MyMessagesFragment extends AbstractCountedWebPagerFragment
{

	/**
	 * Tab names match counter names.
	 */
	public static final TabItem[] tabs = new TabItem[]{
			new TabItem(0, "unreadDialogs", "Сообщения", "https://www.classifieds.example/personal/messaging", true),
			new TabItem(1, "unreadNotifications", "События", "https://www.classifieds.example/personal/notifications", true)
	};



	public static MyMessagesFragment newInstance(int selectedTab)
	{
		Bundle args = new Bundle();
		args.putInt("selectedTab", selectedTab);

		MyMessagesFragment fragment = new MyMessagesFragment();
		fragment.setArguments(args);

		return fragment;
	}



	public final LoaderCallbacks<DataResult> countLoader = new LoaderCallbacks<DataResult>()
	{
		@Override
		public Loader<Future<DataResult>> onCreateLoader(int id, Bundle args)
		{
			// Unlike the other count loaders, this one shows no progress, yet onLoadFinished still
			// hides it.
			return container.getCounterSource().createLoader();
		}

		@Override
		public void onLoadFinished(Loader<Future<DataResult>> loader, Future<DataResult> r)
		{
			try {
				setCounters(r.get());
				ViewUtils.hideActivityLoading(getActivity());
			} catch (Exception e) {
				ViewUtils.showActivityError(getActivity(), e, getCounters() == null, teaserClickListener);
			}
		}
	};



	public final void loadCount()
	{
		// Must use the same loader id as the initLoader call in onViewCreated.
		notifyLoaderChanged(R.id.loader_count_unread);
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
	public boolean isShowAllTabs()
	{
		// Returns false for this fragment, while the other personal-section fragments keep the
		// base setting.
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (teaserView != null) {
			teaserView.iconView.setImageResource(R.drawable.teaser_message);
			teaserView.titleView.setText(R.string.teaser_title_my_messages);
			teaserView.messageView.setText(R.string.teaser_text_my_messages);
			// This teaser has no action, so its button is hidden.
			teaserView.buttonView.setVisibility(View.GONE);
		}

		getLoaderManager().initLoader(R.id.loader_count_unread, null, countLoader);
	}



	@Override
	public void setCounters(DataResult counters)
	{
		super.setCounters(counters);

		// Every counter update also sets the app badge to the total.
		SysUtils.setBadgeCount(app, counters.getTotal());
	}
}
