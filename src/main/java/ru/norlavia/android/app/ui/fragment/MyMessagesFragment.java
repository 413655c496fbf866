package ru.norlavia.android.app.ui.fragment;

import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import counts.BulletinCount;

import loader.LoaderCallbacks;

import result.LoadResult;

import viewutils.ViewUtils;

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



	public final LoaderCallbacks<BulletinCount> countLoader = new LoaderCallbacks<BulletinCount>()
	{
		@Override
		public Loader<LoadResult<BulletinCount>> onCreateLoader(int id, Bundle args)
		{
			// Unlike the other count loaders, this one shows no progress, yet onLoadFinished still
			// hides it.
			return api.messages().unreadCountLoader();
		}

		@Override
		public void onLoadFinished(Loader<LoadResult<BulletinCount>> loader, LoadResult<BulletinCount> r)
		{
			try {
				setCounters(r.get());
				ViewUtils.hideProgress(getActivity());
			} catch (Exception e) {
				ViewUtils.showError(getActivity(), e, getCounters() == null, teaserClickListener);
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
			teaserView.image.setImageResource(R.drawable.teaser_message);
			teaserView.title.setText(R.string.teaser_title_my_messages);
			teaserView.text.setText(R.string.teaser_text_my_messages);
			// This teaser has no action, so its button is hidden.
			teaserView.button.setVisibility(View.GONE);
		}

		getLoaderManager().initLoader(R.id.loader_count_unread, null, countLoader);
	}



	@Override
	public void setCounters(BulletinCount counters)
	{
		super.setCounters(counters);

		// Every counter update also sets the app badge to the total.
		SysUtils.setUnreadBadge(app, counters.getTotal());
	}
}
