/*
 * Shows the signed-in user's message list as an expandable, pull-to-refresh list, with an unread
 * badge and an edit mode for deleting messages. Page 0 is read from a local cache first and then
 * requested again through a cached request under the "messageData" key; further pages of 15 are
 * appended on pull-up. Expanding an unread row marks it read on the server. Read and delete
 * actions that fail or happen offline are kept as comma-separated ids under two preference keys.
 * Those ids are re-applied to every list load and sent along with the next request of the same
 * kind.
 */
package com.elretor.bfbzapp.ui.releasead;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.DisplayUtils;
import com.elretor.bfbzapp.share.NetworkUtils;
import com.elretor.bfbzapp.entities.CommonEntity;
import com.elretor.bfbzapp.entities.MessageEntity;
import com.elretor.bfbzapp.ui.BaseFragment;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.ui.adapter.MessageAdapter;
import com.elretor.bfbzapp.widget.expandlistview.SlideExpandableListAdapter;
import com.elretor.bfbzapp.widget.expandlistview.SlideExpandableListView;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshExpandListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 消息列表
 */
public class MessageFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AccountFetcher.LeaveCallback {

	/**
	 * Request codes let the single ResponseHandler type tell the four kinds of API callbacks
	 * apart; 14 and 15 are instead the message codes that layoutHandler switches on.
	 */
	private final int requestRefresh = 10;
	private final int requestMore = 11;
	private final int requestRead = 12;
	private final int requestDelete = 13;
	private final int showBottomBar = 14;
	private final int hideBottomBar = 15;

	private PullToRefreshExpandListView refreshListView;
	private SlideExpandableListView listView;
	private LinearLayout footerLayout, bottomLayout;
	private RelativeLayout emptyLayout, badgeLayout;	// 没有消息
	private MessageAdapter adapter;
	private CheckBox selectAllBox;
	/**
	 * Shared by the adapter, so every add, remove or state change here must be followed by
	 * notifyDataSetChanged before the list redraws correctly.
	 */
	private List<MessageEntity.ItemMessage> messages = new ArrayList<>();
	/**
	 * Parsed from preferences by loadPendingIds; they stay null until a pending key is first found
	 * non-empty.
	 */
	private List<String> deletedIds, changedIds;
	private Button deleteButton, releaseButton, goTopButton;
	private TextView badgeText;
	private ImageButton backButton;
	private ImageView editButton;
	private String userId;
	private StringBuffer selectedIds;
	/**
	 * Set once initTitle has run, so onVisible only reloads after the first load has started.
	 */
	private boolean dataLoaded = false;
	private boolean scrolling = false;
	private int lastFirstVisibleItem = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_message;
	}

	@Override
	protected void initView() {
		badgeLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_message_fragment);
		badgeText = (TextView) getActivity().findViewById(R.id.tv_message_fragment);
		refreshListView = (PullToRefreshExpandListView) getActivity().findViewById(R.id.list);
		listView = refreshListView.getRefreshableView();
		backButton = (ImageButton) getActivity().findViewById(R.id.ib_back);
		goTopButton = (Button) getActivity().findViewById(R.id.btn_go_top_message);
		editButton = (ImageButton) getActivity().findViewById(R.id.iv_edit);
		bottomLayout = (LinearLayout) getActivity().findViewById(R.id.ll_bottom);
		selectAllBox = (CheckBox) getActivity().findViewById(R.id.cb_all);
		deleteButton = (Button) getActivity().findViewById(R.id.btn_delete);
		emptyLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_no);
		releaseButton = (Button) getActivity().findViewById(R.id.btn_release);
		userId = String.valueOf(ConfigPrefs.getUserId());
	}

	@Override
	protected void initData() {
		// The cache is loaded before the adapter is built, so a cached first page is shown before
		// any network reply arrives.
		loadCachedMessages();
		adapter = new MessageAdapter(messages, getActivity());
		listView.setAdapter(adapter, new ToggleListener());
		adapter.setOnMessageListener(new MessageAdapter.MessageListener() {
			@Override
			public void onListChanged(List list) {
				// Keeps the select-all box in step with per-row checks; setChecked does not fire
				// the box's click listener, so this never re-applies a check state to the rows.
				selectAllBox.setChecked(allChecked(list));
			}
		});
	}

	@Override
	protected void initListener() {
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		backButton.setOnClickListener(this);
		goTopButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		releaseButton.setOnClickListener(this);
		// A click applies the box state to all rows, while programmatic setChecked calls elsewhere
		// only reset the box itself, because they do not trigger onClick.
		selectAllBox.setOnClickListener(this);
		selectAllBox.setOnCheckedChangeListener(this);
		refreshListView.setOnExpandListener(new PullToRefreshExpandListView.OnExpandListener() {
			@Override
			public boolean onExpand() {
				// Tells the refresh widget whether the list adapter is in the middle of expanding
				// a row.
				return listView.adapter.isExpanding;
			}
		});
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SlideExpandableListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<SlideExpandableListView> refreshView) {
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					requestMessages(0);
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<SlideExpandableListView> refreshView) {
				// 根据返回的数据判断是否有更多数据
				boolean noMore = updateFooterState(messages);
				// A footer count above one means addFooterIfNeeded has already added the no-more
				// footer, because it adds it only when the count is exactly one.
				if (!noMore && listView.getFooterViewsCount() <= 1) {
					if (NetworkUtils.isNetworkAvailable(getActivity())) {
						// Pages hold 15 items, so the next page index is the loaded count divided
						// by 15; for example, 30 loaded messages request page 2.
						requestMessages(messages.size() / 15);
					}
				} else {
					showToast("没有更多数据!");
					refreshListView.onRefreshComplete();
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case SCROLL_STATE_TOUCH_SCROLL:
						scrolling = true;
						break;
					case SCROLL_STATE_IDLE:
						scrolling = false;
						// When the scroll settles on the last row the jump-to-top button is shown;
						// if the first row is also visible, as with a short list, the next check
						// hides it again.
						if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
							goTopButton.setVisibility(View.VISIBLE);
						}
						if (listView.getFirstVisiblePosition() == 0) {
							goTopButton.setVisibility(View.GONE);
						}
						break;
					case SCROLL_STATE_FLING:
						scrolling = false;
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrolling) {
					// During a touch scroll the button appears only when moving down and past one
					// screenful of rows. For example, with 8 rows visible, going from first row 9
					// to 10 shows it, and any move upward hides it.
					if (firstVisibleItem > lastFirstVisibleItem && firstVisibleItem > visibleItemCount) {
						goTopButton.setVisibility(View.VISIBLE);
					} else if (firstVisibleItem < lastFirstVisibleItem) {
						goTopButton.setVisibility(View.GONE);
					} else {
						// An unchanged position returns early, so lastFirstVisibleItem keeps the
						// last position that changed the button.
						return;
					}
					lastFirstVisibleItem = firstVisibleItem;
				}
			}
		});
	}

	@Override
	protected void initTitle() {
		dataLoaded = true;
		loadUnreadCount();
		refreshData();
	}

	@Override
	protected void onVisible() {
		// 当前Fragment可见且数据加载完成
		if (isFragmentVisible && dataLoaded) {
			refreshData();
			loadUnreadCount();
		}
	}

	// 自动加载数据
	public void refreshData() {
		// With nothing loaded the first page is requested directly. Otherwise the widget is put
		// into its refreshing state and the loaded rows stay visible while it runs.
		if (messages.size() == 0) {
			requestMessages(0);
		} else {
			refreshListView.setRefreshing();
		}
	}

	// 请求未读消息数
	private void loadUnreadCount() {
		AccountFetcher.getInstance().loadLeaveNote(this);
	}

	// 添加Footer
	private void addFooterIfNeeded() {
		if (footerLayout == null) {
			footerLayout = createFooterView();
		}
		// The no-more footer is added only when the list's height reaches at least the screen
		// height, so short lists get no footer.
		if (listView.getFooterViewsCount() == 1 && listView.getHeight() >= DisplayUtils.getScreenHeight(getActivity())) {
			listView.addFooterView(footerLayout);
		}
	}

	// 创建Footer view
	private LinearLayout createFooterView() {
		TextView tv = new TextView(getActivity());
		LinearLayout linearLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams footerLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		footerLLParams.bottomMargin = 20;
		footerLLParams.topMargin = 20;
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.addView(tv, footerLLParams);
		tv.setText("没有更多数据！");
		tv.setTextSize(14f);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(getResources().getColor(R.color.text_black2));
		return linearLayout;
	}

	// 加载缓存数据
	public void loadCachedMessages() {
		String cachedMessages = ConfigPrefs.getString("messageData", "");
		if (!TextUtils.isEmpty(cachedMessages)) {
			MessageEntity messageEntity = new Gson().fromJson(cachedMessages, MessageEntity.class);

			// A cache with no items falls through to the loading indicator, the same as having no
			// cache at all.
			if (messageEntity.item2 != null && messageEntity.item2.size() > 0) {
				messages.clear();
				messages.addAll(messageEntity.item2);
				// Cached data predates any pending local reads or deletes, so those are applied
				// before the list is drawn.
				applyPendingChanges();
				updateFooterState(messageEntity.item2);
			} else {
				showLoading();
			}
		} else {
			showLoading();
		}
	}

	// 更新底部Footer view状态
	private boolean updateFooterState(List<MessageEntity.ItemMessage> messages) {
		// A non-empty batch whose size is an exact multiple of 15 may have more behind it, so
		// pull-up stays enabled and false is returned. For example, 30 gives false, while 22, 0 or
		// null add the footer, allow only pull-down, and return true.
		if (messages != null && messages.size() != 0 && messages.size() % 15 <= 0) {
			refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			if (footerLayout != null) {
				listView.removeFooterView(footerLayout);
			}
			return false;
		} else {
			addFooterIfNeeded();
			refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			return true;
		}
	}

	// 刷新回调
	private class ResponseHandler implements ApiClient.ExtraCallback {
		@Override
		public void onSuccess(int requestCode, Object object, String extra) {
			// Both the loading indicator and the refresh header are cleared for every request
			// code, including read and delete replies.
			hideLoading();
			refreshListView.onRefreshComplete();
			switch (requestCode) {
				case requestRefresh:
					if (object != null && object instanceof MessageEntity) {
						MessageEntity messageEntity = (MessageEntity) object;
						int resultCode = messageEntity.item1;
						List<MessageEntity.ItemMessage> list = messageEntity.item2;
						// item1 acts as a result code: 0 means there are no messages. Negative
						// values leave the list and views untouched.
						if (resultCode == 0) {
							showEmptyView();
						} else if (resultCode > 0) {
							// 刷新时需要清空原有列表
							messages.clear();
							if (list != null && list.size() > 0) {
								messages.addAll(list);
								applyPendingChanges();
								adapter.notifyDataSetChanged();
								emptyLayout.setVisibility(View.GONE);
								editButton.setVisibility(View.VISIBLE);
								selectAllBox.setChecked(false);
								updateFooterState(list);
							} else {
								adapter.notifyDataSetChanged();
								showEmptyView();
							}
						}
					}
					break;
				case requestMore:
					if (object != null && object instanceof MessageEntity) {
						MessageEntity messageEntity = (MessageEntity) object;
						int resultCode = messageEntity.item1;
						if (resultCode == 0) {
							// A zero result on a later page means nothing more, so the footer
							// state is recomputed from the empty or null batch, which disables
							// pull-up.
							updateFooterState(messageEntity.item2);
						} else if (resultCode > 0) {
							messages.addAll(messageEntity.item2);
							selectAllBox.setChecked(false);
							applyPendingChanges();
							adapter.notifyDataSetChanged();
							updateFooterState(messageEntity.item2);
						}
					}
					break;
				case requestRead:
					if (object != null && object instanceof CommonEntity) {
						CommonEntity entity = (CommonEntity) object;
						// A failed mark-read adds the extra string to the pending changes so it is
						// retried. Success clears the whole key, because ToggleListener already
						// sent the pending ids together with the new one.
						if (entity.code != 1) {
							appendPendingId("message_data_changes", extra);
						} else if (entity.code == 1) {
							ConfigPrefs.putString("message_data_changes", "");
						}
					}
					loadUnreadCount();
					break;
				case requestDelete:
					if (object != null && object instanceof CommonEntity) {
						CommonEntity entity = (CommonEntity) object;
						if (entity.code != 1) {
							// The same retry rule applies to deletes: deleteSelected merges all
							// pending delete ids into each request, so success clears the key.
							appendPendingId("message_data_deletes", extra);
						} else if (entity.code == 1) {
							showToast("删除成功");
							ConfigPrefs.putString("message_data_deletes", "");
						}
					}
					// Deleting is started from the bottom bar, and toggling here closes that bar
					// once the server has answered.
					toggleEditBar();
					// Deleting every loaded message leaves the list empty, so the first page is
					// fetched again once the server has answered the delete.
					if (messages.size() == 0) {
						requestMessages(0);
					}
					break;
			}
		}

		@Override
		public void onFailure(int requestCode, String extra) {
			refreshListView.onRefreshComplete();
			hideLoading();
			switch (requestCode) {
				case requestRefresh:
					// Only read and delete failures are queued again; failed refreshes or page
					// loads just show a toast.
					showToast("请求失败，请重试！");
					break;
				case requestMore:
					showToast("数据请求失败，请重试！");
					// Recomputes the footer from the whole loaded list, for example re-enabling
					// pull-up when 45 are loaded.
					updateFooterState(messages);
					break;
				case requestDelete:
					showToast("删除失败");
					appendPendingId("message_data_deletes", extra);
					break;
				case requestRead:
					appendPendingId("message_data_changes", extra);
					break;
			}
		}
	}

	// 请求消息数据，首页同时缓存
	public void requestMessages(int page) {
		// Only page 0 goes through the cached request, storing the reply under "messageData" for
		// loadCachedMessages; later pages are not cached.
		if (page > 0) {
			ApiClient.getMessages(userId, page, new ResponseHandler(), requestMore, MessageEntity.class);
		} else {
			ApiClient.getMessagesCached(userId, page, new ResponseHandler(), requestRefresh, MessageEntity.class, "messageData");
		}
	}

	@Override
	public void onLeaveNote(String leaveNote) {
		if (!TextUtils.isEmpty(leaveNote)) {
			badgeLayout.setVisibility(View.VISIBLE);
			// Counts above 99 are capped for display; for example, "150" shows as "99+".
			if (Integer.parseInt(leaveNote) > 99) {
				badgeText.setText("99+");
			} else {
				badgeText.setText(leaveNote);
			}
			((MainActivity) getActivity()).setBadgeVisible(true);
		} else {
			badgeLayout.setVisibility(View.GONE);
			((MainActivity) getActivity()).setBadgeVisible(false);
		}
	}

	private class ToggleListener implements SlideExpandableListAdapter.ExpandListener {
		@Override
		public void onAction(android.view.View view, int position, int state) {
			if (view != null) {
				ImageButton imageButton = (ImageButton) view.findViewById(R.id.expandable_toggle_button);
				RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rl_top);
				// State 0 shows the close icon on a white header; any other state shows the open
				// icon on the other background.
				if (state == 0) {
					imageButton.setImageResource(R.mipmap.icon_close);
					relativeLayout.setBackgroundColor(getResources().getColor(R.color.white));
				} else {
					imageButton.setImageResource(R.mipmap.icon_open);
					relativeLayout.setBackgroundColor(getResources().getColor(R.color.bg_white));
				}

				ImageView iv_isread = (ImageView) view.findViewById(R.id.iv_isread);
				// A visible dot marks an unread row. The row is marked read locally before any
				// request, so the dot does not return on redraw even if the request fails.
				if (iv_isread.getVisibility() == View.VISIBLE) {
					iv_isread.setVisibility(View.INVISIBLE);
					messages.get(position).state = "1";

					if (NetworkUtils.isNetworkAvailable(AppApplication.getAppContext())) {
						if (messages.size() > position && messages.get(position) != null && !TextUtils.isEmpty(messages.get(position).id)) {
							String ids = ConfigPrefs.getString("message_data_changes", "");
							if (TextUtils.isEmpty(ids)) {
								// The new id is prepended to any pending ids, so one request also
								// retries earlier failed reads; for example, id 12 with pending
								// "4,7" sends "12,4,7".
								ids = messages.get(position).id;
							} else {
								ids = messages.get(position).id + "," + ids;
							}
							ApiClient.markMessagesRead(userId, ids, new ResponseHandler(), requestRead, CommonEntity.class, "message_data_changes");
						}
					} else {
						// Offline reads are only queued; they go out with the next read made while
						// online.
						appendPendingId("message_data_changes", messages.get(position).id);
					}
				}
			}
		}
	}

	// 加载待处理消息ID
	private void loadPendingIds() {
		String deletes = ConfigPrefs.getString("message_data_deletes", "");
		String changes = ConfigPrefs.getString("message_data_changes", "");
		if (!TextUtils.isEmpty(deletes)) {
			deletedIds = Arrays.asList(deletes.split(","));
		}
		if (!TextUtils.isEmpty(changes)) {
			changedIds = Arrays.asList(changes.split(","));
		}
	}

	// 应用待处理更改
	private void applyPendingChanges() {
		loadPendingIds();
		if (changedIds != null && changedIds.size() > 0) {
			// Rows whose ids were marked read but not yet confirmed by the server are shown as
			// read.
			for (MessageEntity.ItemMessage m : messages) {
				if (changedIds.contains(m.id)) {
					m.state = "1";
				}
			}
		}
		if (deletedIds != null && deletedIds.size() > 0) {
			// Removal goes through the iterator, since removing from the list inside a for-each
			// loop would throw a ConcurrentModificationException. For example, with pending
			// deletes "7,9", rows with ids 7 and 9 are dropped.
			Iterator<MessageEntity.ItemMessage> iterator = messages.iterator();
			while (iterator.hasNext()) {
				if (deletedIds.contains(iterator.next().id)) {
					iterator.remove();
				}
			}
		}
	}

	// 底部操作栏切换
	private void toggleEditBar() {
		// Bottom-bar visibility doubles as the edit-mode flag: showing the bar also shows the row
		// checkboxes.
		if (bottomLayout.getVisibility() == View.VISIBLE) {
			hideBottomBar();
		} else {
			showBottomBar();
		}
	}

	// 打开发布页面
	private void openRelease() {
		((MainActivity) getActivity()).switchFragment(3);
	}

	// 删除选中消息
	private void deleteSelected() {
		String ids = collectSelectedIds();
		// collectSelectedIds has already removed the checked rows from messages, so the list is
		// redrawn before the server replies.
		adapter.notifyDataSetChanged();
		// Ids kept from earlier failed or offline deletes go with this one, since a success
		// response clears the whole pending key.
		String pending = ConfigPrefs.getString("message_data_deletes", "");
		if (!TextUtils.isEmpty(pending)) {
			ids = TextUtils.isEmpty(ids) ? pending : ids + "," + pending;
		}
		ApiClient.deleteMessages(userId, ids, new ResponseHandler(), requestDelete, CommonEntity.class, "message_data_deletes");
	}

	// 缓存待处理消息ID
	private void appendPendingId(String key, String ids) {
		// The duplicate check compares the whole ids argument with each stored element, so "5"
		// added to "3,5" changes nothing, while "6" gives "3,5,6".
		String pendingIds = ConfigPrefs.getString(key, "");
		if (!TextUtils.isEmpty(pendingIds)) {
			if (!Arrays.asList(pendingIds.split(",")).contains(ids)) {
				ConfigPrefs.putString(key, pendingIds + "," + ids);
			}
		} else {
			ConfigPrefs.putString(key, ids);
		}
	}

	// 判断是否全选
	private boolean allChecked(List<MessageEntity.ItemMessage> list) {
		for (MessageEntity.ItemMessage item : list) {
			// An empty list has no unchecked item and so counts as all checked.
			if (!item.isChecked) return false;
		}
		return true;
	}

	// 获取所有选中消息ID
	private String collectSelectedIds() {
		// Builds a comma-joined id string and removes each checked row from messages in the same
		// pass; for example, checked ids 4 and 8 give "4,8" and leave only unchecked rows.
		selectedIds = new StringBuffer();
		Iterator<MessageEntity.ItemMessage> it = messages.iterator();
		for (; it.hasNext(); ) {
			MessageEntity.ItemMessage m = it.next();
			if (m.isChecked) {
				if (!TextUtils.isEmpty(selectedIds.toString())) {
					selectedIds.append("," + m.id);
				} else {
					selectedIds.append(m.id);
				}
				it.remove();
			}
		}
		return selectedIds.toString();
	}

	// 没有消息显示
	private void showEmptyView() {
		if (emptyLayout.getVisibility() == View.GONE) {
			emptyLayout.setVisibility(View.VISIBLE);
		}
		editButton.setVisibility(View.INVISIBLE);
		// Clearing the cached first page keeps loadCachedMessages from showing stale messages on
		// the next start.
		ConfigPrefs.putString("messageData", "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_back:
				// The unread count is refreshed before the menu opens.
				loadUnreadCount();
				((MainActivity) getActivity()).toggleMenu();
				break;
			case R.id.iv_edit:
				toggleEditBar();
				break;
			case R.id.btn_go_top_message:
				// Setting stack-from-bottom on and then off again is the step this code uses to
				// move the list back to its top rows.
				if (!listView.isStackFromBottom()) {
					listView.setStackFromBottom(true);
				}
				listView.setStackFromBottom(false);
				if (goTopButton.getVisibility() == View.VISIBLE) {
					goTopButton.setVisibility(View.GONE);
				}
				break;
			case R.id.cb_all:
				adapter.setAllChecked(selectAllBox.isChecked());
				break;
			case R.id.btn_delete:
				deleteSelected();
				break;
			case R.id.btn_release:
				openRelease();
				break;
		}
	}

	// 底部操作栏显示
	private void showBottomBar() {
		AnimationSet animationSet = new AnimationSet(true);
		// The bar slides up from one bar height below its place to its resting position over 500
		// ms; fill-after keeps it at the final frame.
		TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, bottomLayout.getHeight(), Animation.ABSOLUTE, 0f);

		translate.setDuration(500);
		animationSet.setFillAfter(true);
		animationSet.addAnimation(translate);
		bottomLayout.startAnimation(animationSet);
		adapter.setCheckboxShown(true);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	// 底部操作栏隐藏
	private void hideBottomBar() {
		AnimationSet animationSet = new AnimationSet(true);
		// The mirror slide moves the bar down by its own height. Select-all is then unchecked
		// without changing row checks, because setChecked does not fire the click listener.
		TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, bottomLayout.getHeight());

		translate.setDuration(500);
		animationSet.setFillAfter(true);
		animationSet.addAnimation(translate);
		bottomLayout.startAnimation(animationSet);
		adapter.setCheckboxShown(false);
		bottomLayout.setVisibility(View.GONE);
		selectAllBox.setChecked(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	/**
	 * Sets the list's bottom margin to the bar height for showBottomBar, or back to 0 for
	 * hideBottomBar, so the bar does not cover the last rows. requestLayout then applies the new
	 * margin.
	 */
	Handler layoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshListView.getLayoutParams();
			switch (msg.what) {
				case showBottomBar:
					layoutParams.bottomMargin = bottomLayout.getHeight();
					break;
				case hideBottomBar:
					layoutParams.bottomMargin = 0;
					break;
			}
			refreshListView.requestLayout();
		}
	};
}
